package com.midarel.bp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.midarel.bp.AppManager;

/**
 * Base of the app's screens: each one is on AppManager's stack while it exists.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
