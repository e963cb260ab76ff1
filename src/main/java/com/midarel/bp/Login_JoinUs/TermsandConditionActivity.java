/*
 * Shows the terms of use bundled as the terms_of_use.html asset in a WebView, with a back image
 * that closes the screen.
 */
package com.midarel.bp.Login_JoinUs;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.midarel.bp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TermsandConditionActivity extends AppCompatActivity {

    ImageView imgbackprivacy;
    String myunit;
    WebView webView;

    @Override
    public void onBackPressed() {
        // Back closes this screen, just as the back image does.
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_termsandconditon);
        //Firebase Analytics
        FirebaseAnalytics.getInstance(this);

        webView = (WebView)findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/terms_of_use.html");


        // The back image uses the same view id as in the privacy screen's layout.
        imgbackprivacy = findViewById(R.id.img_back_privacy_protocol);
        imgbackprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
