/*
 * Holds mobile access settings as a mutable bean: an access flag, an integer saving mode, an error
 * message, an auth string and a server version, each read and written through plain accessors
 * without checks.
 */
package com.caldazo.officecommon.web.models.mobileSettings;

public class MobileSettings {
    private boolean canAccess;
    private int savingMode;
    private String errorMessage;
    private String auth;
    private String serverVersion;
    /**
     * Leaves every field at its default: canAccess false, savingMode 0, and the three strings
     * null.
     */
    public MobileSettings(){

    }
    /**
     * auth and serverVersion stay null until their setters are called.
     */
    public MobileSettings(boolean canAccess, int savingMode, String errorMessage) {
        this.canAccess = canAccess;
        this.savingMode = savingMode;
        this.errorMessage = errorMessage;


    }

    public boolean isCanAccess() {
        return canAccess;
    }

    public void setCanAccess(boolean canAccess) {
        this.canAccess = canAccess;
    }

    public int getSavingMode() {
        return savingMode;
    }

    public void setSavingMode(int savingMode) {
        this.savingMode = savingMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }


}
