package com.caldazo.officecommon;

import android.util.Log;

/**
 * log writes at info level; the error methods write at error level, with the throwable if given.
 */
public final class Logger
    {
    public static final void log(String message)
    {
        Log.i(Settings.LOG_TAG, message);
    }


    public static final void error(String message)
    {
        Log.e(Settings.LOG_ERROR_TAG, message);
    }

    public static final void error(String message, Throwable ex)
    {
        Log.e(Settings.LOG_ERROR_TAG, message, ex);
    }

}
