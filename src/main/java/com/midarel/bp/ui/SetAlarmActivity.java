/*
 * onCreate loads the alarm into the time picker, the seven day boxes and the ringtone line. Saving
 * copies the widgets back into that same Alarm object, then stores and schedules it. The ringtone
 * goes out to the system picker and comes back through onActivityResult into mAlarmPref, which
 * saveAlarm reads. Delete cancels the scheduled broadcast first and then removes the stored alarm.
 * popAlarmSetToast is static and takes plain values, so it needs no instance of this screen.
 */
package com.midarel.bp.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.midarel.bp.R;
import com.midarel.bp.deskclock.Alarm;
import com.midarel.bp.deskclock.AlarmPreference;
import com.midarel.bp.deskclock.Alarms;
import com.midarel.bp.deskclock.ToastMaster;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Calendar;

/**
 * Edits one reminder: a new one, or the one whose id is in the "alarm_id" extra. Saving stores it
 * enabled and schedules the reminder broadcast as the settings list does.
 */
public class SetAlarmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult checks this code to pick out the ringtone picker's answer.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;

    @ViewInject(R.id.timePicker)
    private TimePicker timePicker;
    @ViewInject(R.id.day_mon)
    private CheckBox day_mon;
    @ViewInject(R.id.day_tue)
    private CheckBox day_tue;
    @ViewInject(R.id.day_wed)
    private CheckBox day_wed;
    @ViewInject(R.id.day_thu)
    private CheckBox day_thu;
    @ViewInject(R.id.day_fri)
    private CheckBox day_fri;
    @ViewInject(R.id.day_sat)
    private CheckBox day_sat;
    @ViewInject(R.id.day_sun)
    private CheckBox day_sun;
    @ViewInject(R.id.tv_ringtone)
    private TextView tv_ringtone;
    @ViewInject(R.id.btn_delete)
    private Button btn_delete;

    /**
     * Monday first, in the order of Alarm.DaysOfWeek.
     */
    private CheckBox[] mDayBoxes;
    /**
     * Only holds the ringtone and its title: it is never shown as a preference.
     */
    private AlarmPreference mAlarmPref;
    /**
     * The alarm being edited: onCreate sets it once, and saveAlarm writes the widget values into
     * it.
     */
    private Alarm mAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);
        ViewUtils.inject(this);
        mDayBoxes = new CheckBox[]{day_mon, day_tue, day_wed, day_thu, day_fri, day_sat, day_sun};
        mAlarmPref = new AlarmPreference(this, null);

        // Without the extra, the default -1 comes back and the new-alarm branch is taken.
        int id = getIntent().getIntExtra("alarm_id", -1);
        if (id == -1) {
            mAlarm = new Alarm();
            mAlarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // A new alarm has nothing stored to delete, so the hidden button means the delete case
            // only runs for an alarm loaded by id.
            btn_delete.setVisibility(View.GONE);
        } else {
            mAlarm = Alarms.getAlarm(id);
        }

        // The picker shows 24-hour time; the hour read back is in 0..23 either way.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mAlarm.hour);
        timePicker.setCurrentMinute(mAlarm.minutes);
        // Box i and bit i of daysOfWeek stand for the same day, so saveAlarm writes the boxes back
        // with the same loop.
        for (int i = 0; i < 7; i++) {
            mDayBoxes[i].setChecked(mAlarm.daysOfWeek.isSet(i));
        }
        // From here on mAlarmPref holds the chosen ringtone. The picker result replaces it,
        // saveAlarm copies it back, and its summary gives the title shown.
        mAlarmPref.setAlert(mAlarm.alert);
        tv_ringtone.setText(mAlarmPref.getSummary());
    }

    @Override
    @OnClick({R.id.img_back, R.id.layout_ringtone, R.id.btn_save, R.id.btn_delete})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_ringtone:
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // The current choice is passed in so the picker opens with it selected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlarmPref.getAlert());
                startActivityForResult(intent, REQUEST_CODE_RINGTONE);
                break;
            case R.id.btn_save:
                saveAlarm();
                finish();
                break;
            // Cancelling uses the same getReminderIntent call that saveAlarm schedules with, so
            // AlarmManager finds the matching PendingIntent for this id.
            case R.id.btn_delete:
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
                        Alarms.getReminderIntent(getApplicationContext(), mAlarm.id));
                Alarms.deleteAlarm(mAlarm.id);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives a different result code, so the previous ringtone stays.
        if (requestCode == REQUEST_CODE_RINGTONE && resultCode == RESULT_OK) {
            // The silent entry comes back as a null uri.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            mAlarmPref.setAlert(uri);
            tv_ringtone.setText(mAlarmPref.getSummary());
        }
    }

    private void saveAlarm() {
        // The widget values go into mAlarm before it is stored, so the stored alarm and the
        // schedule below use the same time and days.
        mAlarm.hour = timePicker.getCurrentHour();
        mAlarm.minutes = timePicker.getCurrentMinute();
        for (int i = 0; i < 7; i++) {
            mAlarm.daysOfWeek.set(i, mDayBoxes[i].isChecked());
        }
        mAlarm.alert = mAlarmPref.getAlert();
        // Saving always turns the alarm on, even one that was off before.
        mAlarm.enabled = true;
        // An id of -1 selects adding. For a new alarm, the id that addAlarm returns replaces it,
        // and getReminderIntent below needs that id.
        if (mAlarm.id == -1) {
            mAlarm.id = Alarms.addAlarm(mAlarm);
        } else {
            Alarms.updateAlarm(mAlarm);
        }

        // The same schedule as enabling a row in SettingActivity: this alarm's own PendingIntent,
        // repeating daily from the next time it rings.
        long t = Alarms.calculateAlarm(mAlarm);
        PendingIntent pi = Alarms.getReminderIntent(getApplicationContext(), mAlarm.id);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY, pi);

        // The toast is built from the values just saved, not from the widgets.
        popAlarmSetToast(this, mAlarm.hour, mAlarm.minutes, mAlarm.daysOfWeek);
    }

    /**
     * Shows how long until the alarm next rings, e.g. "Reminder set for 1 day(s) 2 hour(s)
     * 5 minute(s) from now". Parts that are 0 are left out.
     */
    public static void popAlarmSetToast(Context context, int hour, int minutes,
                                        Alarm.DaysOfWeek daysOfWeek) {
        // calculateAlarm gives the wall-clock milliseconds of the next ring counted from now.
        // formatToast then turns the gap until then into text.
        long timeInMillis = Alarms.calculateAlarm(hour, minutes, daysOfWeek,
                Calendar.getInstance());
        Toast toast = Toast.makeText(context, formatToast(context, timeInMillis),
                Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    private static String formatToast(Context context, long timeInMillis) {
        long delta = timeInMillis - System.currentTimeMillis();
        // Example: a gap of 93,930,000 ms gives hours 26 and minutes 1565 % 60 = 5. The lines
        // below make that days 1 and hours 2, and integer division drops the 30 leftover seconds.
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        StringBuilder text = new StringBuilder(context.getString(R.string.alarm_toast_prefix));
        // A gap under one minute would leave every part out, so a fixed text is used instead and
        // the from-now ending is not added.
        if (days == 0 && hours == 0 && minutes == 0) {
            return text.append(context.getString(R.string.alarm_toast_less_minute)).toString();
        }
        // Each part that is added ends with a space, so the ending text needs no space before it.
        if (days > 0) {
            text.append(context.getString(R.string.alarm_toast_day, days)).append(' ');
        }
        if (hours > 0) {
            text.append(context.getString(R.string.alarm_toast_hour, hours)).append(' ');
        }
        if (minutes > 0) {
            text.append(context.getString(R.string.alarm_toast_minute, minutes)).append(' ');
        }
        text.append(context.getString(R.string.alarm_toast_from_now));
        return text.toString();
    }
}
