/*
 * Receives the decoded data of type Model from an API call, plus the error callbacks.
 */
package com.caldazo.officecommon.web.common.listeners;

public interface ModelListener<Model> extends ErrorListener {
    void onReceived(Model model);
}
