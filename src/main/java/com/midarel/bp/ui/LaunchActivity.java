package com.midarel.bp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.midarel.bp.Login_JoinUs.LoginActivity;
import com.midarel.bp.utils.Common;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The app's start: with no signed-in account it opens the login, on the first run the terms of
 * use, else the main screen (closing one already open, e.g. from a reminder); then it finishes.
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next;
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            next = LoginActivity.class;
        } else if (Common.isFirstRunApp(this)) {
            next = TermsOfUseActivity.class;
        } else {
            next = MainFragmentActivity.class;
        }
        startActivity(new Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
