package com.midarel.bp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between local date texts and millisecond time stamps.
 */
public class DateUtil {

    /**
     * "yyyy-MM-dd HH:mm:ss" in local time to milliseconds; 0 when the text doesn't parse.
     */
    public static long dateToStamp(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String stampToDate(long stamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(stamp));
    }

    /**
     * Day of the week of a "yyyy-MM-dd" date, the week starting on Monday: 1 = Monday .. 7 =
     * Sunday; 0 when the text doesn't parse.
     */
    public static int dayForWeek(String date) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            int day = c.get(Calendar.DAY_OF_WEEK) - 1;
            return day == 0 ? 7 : day;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The stored birthday text, "yyyy-MM-dd", e.g. (1950, 1, 1) -> "1950-01-01".
     */
    public static String getBirthday(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }
}
