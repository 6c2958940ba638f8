/*
 * Callback for a successful authentication that carries MobileSettings, plus the inherited error
 * callbacks.
 */
package com.caldazo.officecommon.web.common.listeners;

import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

public interface AuthListener extends ErrorListener {
    void onAuthenticated(MobileSettings settings);
}
