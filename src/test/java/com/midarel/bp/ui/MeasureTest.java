/*
 * Drives a blood-pressure measurement through the main screen from the start button to the saved
 * reading. The device object returned by Host.install is given a reading or an error, and the test
 * advances the looper by Bp2941.FRAME_INTERVAL_MS steps. It then checks the measure fragment's
 * texts, the water ball's private fields, the local record store and the BP_History cloud node. A
 * second test uses real sleeps to show that the ball's waves move while the main screen runs and
 * stop once it is destroyed. A third shows that starting with no local user opens ProfileActivity
 * for a result.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.host.Bp2941;
import com.midarel.bp.host.Host;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** A measurement from the start button to the saved reading. */
public class MeasureTest extends AppTestBase {

    /**
     * The cast fails with a ClassCastException if the id is not a TextView in the measure
     * fragment's view.
     */
    private static String text(View measure, int id) {
        return ((TextView) measure.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void measureShowsPressureResultSavesItAndShowsErrors() {
        Bp2941 device = Host.install(app);
        String uid = signUp(newEmail(), "secret1");
        UserInfo ann = addUser("Ann", 1);
        // This links the cloud account to Ann's local index, and the saved history entry must
        // carry the same value (uid + "_" + index).
        cloud("Users/" + uid + "/User_ID").setValue(uid + "_" + ann.Index);
        // The first three values come back on screen as systolic, diastolic and pulse. The 60 is
        // what the ball holds after the first frame.
        device.setMeasurement(128, 84, 70, 0, 60, 120, 150);
        MainFragmentActivity main = MainScreenTest.launchMain();
        // The fragment view is looked up once and reused after the later clicks, so it is the same
        // view for the result and for the error.
        View measure = main.getSupportFragmentManager().findFragmentById(R.id.fragment_measure).getView();

        main.findViewById(R.id.imgBtn_start).performClick();
        // One frame interval plus 50 ms lets the first frame arrive and the fragment appear,
        // without reaching the result.
        idleFor(Bp2941.FRAME_INTERVAL_MS + 50);
        assertTrue(measure.isShown());
        View ball = measure.findViewById(R.id.myWaterBallView);
        // The field is read by name through reflection, so renaming it in the ball view breaks
        // this line.
        assertEquals(60f, (float) ReflectionHelpers.getField(ball, "currentValue"), 0f);

        // Three more frame intervals are enough for the final reading to replace the ball's
        // progress value.
        idleFor(3 * Bp2941.FRAME_INTERVAL_MS);
        assertEquals("128", text(measure, R.id.tv_sys));
        assertEquals("84", text(measure, R.id.tv_dia));
        assertEquals("70", text(measure, R.id.tv_pulse));
        // The expected level text comes from the same Common method with the same sys and dia, so
        // it is not hard-coded per language.
        RecordInfo shown = new RecordInfo();
        shown.Sys = 128;
        shown.Dia = 84;
        assertEquals(Common.getMeasureResultLevel(app, shown), ReflectionHelpers.getField(ball, "currentStrValue"));

        main.findViewById(R.id.imgBtn_save).performClick();
        idle();
        // Exactly one record must exist under Ann's index after a single save.
        List<RecordInfo> saved = app.getRecordManage().query(ann.Index, -1);
        assertEquals(1, saved.size());
        assertEquals(128, saved.get(0).Sys);
        // The uid appears twice in the history path, and the check below requires exactly one
        // child under it.
        DataSnapshot history = read("BP_History/" + uid + "/" + uid);
        Iterator<DataSnapshot> entries = history.getChildren().iterator();
        DataSnapshot entry = entries.next();
        assertFalse(entries.hasNext());
        assertEquals(uid + "_" + ann.Index, entry.child("User_ID").getValue());
        // The cloud stores the numbers as strings, so they are compared as "128" and not as 128.
        assertEquals("128", entry.child("Sys").getValue());
        assertEquals("84", entry.child("Dia").getValue());
        assertEquals("70", entry.child("Pulse").getValue());
        assertEquals("0", entry.child("lhb").getValue());
        // on a German phone too, the date is written in English, as log-in reads it
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(saved.get(0).DateTime)),
                entry.child("dateTime").getValue());

        device.setError(3, 40);
        // One second passes after the error is set and before start is pressed again.
        idleFor(1000);
        main.findViewById(R.id.imgBtn_start).performClick();
        idleFor(3 * Bp2941.FRAME_INTERVAL_MS);
        // The expected error text is the title resource with the code appended, here the title
        // followed by "3".
        assertEquals(app.getString(R.string.measure_page_title_error_code) + 3, text(measure, R.id.tv_error));
        assertTrue(measure.findViewById(R.id.layout_error).isShown());
    }

    @Test
    public void leavingTheScreenStopsTheBallsWaves() throws Exception {
        Host.install(app);
        signUp(newEmail(), "secret1");
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        View ball = main.get().findViewById(R.id.myWaterBallView);
        float move = ReflectionHelpers.getField(ball, "move");
        Thread.sleep(800);
        assertNotEquals(move, (float) ReflectionHelpers.getField(ball, "move"), 0f);

        // The 100 ms wait lets an update already under way land before the new snapshot, so the
        // 800 ms window only catches movement after destroy.
        main.pause().stop().destroy();
        Thread.sleep(100);
        move = ReflectionHelpers.getField(ball, "move");
        Thread.sleep(800);
        assertEquals(move, (float) ReflectionHelpers.getField(ball, "move"), 0f);
    }

    @Test
    public void startWithoutUserOpensProfile() {
        Host.install(app);
        signUp(newEmail(), "secret1");
        MainFragmentActivity main = MainScreenTest.launchMain();

        // No user was added, so start opens the profile screen for a result instead of measuring.
        main.findViewById(R.id.imgBtn_start).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainFragmentActivity.REQUEST_CODE_USER_ACTIVITY, started.requestCode);
    }
}
