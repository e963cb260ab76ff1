/*
 * The counterpart of the pass-through layout: it takes every hover event from its children and
 * consumes every touch action. As a result, a gesture that starts on it ends on it rather than
 * going back to its parent. Down and move coordinates are logged.
 */
package com.midarel.bp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyAnimationLinearLayout extends LinearLayout{

    private final String TAG = MyAnimationLinearLayout.class.getSimpleName();

    public MyAnimationLinearLayout(Context context) {
        super(context);
    }

    public MyAnimationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAnimationLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true sends all hover events to this view's own onHoverEvent, so its children never
     * see them.
     */
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return true;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is what makes Android keep delivering the MOVE and UP events of
        // the same gesture to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, String.format("ACTION_DOWN | x:%s y:%s", event.getX() + "","" +  event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, String.format("ACTION_MOVE | x:%s y:%s", event.getX() + "","" +  event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                return true;
        }
        return true;
    }
}
