/*
 * Shows the bundled terms page clause.html from the app assets in a WebView and closes when the
 * back button is tapped.
 */
package com.midarel.bp.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.midarel.bp.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ClauseActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.mWebH5)
    private WebView mWebH5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clause);
        ViewUtils.inject(this);

        mWebH5.loadUrl("file:///android_asset/clause.html");
    }

    @Override
    @OnClick(R.id.img_back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }
}
