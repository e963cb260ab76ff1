/*
 * Shows the bundled terms-of-use page in a WebView and waits for the user's choice: agreeing
 * records that the app has been run and opens MainFragmentActivity, declining closes this and
 * every activity AppManager tracks, and "more" opens ClauseActivity.
 */
package com.midarel.bp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midarel.bp.AppManager;
import com.midarel.bp.R;
import com.midarel.bp.utils.Common;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class TermsOfUseActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.btn_agree)
    private Button btn_agree;
    @ViewInject(R.id.btn_not_agree)
    private Button btn_not_agree;
    @ViewInject(R.id.mWebH5)
    private WebView mWebH5;
    @ViewInject(R.id.layout_more)
    private LinearLayout layout_more;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        ViewUtils.inject(this);

        mWebH5.loadUrl("file:///android_asset/terms_of_use.html");
    }

    /**
     * No listener is set in code; xUtils binds these three ids to this method when
     * ViewUtils.inject runs.
     */
    @Override
    @OnClick({R.id.btn_agree, R.id.btn_not_agree, R.id.layout_more })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                // The flag is stored before the main screen starts, and this screen finishes so
                // Back does not return to the terms.
                Common.setIsNotFirstRunApp(getApplicationContext());
                startActivity(new Intent(this, MainFragmentActivity.class));
                finish();
                break;
            case R.id.btn_not_agree:
                finish();
                AppManager.getAppManager().finishAllActivity();
                break;
            case R.id.layout_more:
                startActivity(new Intent(this, ClauseActivity.class));
                break;
            default:
                break;
        }
    }
}
