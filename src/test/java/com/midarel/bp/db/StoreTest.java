/*
 * Checks the table rules behind the user, record and device stores, each working on one SQLite
 * connection opened from DBHelper. The helpers add rows through the same managers the app uses,
 * and each test then reads back through them. Record times are text in year-month-day form, turned
 * into stamps by DateUtil.dateToStamp.
 */
package com.midarel.bp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.midarel.bp.model.DeviceInfo;
import com.midarel.bp.model.DeviceManage;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.model.UserManage;
import com.midarel.bp.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite rules of DBHelper's schema as UserManage, RecordManage and DeviceManage use it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * JUnit makes a new instance for each test, so each test opens the database again; both
     * managers share this connection.
     */
    private final SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    private final UserManage users = new UserManage(db);
    private final RecordManage records = new RecordManage(db);

    /**
     * Returns query().get(0): the tests rely on query listing the most recently added user first,
     * which gives back the stored row with its Index.
     */
    private UserInfo addUser(String name, int selected) {
        UserInfo user = new UserInfo();
        user.Name = name;
        user.Selected = selected;
        users.AddUser(user);
        return users.query().get(0);
    }

    /**
     * Records are filed under the user's Index passed in, not under a UserInfo object.
     */
    private void addRecord(int user, String time, int sys) {
        RecordInfo record = new RecordInfo();
        record.DateTime = DateUtil.dateToStamp(time);
        record.Sys = sys;
        record.Dia = 80;
        records.AddRecord(user, record);
    }

    @Test
    public void selectingOneUserClearsTheOthers() {
        UserInfo ann = addUser("Ann", 1);
        UserInfo bob = addUser("Bob", 0);

        bob.Selected = 1;
        users.UpdateUser(bob);

        for (UserInfo user : users.query()) {
            assertEquals(user.Name, user.Index == bob.Index ? 1 : 0, user.Selected);
        }
        assertEquals(ann.Index + 1, bob.Index);
    }

    @Test
    public void deletingAUserDeletesItsRecordsOnly() {
        UserInfo ann = addUser("Ann", 1);
        UserInfo bob = addUser("Bob", 0);
        addRecord(ann.Index, "2026-01-01 08:00:00", 120);
        addRecord(bob.Index, "2026-01-01 09:00:00", 130);

        users.DeleteUser(ann);

        assertEquals(1, users.query().size());
        assertEquals(0, records.query(ann.Index, -1).size());
        assertEquals(1, records.query(bob.Index, -1).size());
    }

    @Test
    public void recordQueriesBoundsTotalsAndLastTime() {
        addRecord(1, "2026-01-01 08:00:00", 110);
        addRecord(1, "2026-01-03 08:00:00", 130);
        addRecord(1, "2026-01-02 08:00:00", 120);
        addRecord(2, "2026-01-05 08:00:00", 140);

        List<RecordInfo> fromSecond = records.query(1, DateUtil.dateToStamp("2026-01-02 08:00:00"));
        assertEquals(2, fromSecond.size());
        assertEquals(130, fromSecond.get(0).Sys);
        assertEquals(3, records.query(1, 0).size());

        // newest inserted first, at most num of them
        assertEquals(120, records.getLatestRecords(1, 10).get(0).Sys);
        assertEquals(2, records.getLatestRecords(1, 2).size());
        // Count and last time come back as text, and as an empty string for a user with no
        // records; the last time is cut to minutes.
        assertEquals("3", records.getTotalCount(1));
        assertEquals("", records.getTotalCount(3));
        assertEquals("2026-01-03 08:00", records.getLastTime(1));
        assertEquals("", records.getLastTime(3));

        // DeleteRecords empties the table for all users.
        records.DeleteRecords();
        assertEquals(0, records.query().size());
    }

    @Test
    public void recordCountAndLastTimeCloseTheirCursors() {
        final List<Cursor> cursors = new ArrayList<>();
        SQLiteDatabase watched = SQLiteDatabase.openDatabase(db.getPath(), (database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);
        RecordManage watchedRecords = new RecordManage(watched);
        addRecord(1, "2026-01-01 08:00:00", 110);

        assertEquals("1", watchedRecords.getTotalCount(1));
        assertEquals("2026-01-01 08:00", watchedRecords.getLastTime(1));
        assertEquals(2, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void devicesTableKeepsOneRow() {
        DeviceManage devices = new DeviceManage(db);
        assertNull(devices.query());

        DeviceInfo device = new DeviceInfo();
        device.Name = "BP2941";
        device.Mac = "00:11:22:33:44:55";
        devices.AddDevice(device);
        device = devices.query();
        device.Mac = "66:77:88:99:AA:BB";
        devices.UpdateDevice(device);

        assertEquals("66:77:88:99:AA:BB", devices.query().Mac);
        devices.DeleteDevice();
        assertNull(devices.query());
    }
}
