/*
 * Button that reports its touch state to one optional listener: pressed state and listener turn on
 * at touch down and off at touch up or cancel. Other actions, such as move, change neither, and
 * every event still reaches the normal button handling.
 */
package com.caldazo.officecommon.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class ThumbButton extends AppCompatButton {

    private IThumbButtonListener listener;

    public ThumbButton(Context context) {
        super(context);
    }

    public ThumbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setThumbButtonListener(IThumbButtonListener listener) {
        this.listener = listener;
    }

    private void notifyPressed(boolean down) {
        if(this.listener != null) {
            this.listener.onChanged(down);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.setPressed(true);
            this.notifyPressed(true);
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            this.setPressed(false);
            this.notifyPressed(false);
        }
        // Handing the event on keeps the base class's click handling, and its return value is
        // passed back unchanged.
        return super.onTouchEvent(e);
    }

    public void setVisible(boolean visible) {
        // INVISIBLE hides the button but keeps its layout space, unlike GONE.
        this.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

}
