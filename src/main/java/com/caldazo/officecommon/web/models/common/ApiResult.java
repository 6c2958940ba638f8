package com.caldazo.officecommon.web.models.common;

/**
 * The server's reply: the data, or a non-empty error message.
 */
public class ApiResult<T> {
    private T data;
    private String error;

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
