package com.midarel.bp.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.midarel.bp.AppTestBase;
import com.midarel.bp.Notification;
import com.midarel.bp.R;
import com.midarel.bp.ui.SetAlarmActivity;
import com.midarel.bp.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * J15: a reminder saved in the editor, listed in settings, switched on, and its notification.
 */
public class ReminderTest extends AppTestBase {

    private static View row(ListView list) {
        idle();
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedReminderIsListedAndEnablingItSchedulesTheNotification() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_add_alarm).performClick();
        Intent add = nextStartedActivity();
        assertEquals(SetAlarmActivity.class.getName(), add.getComponent().getClassName());
        SetAlarmActivity editor = Robolectric.buildActivity(SetAlarmActivity.class, add).setup().get();
        TimePicker time = editor.findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(30);
        for (int day : new int[]{R.id.day_mon, R.id.day_tue, R.id.day_wed, R.id.day_thu, R.id.day_fri}) {
            ((CheckBox) editor.findViewById(day)).setChecked(true);
        }
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        alarms.getNextScheduledAlarm(); // the editor's own schedule
        ListView list = settings.findViewById(R.id.alarms_list);
        assertEquals("07:30", text(row(list), R.id.timeDisplay));
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(row(list), R.id.daysOfWeek));

        row(list).findViewById(R.id.indicator).performClick();
        assertFalse(((CheckBox) row(list).findViewById(R.id.clock_onoff)).isChecked());
        assertNull(alarms.peekNextScheduledAlarm());
        row(list).findViewById(R.id.indicator).performClick();
        assertTrue(((CheckBox) row(list).findViewById(R.id.clock_onoff)).isChecked());

        // the next weekday 07:30 from now
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.before(Calendar.getInstance()) || next.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || next.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            next.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(next.getTimeInMillis(), scheduled.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);
        assertEquals(Notification.class.getName(),
                shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(scheduled);
        idle();
        List<android.app.Notification> posted = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.alarm_notify_title),
                posted.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    private static long at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, Calendar.MAY, day, hour, minute).getTimeInMillis();
    }

    private static long next(int hour, int minute, int days, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        return Alarms.calculateAlarm(hour, minute, new Alarm.DaysOfWeek(days), c);
    }

    @Test
    public void calculateAlarmFindsTheNextRing() {
        int weekdays = 0x1f;
        // Wednesday 15 May 2024
        assertEquals(at(15, 7, 30), next(7, 30, 0, at(15, 6, 0)));
        assertEquals(at(16, 7, 30), next(7, 30, 0, at(15, 8, 0)));
        assertEquals(at(16, 7, 30), next(7, 30, 0, at(15, 7, 30)));
        assertEquals(at(16, 7, 30), next(7, 30, weekdays, at(15, 20, 0)));
        // Friday evening and Saturday morning ring on Monday
        assertEquals(at(20, 7, 30), next(7, 30, weekdays, at(17, 20, 0)));
        assertEquals(at(20, 7, 30), next(7, 30, weekdays, at(18, 6, 0)));
    }
}
