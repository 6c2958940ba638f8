package com.caldazo.officecommon.web.models.auth;

/**
 * What the app sends to sign in. The types are sent as enum ordinals.
 */
public class MobileUserCredentials {
    private final String username;
    private final String password;
    private final String deviceId;
    private final int applicationType;
    private final int deviceType;
    private final int buildNumber;

    public MobileUserCredentials(String username, String password, String deviceId, int applicationType, int deviceType, int buildNumber) {
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.applicationType = applicationType;
        this.deviceType = deviceType;
        this.buildNumber = buildNumber;
    }
}
