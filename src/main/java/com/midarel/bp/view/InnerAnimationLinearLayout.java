/*
 * A LinearLayout that never takes touch for itself. It logs the coordinates of down and move
 * events and returns false for every action, which hands the gesture back to its parent. It also
 * declines to intercept hover events.
 */
package com.midarel.bp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InnerAnimationLinearLayout extends LinearLayout {

    private final String TAG = InnerAnimationLinearLayout.class.getSimpleName();

    public InnerAnimationLinearLayout(Context context) {
        super(context);
    }

    public InnerAnimationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerAnimationLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false leaves hover events with the child views.
     */
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because ACTION_DOWN is refused, Android sends this view no later events of that gesture,
        // so the MOVE and UP cases are reached only when a child did not take the down either.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, String.format("ACTION_DOWN | x:%s y:%s", event.getX() + "","" +  event.getY()));
                // not consumed, so the parent layout handles it
                return false;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, String.format("ACTION_MOVE | x:%s y:%s", event.getX() + "","" +  event.getY()));
                return false;
            case MotionEvent.ACTION_UP:
                return false;
        }
        return false;
    }
}
