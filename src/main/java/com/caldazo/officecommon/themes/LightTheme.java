/*
 * Light theme: a white status bar that sets the light-status-bar flag, so its icons are drawn
 * dark, and the light thumb button drawable.
 */
package com.caldazo.officecommon.themes;

import android.graphics.Color;

import com.caldazo.officecommon.R;

public class LightTheme extends Theme {

    @Override
    public int getThumbButtonBg() {
        return R.drawable.light_thumb_button;
    }

    @Override
    public int getStatusBarColor() {
        return Color.WHITE;
    }
    @Override
    public boolean isLightStatusBar() {
        return true;
    }

}
