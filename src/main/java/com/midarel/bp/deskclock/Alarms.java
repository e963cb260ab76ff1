package com.midarel.bp.deskclock;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.midarel.bp.AppContext;
import com.midarel.bp.Notification;

import java.util.Calendar;

/**
 * The reminders, kept in their own database "alarms.db", and the rule for when one rings next.
 */
public class Alarms {

    static final String COLUMN_ID = "_id";
    static final String COLUMN_HOUR = "hour";
    static final String COLUMN_MINUTES = "minutes";
    static final String COLUMN_DAYS_OF_WEEK = "daysofweek";
    static final String COLUMN_ENABLED = "enabled";
    static final String COLUMN_ALERT = "alert";

    private static final String TABLE_ALARMS = "alarms";

    /**
     * No provider answers this uri: it only names the alarm list, so cursors from
     * getAlarmsCursor requery when a change is announced on it.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.midarel.bp.deskclock/alarm");

    private static AlarmDatabaseHelper sHelper;
    private static Context sHelperContext;

    private static class AlarmDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "alarms.db";
        private static final int DATABASE_VERSION = 1;

        AlarmDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_HOUR + " INTEGER, " +
                    COLUMN_MINUTES + " INTEGER, " +
                    COLUMN_DAYS_OF_WEEK + " INTEGER, " +
                    COLUMN_ENABLED + " INTEGER, " +
                    COLUMN_ALERT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase getDatabase() {
        // One helper per Application instance: a new one (a new process, or a new test run in
        // the same VM) has its own files.
        Context context = AppContext.getInstance();
        if (sHelper == null || sHelperContext != context) {
            sHelper = new AlarmDatabaseHelper(context);
            sHelperContext = context;
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Tells open alarm cursors (e.g. the settings list) to requery.
     */
    private static void notifyChange() {
        AppContext.getInstance().getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /**
     * All alarms ordered by time. The rows come from the app's own database, not from a
     * provider; the resolver only lets the cursor hear of later changes.
     */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        Cursor cursor = getDatabase().query(TABLE_ALARMS, null, null, null, null, null,
                COLUMN_HOUR + ", " + COLUMN_MINUTES);
        cursor.setNotificationUri(contentResolver, CONTENT_URI);
        return cursor;
    }

    /**
     * The alarm with this id, or null if there is none.
     */
    public static Alarm getAlarm(int alarmId) {
        Cursor cursor = getDatabase().query(TABLE_ALARMS, null, COLUMN_ID + " = ?",
                new String[]{String.valueOf(alarmId)}, null, null, null);
        Alarm alarm = null;
        if (cursor.moveToFirst()) {
            alarm = new Alarm(cursor);
        }
        cursor.close();
        return alarm;
    }

    /**
     * Stores a new alarm and returns its id.
     */
    public static int addAlarm(Alarm alarm) {
        int id = (int) getDatabase().insert(TABLE_ALARMS, null, createContentValues(alarm));
        notifyChange();
        return id;
    }

    public static void updateAlarm(Alarm alarm) {
        getDatabase().update(TABLE_ALARMS, createContentValues(alarm), COLUMN_ID + " = ?",
                new String[]{String.valueOf(alarm.id)});
        notifyChange();
    }

    public static void deleteAlarm(int alarmId) {
        getDatabase().delete(TABLE_ALARMS, COLUMN_ID + " = ?",
                new String[]{String.valueOf(alarmId)});
        notifyChange();
    }

    /**
     * Only stores the flag; the caller schedules the reminder. The context is unused: the
     * database is opened with the application.
     */
    public static void enableAlarm(Context context, int id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ENABLED, enabled ? 1 : 0);
        getDatabase().update(TABLE_ALARMS, values, COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)});
        notifyChange();
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HOUR, alarm.hour);
        values.put(COLUMN_MINUTES, alarm.minutes);
        values.put(COLUMN_DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
        values.put(COLUMN_ENABLED, alarm.enabled ? 1 : 0);
        values.put(COLUMN_ALERT, alarm.alert == null ? null : alarm.alert.toString());
        return values;
    }

    /**
     * The broadcast to Notification for one alarm: its id is the request code and the "alarm_id"
     * extra, so each alarm is scheduled and cancelled on its own, and the receiver knows which rang.
     */
    public static PendingIntent getReminderIntent(Context context, int alarmId) {
        Intent intent = new Intent(context, Notification.class).putExtra("alarm_id", alarmId);
        return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The next time, in millis, the alarm rings from now.
     */
    public static long calculateAlarm(Alarm alarm) {
        return calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek, Calendar.getInstance());
    }

    /**
     * The next time after now at hour:minutes, seconds and millis 0: later today, else tomorrow,
     * then moved on to the next set day if days are set.
     */
    public static long calculateAlarm(int hour, int minutes, Alarm.DaysOfWeek daysOfWeek,
                                      Calendar now) {
        Calendar c = (Calendar) now.clone();
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        if (hour < nowHour || (hour == nowHour && minutes <= nowMinute)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c.getTimeInMillis();
    }
}
