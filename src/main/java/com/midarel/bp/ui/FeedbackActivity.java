/*
 * Shows the feedback title and text in the shared page layout; PageActivity does all the rest.
 */
package com.midarel.bp.ui;

import com.midarel.bp.R;

/**
 * The feedback page.
 */
public class FeedbackActivity extends PageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.feedback_title;
    }

    @Override
    protected CharSequence getPageText() {
        return getString(R.string.feedback_content);
    }
}
