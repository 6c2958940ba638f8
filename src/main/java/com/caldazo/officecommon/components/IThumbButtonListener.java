/*
 * Receives ThumbButton press changes: true on touch down, false on release or cancel.
 */
package com.caldazo.officecommon.components;

public interface IThumbButtonListener {
  void onChanged(boolean down);
}
