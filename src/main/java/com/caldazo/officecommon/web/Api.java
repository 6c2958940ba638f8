/*
 * Client for the server's mobile and API endpoints, built on ApiCall, with a static Storage that
 * remembers the last successful login. Each instance holds a base url and an optional auth token.
 * The no-argument constructor copies both from Storage, so calls made after authenticate reuse
 * that login. authenticate posts the credentials and, on success, records the url, login name,
 * password and returned auth in Storage before passing the settings on. The other calls send the
 * instance's auth and return typed results through a ModelListener. signOut clears the auth and
 * credentials but keeps the url.
 */
package com.caldazo.officecommon.web;

import com.google.gson.reflect.TypeToken;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.web.common.ApiCall;
import com.caldazo.officecommon.web.common.listeners.ModelListener;
import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.auth.MobileDeviceType;
import com.caldazo.officecommon.web.models.auth.MobileUserCredentials;
import com.caldazo.officecommon.web.models.cms.FeedsApiData;
import com.caldazo.officecommon.web.models.cms.Item;
import com.caldazo.officecommon.web.models.common.ApiResult;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettingsData;

import java.util.List;

public class Api {

    /**
     * One static object shared by all Api instances, filled by a successful authenticate or by
     * setAuth and setUrl.
     */
    static class Storage {
        public String latestUrl;
        public String latestAuth;
        public String latestLoginname;
        public String latestPassword;
    }

    private final String url;
    /**
     * Sent with every call made by this instance; it is null for an Api built only from a url.
     */
    private String auth;

    private static Storage defaultData = new Storage();

    public Api(String url) {
        this(url, null);
    }

    public Api(String url, String auth) {
        this.url = fixUrl(url);
        this.auth = auth;
    }

    /**
     * The values are copied when the object is built, so a later setAuth only affects Api objects
     * created afterwards.
     */
    public Api() {
        this.url = defaultData.latestUrl;
        this.auth = defaultData.latestAuth;
    }

    public String getUrl() {
        return url;

    }

    public String getAuth() {
        return auth;
    }

    public String getLoginname() {
        return defaultData.latestLoginname;
    }

    public String getPassword() {
        return defaultData.latestPassword;
    }

    public void authenticate(
            ModelListener<MobileSettings> listener,
            String username,
            String password,
            String deviceId,
            ApplicationType appType,
            MobileDeviceType deviceType
    ) {

        // fixUrl guarantees the trailing slash, so "mobile/auth/" joins cleanly. The enums are
        // sent as ordinals, so reordering their constants changes the numbers the server receives.
        new ApiCall()
                .url(url + "mobile/auth/")
                .data(new MobileUserCredentials(username, password,deviceId, appType.ordinal(), deviceType.ordinal(), Settings.BUILD_NUMBER))
                .resultType(new TypeToken<ApiResult<MobileSettings>>() {}.getType())
                .listen(new ModelListener<MobileSettings>() {

                    @Override
                    public void onError(Error error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onCatastrophic(Error error) {
                        listener.onCatastrophic(error);
                    }

                    @Override
                    public void onReceived(MobileSettings value) {
                        // Storage is written only on success, and the url stored is this
                        // instance's normalized one.
                        Api.defaultData.latestUrl = url;
                        Api.defaultData.latestLoginname = username;
                        Api.defaultData.latestPassword = password;

                        // The auth is stored before the listener runs. That way a listener that
                        // creates a new Api, as the login-retry path does, already sends the new
                        // token.
                        Api.setAuth(value.getAuth()); // save the auth for other calls
                        listener.onReceived(value);
                    }
                }).execute();
    }

    public void getRecentItems(ModelListener<List<Item>> listener) {
        new ApiCall()
                .url(url + "API/operations/getRecentItems/")
                .auth(auth)
                .data("")
                .resultType(new TypeToken<ApiResult<List<Item>>>() {}.getType())
                .listen(listener)
                .execute();
    }

    public void getMobileSettings(ModelListener<MobileSettings> listener, MobileSettingsData data) {
        new ApiCall()
                .url(url + "API/admin/getMobileSettings/")
                .auth(auth)
                .data(data)
                .resultType(new TypeToken<ApiResult<MobileSettings>>() {}.getType())
                .listen(listener)
                .execute();
    }

    public void getNotificationCount(ModelListener<Integer> listener, FeedsApiData data) {
        new ApiCall()
                .url(url + "API/operations/getTotalFeedsCount/")
                .auth(auth)
                .data(data)
                .resultType(new TypeToken<ApiResult<Integer>>() {}.getType())
                .listen(listener)
                .execute();
    }

    public static String fixUrl(String url) {
        // make sure url ends with /
        if (!url.endsWith("/"))
            url += "/";

        if (!url.toLowerCase().startsWith("http"))
            return "https://" + url;

        return url;
    }

    public String getLoginUrl() {
        String result = getUrl().toLowerCase();

        if (!result.startsWith("https:") && !result.startsWith("http:"))
            result = "https://" + result;

        return result;
    }

    public String getMobileUrl() {
        String result = getLoginUrl();

        if (!result.endsWith("/"))
            result += "/";

        result += "mobile";

        return result;
    }

    /**
     * Changes only Storage; existing instances keep their own auth field.
     */
    public static void setAuth(String auth) {
        Api.defaultData.latestAuth = auth;
    }

    /**
     * Stored as given, without fixUrl, and read by later no-argument constructors and
     * getLatestUrl.
     */
    public static void setUrl(String url) {
        Api.defaultData.latestUrl = url;
    }

    /**
     * True for any non-null, non-empty token, whether it came from authenticate or setAuth.
     */
    public static boolean authenticated() {
        return Api.defaultData.latestAuth != null && !Api.defaultData.latestAuth.isEmpty();
    }

    public static String getLatestUrl() {
        return defaultData.latestUrl;
    }

    /**
     * The url is kept, so getLatestUrl and new no-argument Api objects still point at the same
     * server after sign-out.
     */
    public static void signOut() {
        Api.defaultData.latestAuth = null;
        Api.defaultData.latestLoginname = null;
        Api.defaultData.latestPassword = null;
    }
}
