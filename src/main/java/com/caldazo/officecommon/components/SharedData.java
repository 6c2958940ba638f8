/*
 * Keeps login data, an auth value, feature flags, a saving-mode number and a generated install id
 * in the private "SharedData" preferences file. Every value, booleans and ints included, is stored
 * as a string, and every setter commits at once.
 */
package com.caldazo.officecommon.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SharedData {
  private static final String INSTALL_ID = "InstallId";

  private static final String URL_KEY = "Url";
  private static final String AUTH_KEY = "auth";
  private static final String LOGINNAME_KEY = "Loginname";
  private static final String PASSWORD_KEY = "Password";
  private static final String WEB_CACHE = "WebCache";
  private static final String THUMB_BUTTON = "ThumbButton";
  private static final String SAVING_MODE = "SavingMode";
  private SharedPreferences sharedPref;
  /**
   * The editor comes from a second lookup of the same file name, so its writes land in the store
   * that sharedPref reads.
   */
  private SharedPreferences.Editor editor;

  public SharedData(Activity activity){
    this.sharedPref = activity.getSharedPreferences("SharedData", Context.MODE_PRIVATE);
    this.editor = activity.getSharedPreferences("SharedData", Context.MODE_PRIVATE).edit();
  }

  private String getString(String key){
    return this.sharedPref.getString(key, null);
  }

  private void setString(String key, String value){
    this.editor.putString(key, value);
    // commit() writes synchronously, so a getter called right after sees the new value, but the
    // calling thread waits for the disk write.
    this.editor.commit();
  }

  /**
   * Missing or empty flags default to true, so web cache and thumb button count as on until set
   * false.
   */
  private boolean getBool(String key) {
    return this.getBool(key, true);
  }

  private boolean getBool(String key, boolean defaultValue) {
    String val = this.getString(key);
    if (val == null || val.isEmpty()) {
      return defaultValue;
    }
    // Only "true", in any letter case, parses as true; any other stored text reads as false, not
    // as the default.
    return Boolean.parseBoolean(val);
  }

  public void setBool(String key, boolean value) {
    this.setString(key,value + "");
  }

  public String getUrl(){
    return this.getString(URL_KEY);
  }
  public void setUrl(String url){
    this.setString(URL_KEY, url);
  }

  public String getLoginname() {
    return this.getString(LOGINNAME_KEY);
  }
  public void setLoginname(String loginName){
    this.setString(LOGINNAME_KEY, loginName);
  }

  /**
   * Stores empty strings instead of removing keys, and leaves the auth value, install id and flags
   * in place.
   */
  public void logOut(){
    this.setUrl("");
    this.setLoginname("");
    this.setPassword("");
  }

  public String getAuth() {
      return this.getString(AUTH_KEY);
  }

  public void setAuth(String auth){
    this.setString(AUTH_KEY, auth);
  }

  public String getPassword() {
    return this.getString(PASSWORD_KEY);
  }

  public void setPassword(String password){
    this.setString(PASSWORD_KEY, password);
  }

  public boolean getIsWebCache() {
    return this.getBool(WEB_CACHE);
  }

  public void setIsWebCache(boolean webCache){
    this.setBool(WEB_CACHE, webCache);
  }

  public boolean getIsThumbButton() {
    return this.getBool(THUMB_BUTTON);
  }
  public void setIsThumbButton(boolean value) {
    this.setBool(THUMB_BUTTON, value);
  }
  /**
   * A missing or blank id is replaced by a fresh random UUID and saved, so later calls return that
   * same id.
   */
  public String getDeviceId(){
    String installationId = this.getString(INSTALL_ID);
    if (installationId == null || installationId.trim().length() <= 0) {
        installationId = UUID.randomUUID().toString();
        this.setString(INSTALL_ID, installationId);

    }
    return installationId;
  }

  /**
   * Missing or blank gives 0; non-numeric text makes parseInt throw NumberFormatException.
   */
  public int getSavingMode() {
    String savingMode = this.getString(SAVING_MODE);
    if(savingMode != null && savingMode.trim().length() != 0)
      return Integer.parseInt(savingMode);
    else
      return 0;
  }

  public void setSavingMode(int savingMode){
    this.setString(SAVING_MODE, savingMode + "");
  }

}
