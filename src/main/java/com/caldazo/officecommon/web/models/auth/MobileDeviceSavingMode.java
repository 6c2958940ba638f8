/*
 * Three modes for what a mobile device keeps: USER_AND_PASS, ONLY_USER or NO_SAVE.
 */
package com.caldazo.officecommon.web.models.auth;

public enum MobileDeviceSavingMode {
    USER_AND_PASS, ONLY_USER, NO_SAVE
}
