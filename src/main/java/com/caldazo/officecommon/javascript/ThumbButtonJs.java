/*
 * Lets page JavaScript show, hide, move and resize the thumb button. Each call is posted to the
 * main looper because JavaScript interface methods run on a background thread, while views may
 * only be changed on the UI thread.
 */
package com.caldazo.officecommon.javascript;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.components.ThumbButton;

public class ThumbButtonJs {
    private final ThumbButton button;

    public ThumbButtonJs(ThumbButton b) {
        this.button = b;
    }

    @JavascriptInterface
    public void setVisibility(boolean visible) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                button.setVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setOriginAndSize(int x, int y, int width, int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fresh params replace any earlier layout rules; for example x=10, y=20 places
                    // the button 10 pixels right of and 20 below the parent's top-left corner.
                    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(width, height);
                    par.topMargin = y;
                    par.leftMargin = x;
                    button.setLayoutParams(par);
                } catch (Throwable ex) {
                    Log.e(Settings.LOG_ERROR_TAG, "Error updating thumb button " + ex.toString());
                }
            }
        });

    }
}
