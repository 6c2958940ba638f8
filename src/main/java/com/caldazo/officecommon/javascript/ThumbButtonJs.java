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
    public void setVisibility(boolean value) {
        final boolean visible = value;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                button.setVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setOriginAndSize(int x, int y, int width, int height) {
        final int left = x;
        final int top = y;
        final int w = width;
        final int h = height;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(w, h);
                    par.topMargin = top;
                    par.leftMargin = left;
                    button.setLayoutParams(par);
                } catch (Throwable ex) {
                    Log.e(Settings.LOG_ERROR_TAG, "Error updating thumb button " + ex.toString());
                }
            }
        });

    }
}
