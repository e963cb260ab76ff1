package com.midarel.bp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.midarel.bp.deskclock.Alarm;
import com.midarel.bp.deskclock.Alarms;
import com.midarel.bp.ui.LaunchActivity;

import java.util.Calendar;

/**
 * Receives the reminder set with AlarmManager and posts a notification asking to measure, with
 * the reminder's ringtone. Tapping it opens the app.
 */
public class Notification extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every reminder repeats daily: it posts only while it exists and is on, and on one of its
        // days (any day when none is set).
        Alarm alarm = Alarms.getAlarm(intent.getIntExtra("alarm_id", -1));
        if (alarm == null || !alarm.enabled || alarm.daysOfWeek.getNextAlarm(Calendar.getInstance()) > 0) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel's sound is fixed once it is made, so each ringtone has its own channel.
        String channelId = CHANNEL_ID + alarm.alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.alarm_notify_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(alarm.alert, android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        Intent launch = new Intent(context, LaunchActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.dr_trust)
                .setContentTitle(context.getString(R.string.alarm_notify_title))
                .setContentText(context.getString(R.string.alarm_notify_text))
                .setSound(alarm.alert)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
