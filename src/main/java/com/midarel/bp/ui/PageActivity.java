/*
 * Base of the text-only pages. onCreate inflates the layout, binds the two fields from their
 * annotations, then asks the subclass for a title resource and a text to put in them. The back
 * button finishes the page.
 */
package com.midarel.bp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midarel.bp.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * A plain page in KnowActivity's layout: a title, a text and the back button.
 */
abstract class PageActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.know_content)
    private TextView knowContentTx;

    protected abstract int getPageTitle();

    protected abstract CharSequence getPageText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know);
        // This has to come after setContentView, because the annotated views belong to the layout
        // inflated there; both TextViews are used just below.
        ViewUtils.inject(this);
        tv_title.setText(getPageTitle());
        knowContentTx.setText(getPageText());
    }

    @OnClick(R.id.img_back)
    public void onBack(View v) {
        finish();
    }
}
