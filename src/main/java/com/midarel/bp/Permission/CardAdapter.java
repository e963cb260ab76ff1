package com.midarel.bp.Permission;

import androidx.cardview.widget.CardView;

/**
 * Pager adapter of permission cards as ShadowTransformer sees it.
 */
public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    /**
     * May return null for a card that has no view.
     */
    CardView getCardViewAt(int position);

    int getCount();
}
