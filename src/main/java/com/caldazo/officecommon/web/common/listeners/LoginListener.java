/*
 * Receives MobileSettings after a login succeeds; failures use the inherited ErrorListener
 * methods.
 */
package com.caldazo.officecommon.web.common.listeners;

import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

public interface LoginListener extends ErrorListener {
    void onLogin(MobileSettings settings);
}
