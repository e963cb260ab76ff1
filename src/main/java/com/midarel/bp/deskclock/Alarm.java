package com.midarel.bp.deskclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.midarel.bp.R;

import java.util.Calendar;

/**
 * One reminder, as stored in a row of the alarms table (see Alarms).
 */
public final class Alarm {

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /**
     * The chosen ringtone, or null for silent.
     */
    public Uri alert;

    /**
     * Reads the row the cursor is on. The cursor must come from Alarms, which selects every
     * column of the table.
     */
    public Alarm(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow(Alarms.COLUMN_ID));
        enabled = c.getInt(c.getColumnIndexOrThrow(Alarms.COLUMN_ENABLED)) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow(Alarms.COLUMN_HOUR));
        minutes = c.getInt(c.getColumnIndexOrThrow(Alarms.COLUMN_MINUTES));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(Alarms.COLUMN_DAYS_OF_WEEK)));
        String alertString = c.getString(c.getColumnIndexOrThrow(Alarms.COLUMN_ALERT));
        if (alertString != null) {
            alert = Uri.parse(alertString);
        }
    }

    /**
     * A new alarm, not yet stored: id -1, the current time, no repeat days.
     */
    public Alarm() {
        id = -1;
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        daysOfWeek = new DaysOfWeek(0);
    }

    /**
     * The repeat days as a bit set: Monday is bit 0, Tuesday bit 1 ... Sunday bit 6.
     */
    public static final class DaysOfWeek {

        private static final int[] DAY_NAMES = new int[]{
                R.string.day_mon, R.string.day_tue, R.string.day_wed, R.string.day_thu,
                R.string.day_fri, R.string.day_sat, R.string.day_sun};

        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * "" when no day is set (or "Never" if showNever), "Every day" when all seven are set,
         * else the short day names joined with ", ".
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.day_never) : "";
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.day_everyday);
            }
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(", ");
                    }
                    ret.append(context.getString(DAY_NAMES[i]));
                }
            }
            return ret.toString();
        }

        /**
         * day: 0 for Monday .. 6 for Sunday.
         */
        public boolean isSet(int day) {
            return (mDays & (1 << day)) > 0;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        /**
         * The bit set as stored in the table.
         */
        public int getCoded() {
            return mDays;
        }

        /**
         * Days from the day of c to the next set day: 0 if the day of c is set, -1 if no day is.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar counts Sunday as 1 and Monday as 2; here Monday is 0.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            for (; dayCount < 7; dayCount++) {
                if (isSet((today + dayCount) % 7)) {
                    break;
                }
            }
            return dayCount;
        }
    }
}
