/*
 * Drives ChartFragment, the history screen reached through the main screen's chart button, over
 * readings stored locally and entries in the cloud's BP_History tree. addRecord and addRemote seed
 * both stores. openHistory then installs Host, builds MainFragmentActivity and clicks the chart
 * button. After that, click, list, row and chartPoints work inside the fragment's view. The first
 * test covers the range filters, the list, the level shown for a tapped reading, unit conversion
 * and deletion. The others cover the PDF report offered through a share chooser, including when
 * the screen is destroyed mid-build, and the three cases in which a report is refused.
 */
package com.midarel.bp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.host.Host;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.MainFragmentActivity;
import com.midarel.bp.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lecho.lib.hellocharts.view.LineChartView;

/** History and report: ChartFragment as the main screen's chart button shows it. */
public class HistoryTest extends AppTestBase {

    /**
     * Milliseconds in a day, a long because of 1000L: 31 * DAY is 2,678,400,000, which is beyond
     * int's range.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The signed-up account's id, which remote paths repeat twice, as in BP_History/uid/uid/key.
     */
    private String uid;
    private ActivityController<MainFragmentActivity> main;
    /**
     * The fragment's root view, set by openHistory; every helper below searches inside it, so
     * openHistory must run first.
     */
    private View history;

    private RecordInfo addRecord(UserInfo user, long time, int sys, int dia) {
        RecordInfo record = new RecordInfo();
        record.DateTime = time;
        record.Sys = sys;
        record.Dia = dia;
        record.Pulse = 70;
        app.getRecordManage().AddRecord(user.Index, record);
        return record;
    }

    /** A BP_History entry as the main screen's save writes it. */
    private void addRemote(String key, long time) {
        // Locale.ENGLISH keeps the month abbreviation the same whatever the default locale is.
        cloud("BP_History/" + uid + "/" + uid + "/" + key + "/dateTime")
                .setValue(new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(time)));
    }

    private void openHistory() {
        Host.install(app);
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        idle();
        main.get().findViewById(R.id.imgBtn_chart).performClick();
        // The fragment appears only after the click; idleFor lets its transaction and loading
        // finish before requireView, which throws if no view exists yet.
        idleFor(1000);
        history = main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_chart).requireView();
    }

    private void click(int id) {
        history.findViewById(id).performClick();
        idle();
    }

    private ListView list() {
        return history.findViewById(R.id.listView);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter instead of reading the ListView's children, which
        // need not be laid out.
        return list().getAdapter().getView(position, null, list());
    }

    private int chartPoints() {
        LineChartView chart = history.findViewById(R.id.lineChartView);
        // Counts the points of the first line only.
        return chart.getLineChartData().getLines().get(0).getValues().size();
    }

    @Test
    public void historyFiltersSelectsConvertsAndDeletes() {
        uid = signUp(newEmail(), "secret1");
        UserInfo ann = addUser("Ann", 1);
        // Taken from a fresh RecordInfo, so "now" is the time a new record starts with.
        long now = new RecordInfo().DateTime;
        addRecord(ann, now, 150, 95);
        addRecord(ann, now - 31 * DAY, 118, 76);
        addRemote("today", now);
        addRemote("old", now - 31 * DAY);
        openHistory();

        assertTrue(history.isShown());
        // The default range shows only the current reading; the one 31 days back needs the all
        // filter.
        assertEquals(1, chartPoints());
        // one reading still gets an x: the shown range is at least one step wide
        LineChartView chart = history.findViewById(R.id.lineChartView);
        assertTrue(chart.getCurrentViewport().width() >= 1);
        assertTrue(Float.isFinite(chart.getChartComputator().computeRawX(0)));
        click(R.id.RButton_all);
        assertEquals(2, chartPoints());
        click(R.id.imgBtn_list);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        click(R.id.RButton_day);
        // The day filter leaves only the newest reading, 150/95.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("150", ((TextView) row(0).findViewById(R.id.txt_sys)).getText().toString());

        list().performItemClick(row(0), 0, 0);
        assertEquals("Grade 1 hypertension", ((TextView) history.findViewById(R.id.tv_level)).getText().toString());

        // The unit is changed before the filter click, which redraws the rows in kPa.
        Common.setUnitType(app, "kPa");
        click(R.id.RButton_all);
        // 150 mmHg × 0.1333 ≈ 20.0 kPa; row 1 is the older reading, whose diastolic of 76 mmHg
        // gives 10.13, shown as 10.1.
        assertEquals("20.0", ((TextView) row(0).findViewById(R.id.txt_sys)).getText().toString());
        assertEquals("10.1", ((TextView) row(1).findViewById(R.id.txt_dia)).getText().toString());

        // delete today's reading through its row
        row(0).findViewById(R.id.btnDelete).performClick();
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The remote entry keyed today and its local record go, while the old entry and record
        // stay.
        assertNull(read("BP_History/" + uid + "/" + uid + "/today").getValue());
        assertTrue(read("BP_History/" + uid + "/" + uid + "/old").hasChild("dateTime"));
        assertEquals(1, app.getRecordManage().query(ann.Index, -1).size());
        assertEquals(1, list().getAdapter().getCount());
        // The row left is the reading from 31 days back.
        assertEquals(now - 31 * DAY, ((RecordInfo) list().getAdapter().getItem(0)).DateTime);
    }

    @Test
    public void reportSharesPdfOfTheTenLatestReadingsAlsoWhenTheScreenIsLeft() throws Exception {
        uid = signUp(newEmail(), "secret1");
        UserInfo bob = addUser("Bob", 0);
        // Another user's reading with a systolic of 190, which must not appear in the report.
        addRecord(bob, System.currentTimeMillis(), 190, 100);
        UserInfo ann = addUser("Ann", 1);
        // Two addresses in one field, separated by a semicolon.
        ann.Email = "ann@bp.test;doc@bp.test";
        app.getUserManage().UpdateUser(ann);
        for (int i = 1; i <= 12; i++) {
            // Twelve readings, one to twelve days back; the report keeps only the ten latest.
            addRecord(ann, System.currentTimeMillis() - i * DAY, 100 + i, 70);
        }
        // The report file is written under external storage, so the write permission is granted
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHistory();

        click(R.id.imgBtn_email);
        Intent chooser = null;
        // The report is built off the main thread, so the chooser is polled for up to 100 rounds
        // of 50 ms, about five seconds; if it never comes, chooser stays null and the next line
        // fails.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            Intent started = nextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                chooser = started;
            }
        }

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through the app's content provider URI, while the file itself lies in
        // bp.midarel.com under external storage.
        assertEquals("content://com.midarel.bp.provider/reports/Ann.pdf", uri.toString());
        File pdf = new File(Environment.getExternalStorageDirectory(), "bp.midarel.com/Ann.pdf");
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        // Each report row starts with a yyyy-MM-dd HH:mm timestamp, so counting matches counts
        // rows.
        Matcher rows = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matcher(text);
        int count = 0;
        while (rows.find()) {
            count++;
        }
        assertEquals(10, count);
        assertTrue(text.contains("Name: Ann"));
        assertFalse(text.contains("190"));
        // The email button is enabled again once the report is done.
        assertTrue(history.findViewById(R.id.imgBtn_email).isEnabled());

        // the screen is left while the report is built: it is still offered
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the report task until runAll, so the activity can be destroyed
        // while the report is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.imgBtn_email);
        main.pause().stop().destroy();
        background.runAll();
        idle();
        chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The late chooser carries the same content URI as the first report.
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportNeedsAnEmailReadingsAndAWritableFolder() throws Exception {
        uid = signUp(newEmail(), "secret1");
        UserInfo ann = addUser("Ann", 1);
        openHistory();

        // A user without an email gets this toast before readings are looked at.
        click(R.id.imgBtn_email);
        assertEquals("Not set email. ", ShadowToast.getTextOfLatestToast());

        ann.Email = "ann@bp.test";
        app.getUserManage().UpdateUser(ann);
        click(R.id.imgBtn_email);
        // With an email but no readings, the report is refused and the button stays usable.
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());
        assertTrue(history.findViewById(R.id.imgBtn_email).isEnabled());

        // a file holds the report folder's name: the PDF can't be written
        addRecord(ann, System.currentTimeMillis(), 120, 80);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain file where the report folder should be makes the PDF write fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bp.midarel.com").createNewFile());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.imgBtn_email);
        background.runAll();
        idle();
        // The failure shows as a toast, and the button is enabled again.
        assertEquals("Report failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(history.findViewById(R.id.imgBtn_email).isEnabled());
    }
}
