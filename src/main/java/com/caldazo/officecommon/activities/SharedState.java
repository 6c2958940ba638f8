/*
 * Holds app settings and login data, serialized to JSON with Gson, passed through
 * Utils.encryptString and stored under the key SHARED_DATA in a private preferences file of the
 * same name. create loads and decrypts that entry, or builds defaults through reset, and attaches
 * the preferences; save must only be called on an instance made by create. The saving mode, stored
 * as a MobileDeviceSavingMode ordinal, decides which credentials are wiped or copied into the
 * static fields when it is set. Static and transient fields are left out of the JSON by Gson.
 */
package com.caldazo.officecommon.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.caldazo.officecommon.Utils;
import com.caldazo.officecommon.web.models.auth.MobileDeviceSavingMode;

public class SharedState {

    private static final String SHARED_PREF_KEY = "SHARED_DATA";

    private String url;
    private String username;
    private String password;
    private String email;
    private String pincode;
    private String lang;
    private int savingMode;
    private boolean isWebCache;
    private boolean isThumbButton;
    private int savedBuildNumber;

    private boolean isFormAuth;

    /**
     * Static fields are not serialized, so these copies last only as long as the process.
     */
    public static String savedUsername;
    public static String savedPassword;

    private boolean performAutoLogin;

    private transient SharedPreferences sharedPref;
    private transient SharedPreferences.Editor editor;

    /**
     * Gson uses this constructor when reading, so fields absent from the stored JSON keep these
     * defaults.
     */
    public SharedState() {
        isFormAuth = false;
        performAutoLogin = true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getSavingMode() {
        return savingMode;
    }

    public boolean isWebCache() {
        return isWebCache;
    }

    public void setWebCache(boolean webCache) {
        isWebCache = webCache;
    }

    public boolean isThumbButton() {
        return isThumbButton;
    }

    public void setThumbButton(boolean thumbButton) {
        isThumbButton = thumbButton;
    }

    public void setSavingMode(int savingMode) {
        this.savingMode = savingMode;
        // The credential rule runs only at this moment; later setUsername or setPassword calls are
        // not filtered by the mode.
        updateSavingMode();
    }

    public void save() {
        // The editor is created lazily from sharedPref, which create attaches, and commit writes
        // synchronously.
        if (editor == null)
            editor = sharedPref.edit();
        String json = new Gson().toJson(this);
        json = Utils.encryptString(json);
        editor.putString(SHARED_PREF_KEY, json);
        editor.commit();
    }

    public static SharedState create(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);

        String json = sharedPref.getString(SHARED_PREF_KEY, null);
        json = Utils.decryptString(json);

        SharedState sharedState;
        // No stored entry, or one that decryption turns into null, gives a fresh instance with
        // reset defaults; reset does not save.
        if (json == null) {
            sharedState = new SharedState();
            sharedState.reset();
        } else
            sharedState = new Gson().fromJson(json, SharedState.class);

        sharedState.sharedPref = sharedPref;

        return sharedState;
    }

    public void reset() {

        // Defaults are: keep only the user name (which clears the password), web cache on and
        // thumb button on.
        setSavingMode(MobileDeviceSavingMode.ONLY_USER.ordinal());
        setWebCache(true);
        setThumbButton(true);

    }

    private void updateSavingMode() {
        // NO_SAVE clears both fields, ONLY_USER clears the password, and USER_AND_PASS copies both
        // into the static fields; any other ordinal changes nothing.
        if (savingMode == MobileDeviceSavingMode.NO_SAVE.ordinal()) {
            //clear username & password
            setUsername("");
            setPassword("");
        } else if (savingMode == MobileDeviceSavingMode.ONLY_USER.ordinal()) {
            //clear only password
            setPassword("");
        } else if (savingMode == MobileDeviceSavingMode.USER_AND_PASS.ordinal()) {
            saveUsernameAndPassword();
        }
    }


    public boolean allFieldsNotEmpty() {
        // Null, empty or whitespace-only values count as empty: both must be filled here, while
        // hasUsernameOrPassword needs only one.
        return !Utils.stringNullOrWhiteSpace(username) && !Utils.stringNullOrWhiteSpace(password);
    }

    public boolean hasUsernameOrPassword() {
        return !Utils.stringNullOrWhiteSpace(username) || !Utils.stringNullOrWhiteSpace(password);
    }

    public void saveUsernameAndPassword() {
        savedUsername = getUsername();
        savedPassword = getPassword();
    }


    /**
     * Clears stored credentials, their static copies and auto-login in memory only; the caller
     * must call save to persist it.
     */
    public void signOut() {
        setPassword("");
        setUsername("");
        setPerformAutoLogin(false);

        savedUsername = null;
        savedPassword = null;
    }

    public boolean isFormAuth() {
        return isFormAuth;
    }

    public void setFormAuth(boolean formAuth) {
        isFormAuth = formAuth;
    }

    public boolean isPerformAutoLogin() {
        return performAutoLogin;
    }

    public void setPerformAutoLogin(boolean performAutoLogin) {
        this.performAutoLogin = performAutoLogin;
    }

    public int getSavedBuildNumber() {
        return savedBuildNumber;
    }

    public void setSavedBuildNumber(int savedBuildNumber) {
        this.savedBuildNumber = savedBuildNumber;
    }
}
