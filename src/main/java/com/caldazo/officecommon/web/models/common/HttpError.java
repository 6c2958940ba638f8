/*
 * Error built from an HTTP status code, passing -1 as the first Error argument. 401 gets a fixed
 * message about invalid credentials; any other code, e.g. 500, gives "Http error occured, code
 * 500".
 */
package com.caldazo.officecommon.web.models.common;

import java.net.HttpURLConnection;

public class HttpError extends Error {

    public HttpError(int responseCode) {
        super(-1, createHttpErrorMessage(responseCode));
    }

    private static String createHttpErrorMessage(int responseCode) {
        if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return "Username or password invalid";
        } else {
            return "Http error occured, code " + responseCode;
        }
    }
}
