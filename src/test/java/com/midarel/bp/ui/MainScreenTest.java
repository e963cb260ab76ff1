/*
 * Runs MainFragmentActivity against the Bp2941 returned by Host.install; tests set its clock,
 * battery level and next raw reply, and read back the frames written to it. Before each test,
 * phone installs that device and signs up an account. launchMain builds the main screen and then
 * idles two seconds of simulated time before callers look at the screen or the frames. The tests
 * cover the user label, the update dialog driven by remote config, the database backup and the
 * permission card's re-request rule. They also cover the handshake's frame order, the device list,
 * the replies to a refused handshake and to a bad checksum, and the silence after the screen is
 * destroyed.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.host.Bp2941;
import com.midarel.bp.host.Host;
import com.midarel.bp.model.CMD;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The main screen, the device connection and the handshake's error paths. */
public class MainScreenTest extends AppTestBase {

    /**
     * Set by phone before each test and read after the main screen has talked to it.
     */
    private Bp2941 device;

    @Before
    public void phone() {
        device = Host.install(app);
        signUp(newEmail(), "secret1");
    }

    static MainFragmentActivity launchMain() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idleFor(2000);
        return main;
    }

    /**
     * Arrays.toString strings make list equality compare frame contents, which byte arrays
     * compared directly would not.
     */
    private static List<String> frames(byte[]... frames) {
        List<String> shown = new ArrayList<>();
        for (byte[] frame : frames) {
            shown.add(Arrays.toString(frame));
        }
        return shown;
    }

    private List<String> written() {
        // Every frame written to the device so far, in order.
        return frames(device.getWrittenFrames().toArray(new byte[0][]));
    }

    private static View mainView(MainFragmentActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main).getView().findViewById(id);
    }

    @Test
    public void mainScreenShowsUserUpdateDialogAndBacksUpTheDatabase() {
        addUser("Ann", 1);
        MainFragmentActivity main = launchMain();
        assertEquals("Ann", ((TextView) mainView(main, R.id.tv_user)).getText().toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Once the popup flag is served, a second launch shows the update dialog that the first
        // launch did not.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("update_popup_visible", "1"));
        launchMain();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("There's a new update!", ((TextView) update.findViewById(R.id.txtTitle)).getText().toString());

        main.findViewById(R.id.SqliteBackup).performClick();
        // the copy stays in the app's own files, not in shared storage
        assertFalse(new File(Environment.getExternalStorageDirectory(), "database_backup.db").exists());
        File backup = new File(app.getFilesDir(), "database_backup.db");
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Reading a row back shows the copy is a working database holding the user added above.
        try (Cursor users = copy.rawQuery("SELECT Name FROM Users", null)) {
            assertTrue(users.moveToFirst());
            assertEquals("Ann", users.getString(0));
        } finally {
            copy.close();
        }
    }

    @Test
    public void permissionCardAsksAndADenialIsAskedAgainOnlyOnce() {
        ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = screen.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPermission).getVisibility());
        ViewGroup cards = main.findViewById(R.id.viewPagerPermission);
        cards.getChildAt(0).findViewById(R.id.btnGivePermission).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The card asks with request code 1, which the denials below reuse.
        assertEquals(1, asked.requestCode);

        // each denial is followed by a resume when the system dialog closes
        for (String permission : asked.requestedPermissions) {
            // With rationale on, a denied permission still counts as one that can be asked for
            // again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, denied);
        // The pause and resume stand for the system dialog closing; the screen asks again on
        // resume.
        screen.pause().resume();
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        assertNotSame(asked, again);
        main.onRequestPermissionsResult(1, again.requestedPermissions, denied);
        screen.pause().resume();
        // After the second denial, the resume asks nothing new, yet the card stays visible.
        assertSame(again, shadowOf(main).getLastRequestedPermission());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPermission).getVisibility());
    }

    @Test
    public void autoConnectScansHandshakesAndSetsTheDeviceClock() {
        Calendar old = Calendar.getInstance();
        old.add(Calendar.HOUR, -5);
        // The device clock starts five hours behind, so the handshake has to set it.
        device.setClock(old);
        MainFragmentActivity main = launchMain();

        assertEquals(Host.DEVICE_MAC, app.getConnectedDevice().getDevice().getAddress());
        assertTrue(main.findViewById(R.id.imgBtn_start).isEnabled());
        List<String> written = written();
        // Handshake order: connect, acknowledge, then the power and time queries.
        assertEquals(frames(CMD.CS_CONN, CMD.CS_ACK, CMD.CG_POWER, CMD.CG_TIME), written.subList(0, 4));
        assertEquals(5, written.size());
        // CS_TIME (0x00, length 7, 0x04, the phone's time) sets the device clock
        assertTrue(written.get(4).startsWith("[0, 7, 4, "));
        // The device clock ends within one minute of the phone's.
        assertEquals(0, device.getClock().getTimeInMillis() - System.currentTimeMillis(), 60000);

        mainView(main, R.id.imgBtn_bt).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BTDeviceManageActivity.class.getName(), started.intent.getComponent().getClassName());
        // The Bluetooth button opens the device list for a result under the main screen's request
        // code.
        assertEquals(MainFragmentActivity.REQUEST_CODE_BT_ACTIVITY, started.requestCode);
    }

    @Test
    public void deviceListConnectsAndStoresTheTappedMonitor() {
        BTDeviceManageActivity list = Robolectric.buildActivity(BTDeviceManageActivity.class).setup().get();
        idleFor(500);
        ListView devices = list.findViewById(R.id.listView_devices);
        // The host offers exactly one monitor, named BP2941.
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("BP2941", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());

        devices.performItemClick(row, 0, 0);
        idleFor(1000);
        assertEquals(Host.DEVICE_MAC, app.getConnectedDevice().getDevice().getAddress());
        // Tapping also stores the monitor's address and name, and the list closes with RESULT_OK.
        assertEquals(Host.DEVICE_MAC, app.getDeviceManage().query().Mac);
        assertEquals("BP2941", app.getDeviceManage().query().Name);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void wrongConnReplyResendsConnAndBadChecksumGetsNak() {
        // The device answers the first CS_CONN with CR_NAK instead of an acknowledgement.
        device.setNextRawFrame(CMD.CR_NAK);
        ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        idleFor(2000);
        MainFragmentActivity main = screen.get();
        // The phone sends CS_CONN a second time before its CS_ACK.
        assertEquals(frames(CMD.CS_CONN, CMD.CS_CONN, CMD.CS_ACK), written().subList(0, 3));
        assertNotNull(app.getConnectedDevice());

        // the power query repeats every minute; its reply arrives corrupted once
        device.setBatteryLevel(30);
        // Length 1 and payload 30, but the checksum is 0x00 where 0x05 + 0x01 + 30 = 36 is due, so
        // the phone answers CS_NAK.
        device.setNextRawFrame(new byte[]{0x05, 0x01, 30, 0x00});
        int before = device.getWrittenFrames().size();
        // One minute of simulated time brings the next power query.
        idleFor(60000);
        assertEquals(frames(CMD.CG_POWER, CMD.CS_NAK), written().subList(before, before + 2));
        // A level of 30 still reaches the screen as the half battery image.
        assertEquals(R.drawable.battery_half, shadowOf(mainView(main, R.id.imgBtn_power).getBackground()).getCreatedFromResId());

        // a closed main screen sends nothing more, though the device stays connected
        screen.pause().stop().destroy();
        int sent = device.getWrittenFrames().size();
        // Three more minutes, enough for three power queries, and still no frame is written.
        idleFor(180000);
        assertEquals(sent, device.getWrittenFrames().size());
    }
}
