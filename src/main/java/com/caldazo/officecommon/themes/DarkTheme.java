/*
 * Dark theme: a dark grey status bar without the light-status-bar flag, so its icons are drawn
 * light, and the dark thumb button drawable.
 */
package com.caldazo.officecommon.themes;

import android.graphics.Color;

import com.caldazo.officecommon.R;

public class DarkTheme extends Theme {
    @Override
    public boolean isLightStatusBar() {
        return false;
    }

    @Override
    public int getStatusBarColor() {
        return Color.parseColor("#404040");
    }

    @Override
    public int getThumbButtonBg() {
        return R.drawable.dark_thumb_button;
    }
}
