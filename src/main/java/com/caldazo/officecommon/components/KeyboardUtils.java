/*
 * Watches every layout pass of an activity's content view and reports to the listener only the
 * moments when soft keyboard visibility flips. Each registration keeps its own last state, which
 * starts as hidden, so a first layout with the keyboard down reports nothing.
 */
package com.caldazo.officecommon.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard shows or hides: it takes more than a quarter of the content height.
 */
public final class KeyboardUtils {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private KeyboardUtils() {
    }

    public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                View top = root.getRootView();
                // The keyboard counts as shown when the window is taller than the content by more
                // than a quarter of the window. For example, a 2000 px root and 1200 px content
                // differ by 800, and 800 > 500.
                boolean visible = top.getHeight() - root.getHeight() > top.getHeight() / 4;
                if (visible != wasVisible) {
                    wasVisible = visible;
                    listener.onToggleSoftKeyboard(visible);
                }
            }
        });
    }
}
