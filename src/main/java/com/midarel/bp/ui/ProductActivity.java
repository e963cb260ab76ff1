/*
 * Shows the product title and text in the shared page layout; PageActivity does all the rest.
 */
package com.midarel.bp.ui;

import com.midarel.bp.R;

/**
 * The product information page.
 */
public class ProductActivity extends PageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.product_title;
    }

    @Override
    protected CharSequence getPageText() {
        return getString(R.string.product_content);
    }
}
