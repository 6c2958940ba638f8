package com.caldazo.officecommon;

import android.util.Log;

/**
 * Every call, including the error methods, logs at info level.
 */
public final class Logger
    {
    public static final void log(String message)
    {
        Log.i(Settings.LOG_TAG, message);
    }


    public static final void error(String message)
    {
        Log.i(Settings.LOG_ERROR_TAG, message);
    }

    public static final void error(String message, Throwable ex)
    {
        Log.i(Settings.LOG_ERROR_TAG, message);
    }

}
