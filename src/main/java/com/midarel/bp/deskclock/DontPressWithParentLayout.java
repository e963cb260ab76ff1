package com.midarel.bp.deskclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows itself pressed only when it is pressed, not when its parent is.
 */
public class DontPressWithParentLayout extends RelativeLayout {

    public DontPressWithParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A parent passes its pressed state down while it is itself pressed; ignore that.
        if (pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
