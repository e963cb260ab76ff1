/*
 * Works reminders through the settings list and the alarm editor, then checks the alarms scheduled
 * with the alarm manager and the notifications they post. The first test keeps two reminders on
 * different days, switches one off and on, fires both and deletes one. Each alarm is matched to
 * its reminder by the alarm_id extra on its pending intent. The last test calls
 * Alarms.calculateAlarm directly with fixed local times.
 */
package com.midarel.bp.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Reminders saved in the editor, listed in settings, switched off and on, deleted, and their
 * notifications.
 */
public class ReminderTest extends AppTestBase {

    /**
     * Indexed by the day numbers that saveReminder takes, Monday 0 to Sunday 6.
     */
    private static final int[] DAY_BOXES = {R.id.day_mon, R.id.day_tue, R.id.day_wed, R.id.day_thu,
            R.id.day_fri, R.id.day_sat, R.id.day_sun};

    /**
     * Set at the start of the test that uses it; scheduled and the off and on checks read from it.
     */
    private ShadowAlarmManager alarms;

    /**
     * Idles and populates the list so rows show the changes made by the last click; position is
     * the child index among the laid out rows.
     */
    private static View row(ListView list, int position) {
        idle();
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Adds a reminder through settings and the editor, with this ringtone; days: Monday 0 .. Sunday 6. */
    private void saveReminder(SettingActivity settings, int hour, int minute, Uri ringtone, int... days) {
        // The add button starts the editor; its intent is then used to build the editor, the way
        // the system would open it.
        settings.findViewById(R.id.layout_add_alarm).performClick();
        Intent add = nextStartedActivity();
        assertEquals(SetAlarmActivity.class.getName(), add.getComponent().getClassName());
        SetAlarmActivity editor = Robolectric.buildActivity(SetAlarmActivity.class, add).setup().get();
        TimePicker time = editor.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        for (int day : days) {
            ((CheckBox) editor.findViewById(DAY_BOXES[day])).setChecked(true);
        }
        // Answers the ringtone picker with the given Uri; null stands for no sound, which the
        // weekend check later finds on its channel.
        editor.findViewById(R.id.layout_ringtone).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
    }

    /** The scheduled reminder of this alarm, or null. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(int alarmId) {
        // Every scheduled alarm must target the Notification receiver; the reminder is matched by
        // its alarm_id extra.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(Notification.class.getName(), intent.getComponent().getClassName());
            if (intent.getIntExtra("alarm_id", -1) == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sends the pending intent as the alarm manager would and returns every notification posted so
     * far, so an empty result only proves something before the first post.
     */
    private List<android.app.Notification> fire(ShadowAlarmManager.ScheduledAlarm reminder) throws Exception {
        reminder.operation.send();
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The sound is read from the notification's channel rather than from the notification.
     */
    private Uri soundOf(android.app.Notification posted) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getNotificationChannel(posted.getChannelId()).getSound();
    }

    @Test
    public void eachReminderIsScheduledOnItsOwnAndPostsOnItsDaysWithItsSound() throws Exception {
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        saveReminder(settings, 7, 30, chime, 0, 1, 2, 3, 4);
        saveReminder(settings, 21, 15, null, 5, 6);
        ListView list = settings.findViewById(R.id.alarms_list);
        assertEquals("07:30", text(row(list, 0), R.id.timeDisplay));
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(row(list, 0), R.id.daysOfWeek));
        // Reminder ids come from the rows' tv_id text and are used to match the scheduled alarms.
        int weekdaysId = Integer.parseInt(text(row(list, 0), R.id.tv_id));
        int weekendId = Integer.parseInt(text(row(list, 1), R.id.tv_id));
        // Two reminders give two alarms, one each.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNotNull(scheduled(weekendId));

        // off cancels only its own reminder, and a reminder that is off does not post
        ShadowAlarmManager.ScheduledAlarm before = scheduled(weekdaysId);
        row(list, 0).findViewById(R.id.indicator).performClick();
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.clock_onoff)).isChecked());
        assertNull(scheduled(weekdaysId));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm captured before switching off still posts nothing when fired.
        assertTrue(fire(before).isEmpty());
        row(list, 0).findViewById(R.id.indicator).performClick();
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.clock_onoff)).isChecked());

        // the next weekday 07:30 from now, then daily
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Starts at 07:30 today and moves a day while that time has passed or falls on a weekend:
        // from a Friday at 09:00 it moves through Saturday and Sunday to Monday 07:30.
        while (next.before(Calendar.getInstance()) || next.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || next.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            next.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager.ScheduledAlarm weekdays = scheduled(weekdaysId);
        assertEquals(AlarmManager.RTC_WAKEUP, weekdays.type);
        assertEquals(next.getTimeInMillis(), weekdays.triggerAtTime);
        // The alarm repeats every day; the days are checked when it fires, as the next step shows.
        assertEquals(AlarmManager.INTERVAL_DAY, weekdays.interval);

        // each repeats daily and posts only on its own days: today is one of the two
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekend = today == Calendar.SATURDAY || today == Calendar.SUNDAY;
        // Fires the reminder that is not for today first, while nothing has posted yet, so the
        // empty list shows it was skipped.
        assertTrue(fire(weekend ? weekdays : scheduled(weekendId)).isEmpty());
        if (weekend) {
            List<android.app.Notification> posted = fire(scheduled(weekendId));
            assertEquals(1, posted.size());
            // The weekend reminder was saved with no ringtone, so its channel has no sound.
            assertNull(soundOf(posted.get(0)));
        } else {
            List<android.app.Notification> posted = fire(weekdays);
            assertEquals(1, posted.size());
            assertEquals(app.getString(R.string.alarm_notify_title),
                    posted.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
            // The weekday reminder's channel carries the ringtone picked in the editor.
            assertEquals(chime, soundOf(posted.get(0)));
        }

        // deleting in the editor ends its reminder
        Intent open = new Intent(app, SetAlarmActivity.class).putExtra("alarm_id", weekendId);
        Robolectric.buildActivity(SetAlarmActivity.class, open).setup().get().findViewById(R.id.btn_delete).performClick();
        assertNull(scheduled(weekendId));
        assertNotNull(scheduled(weekdaysId));
    }

    /**
     * A local time on the given day of a fixed month, at whole minutes.
     */
    private static long at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, Calendar.MAY, day, hour, minute).getTimeInMillis();
    }

    /**
     * The days value is the repeat mask handed to Alarm.DaysOfWeek; 0 means no repeat days.
     */
    private static long next(int hour, int minute, int days, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        return Alarms.calculateAlarm(hour, minute, new Alarm.DaysOfWeek(days), c);
    }

    @Test
    public void calculateAlarmFindsTheNextRing() {
        // With no repeat days the alarm rings today if the time is still ahead, else tomorrow, and
        // a time equal to now counts as passed. With the weekdays mask an evening on day 15 moves
        // to the next morning.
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
