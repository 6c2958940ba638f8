/*
 * Builds an HTTP Basic Authorization header value once, at construction, from a login name and
 * password, and returns the same string from getHeader and toString. HttpAsyncPost sets this value
 * as the Authorization request property when an instance is supplied.
 */
package com.caldazo.officecommon.web.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class BasicAuthentication {

    private final String loginname;
    private final String password;
    private final String header;

    public BasicAuthentication(String loginname, String password) throws UnsupportedEncodingException {
        this.loginname = loginname;
        this.password = password;
        header = createAuthHeader(loginname, password);
    }

    /**
     * For login "a" and password "b" this encodes "a:b" to "Basic YTpi", on one line.
     */
    private String createAuthHeader(String loginname, String password) throws UnsupportedEncodingException {
        final String userpass = loginname + ":" + password;
        // getBytes with a named charset is the source of the checked UnsupportedEncodingException
        // that the constructor passes on to its caller.
        final String base64Encoded = Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
        return "Basic " + base64Encoded;
    }

    public String getHeader() {
        return header;
    }

    public String toString() {
        return header;
    }
}
