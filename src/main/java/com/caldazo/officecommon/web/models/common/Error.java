package com.caldazo.officecommon.web.models.common;

/**
 * A failed request: code -1 with a message to show as it is, or a string resource id as the code.
 */
public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Error(String message) {
        this(-1, message);
    }

    public Error(int resId) {
        this(resId, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
