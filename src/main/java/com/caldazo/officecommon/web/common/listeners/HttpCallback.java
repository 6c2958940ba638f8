/*
 * Receives the complete body of a successful HTTP request as a single string.
 */
package com.caldazo.officecommon.web.common.listeners;

public interface HttpCallback {
    void onResponse(String response);
}
