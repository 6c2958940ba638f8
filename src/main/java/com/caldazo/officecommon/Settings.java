/*
 * Holds shared constants and mutable static flags for the app. init sets the device type and build
 * number from a Context and must run before those fields are read; until then APP_TYPE is NONE and
 * BUILD_NUMBER is 0.
 */
package com.caldazo.officecommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.common.PyramidVersion;

public final class Settings
{
    public static final String LOG_TAG = "[~PYRAMID LOG~]";
    public static final int WEB_API_TIMEOUT = 20 * 1000; //20 SEC
    /**
     * Same tag as LOG_TAG, so info and error lines share one log filter.
     */
    public static final String LOG_ERROR_TAG = "[~PYRAMID LOG~]";
    public static final int REFRESH_ICON_BADGES_WEBVIEW = 120 * 1000; //120 SEC
    public static final int THUMB_BUTTON_DEFAULT_WIDTH = 86;
    public static final int THUMB_BUTTON_DEFAULT_HEIGHT = 86;
    public static ApplicationType APP_TYPE = ApplicationType.NONE;
    public static boolean IS_LOGINED_IN = false;
    public static boolean EXIT_TO_START_PAGE = false;
    public static boolean IS_NOTIFICATION_ON = false;

    public static String DEVICE_ID;
    public static int BUILD_NUMBER;

    /**
     * Parsed once, when the class loads.
     */
    public static final PyramidVersion MIN_SERVER_VERSION_FOR_PHONE = PyramidVersion.parse("2018.05");


    public static void init(Context context)
    {
        APP_TYPE = detectApplicationType(context);
        try
        {
            // If the package lookup fails, the exception is swallowed and BUILD_NUMBER keeps its
            // old value.
            Settings.BUILD_NUMBER = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    public static ApplicationType detectApplicationType(Context context) {
        // Masks out the size bits: large and xlarge screens give TABLET; small, normal and
        // undefined give PHONE.
        boolean largeOrBigger = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (largeOrBigger)
        {
            return ApplicationType.TABLET;
        }
        return ApplicationType.PHONE;
    }
}
