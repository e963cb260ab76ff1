/*
 * Checks LaunchActivity's routing, the pages that load local HTML assets, and the terms-of-use
 * buttons. LaunchActivity finishes itself and starts one screen. It opens login with no account,
 * the terms screen after sign-up while the first-run flag is set, and the main screen once that
 * flag is cleared. Agreeing to the terms clears the flag and opens the main screen. Declining
 * closes every open activity.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.midarel.bp.AppTestBase;
import com.midarel.bp.Login_JoinUs.LoginActivity;
import com.midarel.bp.Login_JoinUs.PrivacyAndProtocolActivity;
import com.midarel.bp.Login_JoinUs.TermsandConditionActivity;
import com.midarel.bp.R;
import com.midarel.bp.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

/**
 * The start's three routes, the legal pages and the terms of use.
 */
public class StartTest extends AppTestBase {

    /**
     * This asserts the launcher finished itself and returns the class of the activity it started,
     * read from the next started intent.
     */
    private Class<?> launch() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        return classOf(nextStartedActivity());
    }

    /**
     * A class name that does not load becomes an AssertionError, so the test fails instead of
     * needing a checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void launchRoutesByAccountAndFirstRun() {
        assertEquals(LoginActivity.class, launch());

        signUp(newEmail(), "secret123");
        // An account exists now but the first-run flag is still set, so the terms come first.
        assertEquals(TermsOfUseActivity.class, launch());

        Common.setIsNotFirstRunApp(app);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent main = nextStartedActivity();
        assertEquals(MainFragmentActivity.class, classOf(main));
        // a reminder's tap starts here too: a main screen already open is closed
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The WebView must have loaded the asset URL, and the asset's first byte must be above zero,
     * so a missing or empty file (read returns -1) fails.
     */
    private void assertPage(Class<? extends Activity> page, int webViewId, String asset) throws Exception {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        WebView webView = activity.findViewById(webViewId);
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open(asset)) {
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void legalPagesLoadTheirAssets() throws Exception {
        // Two pairs of screens show the same two assets through different WebView ids.
        assertPage(PrivacyAndProtocolActivity.class, R.id.webview, "clause.html");
        assertPage(TermsandConditionActivity.class, R.id.webview, "terms_of_use.html");
        assertPage(ClauseActivity.class, R.id.mWebH5, "clause.html");
        assertPage(TermsOfUseActivity.class, R.id.mWebH5, "terms_of_use.html");
    }

    @Test
    public void termsAgreeDeclineAndMore() {
        Activity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        terms.findViewById(R.id.layout_more).performClick();
        assertEquals(ClauseActivity.class, classOf(nextStartedActivity()));

        // Agree clears the first-run flag, opens the main screen and finishes the terms screen.
        terms.findViewById(R.id.btn_agree).performClick();
        assertFalse(Common.isFirstRunApp(app));
        assertEquals(MainFragmentActivity.class, classOf(nextStartedActivity()));
        assertTrue(terms.isFinishing());

        // declining closes every open screen
        Activity other = Robolectric.buildActivity(ClauseActivity.class).setup().get();
        // The other screen is built first, so declining must close an activity it did not start.
        Activity declined = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        declined.findViewById(R.id.btn_not_agree).performClick();
        assertTrue(declined.isFinishing());
        assertTrue(other.isFinishing());
    }
}
