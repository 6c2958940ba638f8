package com.caldazo.officecommon.web.models.mobileSettings;

/**
 * Names the device whose mobile settings are asked for.
 */
public class MobileSettingsData {
    private final String deviceId;

    public MobileSettingsData(String deviceId) {
        this.deviceId = deviceId;
    }
}
