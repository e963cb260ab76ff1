package com.midarel.bp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * User row (user_sliding_item) that slides open its edit and delete menu.
 */
public class SlidingMenu extends BaseSlidingMenu {

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onMenuOpened() {
        ((MyRecyclerViewAdapter) ((RecyclerView) getParent()).getAdapter()).holdOpenMenu(this);
    }
}
