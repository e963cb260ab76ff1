package com.midarel.bp.Permission;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

/**
 * While the pager scrolls, raises the elevation of the card being scrolled to and lowers the one
 * being left, up to MAX_ELEVATION_FACTOR times the base elevation.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private final CardAdapter mAdapter;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        mAdapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the pair on screen; the offset runs 0..1 towards the right one.
        setElevation(position, 1 - positionOffset);
        setElevation(position + 1, positionOffset);
    }

    private void setElevation(int position, float share) {
        // The activity may give the pager a new adapter with more cards than this one knows.
        if (position >= mAdapter.getCount()) {
            return;
        }
        CardView card = mAdapter.getCardViewAt(position);
        if (card != null) {
            float base = mAdapter.getBaseElevation();
            card.setCardElevation(base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * share);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
