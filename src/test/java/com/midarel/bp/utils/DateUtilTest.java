/*
 * Checks DateUtil: text to stamp and back in two patterns, zero for unparseable text, weekday
 * numbers running from Monday as 1 to Sunday as 7, and zero-padded birthdays.
 */
package com.midarel.bp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void stampsAndTextsRoundTrip() {
        long stamp = DateUtil.dateToStamp("2026-03-05 14:30:15");
        assertEquals("2026-03-05 14:30:15", DateUtil.stampToDate(stamp, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("03-05 14:30", DateUtil.stampToDate(stamp, "MM-dd HH:mm"));
        // Unparseable text yields 0 rather than an exception.
        assertEquals(0, DateUtil.dateToStamp("not a date"));
    }

    @Test
    public void weekStartsOnMonday() {
        assertEquals(1, DateUtil.dayForWeek("2026-12-14"));
        assertEquals(4, DateUtil.dayForWeek("2026-12-17"));
        assertEquals(7, DateUtil.dayForWeek("2026-12-20"));
    }

    @Test
    public void birthdayIsZeroPadded() {
        assertEquals("1950-01-01", DateUtil.getBirthday(1950, 1, 1));
        assertEquals("2001-12-31", DateUtil.getBirthday(2001, 12, 31));
    }
}
