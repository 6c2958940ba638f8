package com.caldazo.officecommon.web.models.cms;

/**
 * Asks for the notification count in the device's time zone.
 */
public class FeedsApiData {
    private final String timeZone;

    public FeedsApiData(String timeZone) {
        this.timeZone = timeZone;
    }
}
