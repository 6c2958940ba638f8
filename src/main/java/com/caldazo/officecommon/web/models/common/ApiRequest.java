/*
 * Immutable envelope that pairs an auth string with a payload; ApiCall serializes it with Gson as
 * the POST body. The one-argument constructor uses an empty string as data.
 */
package com.caldazo.officecommon.web.models.common;

public class ApiRequest {
    private final Object data;
    private final String auth;

    public ApiRequest(String auth) {
        this(auth, "");
    }

    public ApiRequest(String auth, Object data) {
        this.data = data;
        this.auth = auth;
    }

    public Object getData() {
        return data;
    }

    public String getAuth() {
        return auth;
    }
}
