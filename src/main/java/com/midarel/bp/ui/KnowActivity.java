/*
 * Shows a fixed information text from a string resource with its HTML markup rendered as styled
 * text, and closes when the back image is tapped.
 */
package com.midarel.bp.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.midarel.bp.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class KnowActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.know_content)
    private TextView knowContentTx;

    @ViewInject(R.id.img_back)
    private ImageButton img_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know);
        ViewUtils.inject(this);
        // Html.fromHtml turns the resource's tags into spans, so the formatting is kept in the
        // string resource itself.
        Spanned span = Html.fromHtml(getResources().getString(R.string.setting_know_content));
        knowContentTx.setText(span);
        img_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
        }
    }
}
