/*
 * Reports an opened menu to the EmailRecyclerViewAdapter that holds it, so the row must sit
 * directly in a RecyclerView with that adapter type, or the casts fail.
 */
package com.midarel.bp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Email row (email_sliding_item) that slides open its delete menu.
 */
public class SlidingMenuEmail extends BaseSlidingMenu {

    public SlidingMenuEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onMenuOpened() {
        ((EmailRecyclerViewAdapter) ((RecyclerView) getParent()).getAdapter()).holdOpenMenu(this);
    }
}
