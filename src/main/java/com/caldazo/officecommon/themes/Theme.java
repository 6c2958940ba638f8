/*
 * Holds one process-wide theme and applies it to an activity's status bar and thumb button.
 * setTheme picks a DarkTheme or LightTheme by name and stores it in a static field. apply then
 * runs that instance's status bar step and then its thumb button step on the given activity. apply
 * does nothing until a theme has been set. Subclasses supply only three values: the status bar
 * colour, whether the bar is light, and the thumb button drawable id.
 */
package com.caldazo.officecommon.themes;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.caldazo.officecommon.activities.SamlActivity;
import com.caldazo.officecommon.activities.WebActivity;

public abstract class Theme {

    /**
     * Shared by every caller; stays null until setTheme receives "dark" or "light".
     */
    private static Theme instance;

    public Theme getInstance(){
        return instance;
    }
    protected Theme(){
    }

    public static void apply(Activity activity) {
        if(instance != null){
            instance.applyTheme(activity);
        }
    }

    /**
     * Any other name leaves the current theme in place, and a null name throws
     * NullPointerException from the string switch.
     */
    public static void setTheme(String theme) {

        switch (theme) {
            case "dark":
                instance = new DarkTheme();
                break;
            case "light":
                instance = new LightTheme();
                break;
        }


    }

    private void applyStatusBarTheme(Activity activity) {
        Window window = activity.getWindow();

        // make it possible to modify the status bar color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // set the color according to theme
        window.setStatusBarColor(getStatusBarColor());

        // set the status bar foreground color (light/dark)
        View decorView = activity.findViewById(android.R.id.content);
        // The current flags are read first so that only the light-status-bar bit changes and the
        // other system UI flags survive.
        int flags = decorView.getSystemUiVisibility();

        if (isLightStatusBar())
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        decorView.setSystemUiVisibility(flags);
    }

    private void applyThumbButtonTheme(Activity activity) {
        // Only WebActivity and SamlActivity have a thumb button; any other activity returns before
        // a drawable is loaded.
        boolean isWebActivity = activity instanceof WebActivity;

        if (!isWebActivity && !(activity instanceof SamlActivity))
            return; // nothing to do

        Resources res = activity.getResources();

        // The drawable is loaded once for either activity type, with no Resources.Theme passed to
        // resolve its theme attributes.
        Drawable bg = ResourcesCompat.getDrawable(res, getThumbButtonBg(), null);


        if(isWebActivity) {
            ((WebActivity) activity).getThumbButton().setBackground(bg);
        }

        if(activity instanceof SamlActivity) {
            ((SamlActivity) activity).getThumbButton().setBackground(bg);
        }
    }

    private void applyTheme(Activity activity) {
        applyStatusBarTheme(activity);
        applyThumbButtonTheme(activity);
    }

    public abstract int getStatusBarColor();

    public abstract boolean isLightStatusBar();

    public abstract int getThumbButtonBg();

}
