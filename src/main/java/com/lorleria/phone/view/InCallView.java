package com.lorleria.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Layout that lets a listener consume key events before normal dispatch.
 */
public class InCallView extends RelativeLayout {

    private OnKeyEventListener keyListener;

    public InCallView(Context context) {
        super(context);
    }

    public InCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the listener handles the event, dispatch stops and it is reported consumed, so
        // children and the window never see it.
        if (keyListener != null && keyListener.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnKeyEventListener(OnKeyEventListener onKeyEventListener) {
        this.keyListener = onKeyEventListener;
    }

    public interface OnKeyEventListener {
        boolean onKeyEvent(KeyEvent event);
    }
}
