package com.midarel.bp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Row of a RecyclerView that slides open a menu. Its only child is a horizontal LinearLayout: the
 * first child is the row content, stretched to the row's width, and the rest is the menu off-screen
 * to the right. A swipe past half the menu width opens it, else it closes.
 */
abstract class BaseSlidingMenu extends HorizontalScrollView {

    private boolean open = false;

    BaseSlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Tells the adapter this menu is now the open one.
     */
    abstract void onMenuOpened();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup row = (ViewGroup) getChildAt(0);
        row.getChildAt(0).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int menuWidth = getChildAt(0).getWidth() - getWidth();
            if (getScrollX() > menuWidth / 2) {
                smoothScrollTo(menuWidth, 0);
                open = true;
                onMenuOpened();
            } else {
                closeMenu();
            }
            return true;
        }
        return handled;
    }

    public boolean isOpen() {
        return open;
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
        open = false;
    }

    public void closeMenuFast() {
        scrollTo(0, 0);
        open = false;
    }
}
