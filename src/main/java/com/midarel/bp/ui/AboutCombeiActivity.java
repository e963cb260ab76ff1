package com.midarel.bp.ui;

import com.midarel.bp.R;
import com.midarel.bp.utils.PackageUtils;

/**
 * The about page; the app version follows the text.
 */
public class AboutCombeiActivity extends PageActivity {

    @Override
    protected int getPageTitle() {
        return R.string.about_title;
    }

    @Override
    protected CharSequence getPageText() {
        return getString(R.string.about_content) + "\n" + PackageUtils.getAppVersionName(this);
    }
}
