/*
 * Covers LauncherActivity, the guide whose second page collects a profile, and SettingActivity.
 * Until name, sex, height and weight are all set, the guide's done button shows a toast naming the
 * first missing field. Once all four are set, done saves the user, clears the first-run flag and
 * starts MainFragmentActivity with FLAG_ACTIVITY_CLEAR_TOP. The name comes back from InputActivity
 * as an activity result that enterName delivers by hand; the other fields go through wheel
 * pickers. The settings tests cover the unit toggle and its effect on the history screen, cache
 * size and clearing, logout, the version label and the pages its rows open.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.Login_JoinUs.LoginActivity;
import com.midarel.bp.R;
import com.midarel.bp.host.Host;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The first-run guide and the settings screen.
 */
public class GuideSettingsTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageRes(Activity activity, int id) {
        // Compares by the resource id the drawable was created from, not by drawable instance.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Opens a profile picker, turns its wheel to the position and confirms. */
    private static void pick(Activity activity, int row, int position) {
        activity.findViewById(row).performClick();
        pick(position);
    }

    /** Enters the name on the profile page through InputActivity, as its name row does. */
    private static void enterName(Activity guide, String name) {
        guide.findViewById(R.id.layout_name).performClick();
        ShadowActivity.IntentForResult forName = shadowOf(guide).getNextStartedActivityForResult();
        // Built from the intent the guide started, so InputActivity sees the same extras; its
        // result is then handed to the guide by hand.
        InputActivity input = Robolectric.buildActivity(InputActivity.class, forName.intent).setup().get();
        ((TextView) input.findViewById(R.id.editText_content)).setText(name);
        input.findViewById(R.id.tv_save).performClick();
        shadowOf(guide).receiveResult(forName.intent, shadowOf(input).getResultCode(),
                shadowOf(input).getResultIntent());
        // Lets the guide apply the result before the next step reads its state.
        idle();
    }

    /** Presses done and returns the message it shows. */
    private static String done(Activity guide) {
        guide.findViewById(R.id.tv_next).performClick();
        // Returns the latest toast, so a press that shows none would return an earlier message.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void guideChecksTheProfileSavesItAndOpensMain() {
        LauncherActivity guide = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The first click only turns to the profile page; the button's done label shows it is now
        // the last page.
        guide.findViewById(R.id.tv_next).performClick();
        idle();
        assertEquals(1, ((ViewPager) guide.findViewById(R.id.guidePages)).getCurrentItem());
        assertEquals(guide.getString(R.string.step_page_foot_done), text(guide, R.id.tv_next));

        // each missing field is named in turn
        assertEquals(guide.getString(R.string.user_info_need_input_user_name), done(guide));
        enterName(guide, "Ann");
        assertEquals(guide.getString(R.string.user_info_need_choose_user_sex), done(guide));
        pick(guide, R.id.layout_sex, 0);
        assertEquals(guide.getString(R.string.user_info_need_choose_user_height), done(guide));
        // Positions, not values: position 70 gives a height of 170 and position 62 a weight of 72,
        // as the checks below show.
        pick(guide, R.id.layout_height, 70);
        assertEquals(guide.getString(R.string.user_info_need_choose_user_weight), done(guide));
        pick(guide, R.id.layout_weight, 62);
        // Still first run: nothing is saved until done succeeds.
        assertTrue(Common.isFirstRunApp(app));

        guide.findViewById(R.id.tv_next).performClick();
        UserInfo user = app.getCurrentUser();
        assertEquals("Ann", user.Name);
        assertEquals(0, user.Sex);
        assertEquals(170, user.Height);
        assertEquals(72, user.Weight);
        assertEquals("1950-01-01", user.Birthday);
        assertEquals(1, app.getUserManage().query().size());
        assertEquals(false, Common.isFirstRunApp(app));
        assertOneMain(nextStartedActivity());
        assertTrue(guide.isFinishing());

        // A second guide, now past first run, leaves through skip and reaches the same main
        // screen.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        again.findViewById(R.id.tv_next).performClick();
        idle();
        again.findViewById(R.id.tv_skip).performClick();
        assertOneMain(nextStartedActivity());
    }

    @Test
    public void guideRecreatedOnTheProfilePageSavesTheProfileShown() {
        ActivityController<LauncherActivity> screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        screen.get().findViewById(R.id.tv_next).performClick();
        idle();
        // recreate rebuilds the activity as a configuration change would; the profile entered
        // afterwards must still be the one saved.
        LauncherActivity guide = screen.recreate().get();
        idle();
        enterName(guide, "Bo");
        pick(guide, R.id.layout_sex, 1);
        pick(guide, R.id.layout_height, 70);
        pick(guide, R.id.layout_weight, 62);
        guide.findViewById(R.id.tv_next).performClick();
        assertEquals("Bo", app.getCurrentUser().Name);
        assertOneMain(nextStartedActivity());
    }

    /** Opened from settings' help, the guide closes the main screen below instead of adding one. */
    private static void assertOneMain(Intent main) {
        assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
        // The flag is checked by masking, so other flags on the intent don't affect the result.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void unitToggleSwitchesAndTheHistoryFollows() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // mmHg is the unit before any toggle.
        assertEquals(R.drawable.btn_unit_mmhg, imageRes(settings, R.id.img_unit));
        settings.findViewById(R.id.layout_unit).performClick();
        assertEquals("kPa", Common.getUnitType(app));
        assertEquals(R.drawable.btn_unit_kpa, imageRes(settings, R.id.img_unit));

        // The main screen is built after the switch, so its chart starts with the kPa label.
        Host.install(app);
        signUp(newEmail(), "secret123");
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        TextView unit = main.getSupportFragmentManager().findFragmentById(R.id.fragment_chart)
                .getView().findViewById(R.id.tv_sys_unit);
        assertEquals(main.getString(R.string.history_page_unit_kpa), unit.getText().toString());

        settings.findViewById(R.id.layout_unit).performClick();
        assertEquals("mmHg", Common.getUnitType(app));
        assertEquals(R.drawable.btn_unit_mmhg, imageRes(settings, R.id.img_unit));
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        File dir = new File(app.getExternalCacheDir(), "pdf");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "report.pdf"))) {
            // 1536 bytes is 1.5 × 1024, shown as 1.50KB.
            out.write(new byte[1536]);
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.50KB", text(settings, R.id.tv_cache_size));

        settings.findViewById(R.id.layout_clear_cache).performClick();
        // Clearing empties the whole external cache directory, the pdf folder included.
        assertEquals(0, app.getExternalCacheDir().listFiles().length);
        // Zero bytes keeps the two decimals and the B unit.
        assertEquals("0.00B", text(settings, R.id.tv_cache_size));
    }

    @Test
    public void logoutSignsOutAndClearsTheTask() {
        signUp(newEmail(), "secret123");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_logout).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags must be set: the login screen starts a new task that replaces the whole back
        // stack.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, login.getFlags() & flags);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void versionAndLinksToTheirPages() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, text(settings, R.id.tv_appname));
        // Guards against both sides being empty, which would let the equality above pass.
        assertTrue(version.length() > 0);

        // links[i] must open pages[i], so both arrays keep the same order.
        int[] links = {R.id.layout_help, R.id.layout_feedback, R.id.layout_about,
                R.id.layout_product_info, R.id.layout_know};
        Class<?>[] pages = {LauncherActivity.class, FeedbackActivity.class, AboutCombeiActivity.class,
                ProductActivity.class, KnowActivity.class};
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            Intent page = nextStartedActivity();
            assertEquals(pages[i].getName(), page.getComponent().getClassName());
            // Building each page from its started intent checks that it can be created with the
            // extras it was sent.
            Robolectric.buildActivity(pages[i].asSubclass(Activity.class), page).setup(); // the page opens
        }
    }
}
