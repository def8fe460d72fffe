/*
 * Reads the vibrate and ringtone choices from the default shared preferences, both off when unset,
 * builds one notification with them, then asks the scheduler to set the next alarm. On API 26 and
 * above a channel is created for each combination of the two choices and the notification is
 * posted to it. Below that, the choices go on the builder alone.
 */
package com.quatatra.dafyomi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

/**
 * Fired by the daily study reminder alarm (action "com.quatatra.dafyomi.Reminder", set by
 * {@link ReminderSchedulerService}): shows the reminder notification, vibrating and ringing as the
 * reminder settings say, then has the alarm set again for the next day.
 */
public class StudyReminderBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = StudyReminderBroadcastReceiver.class.getSimpleName();
    /**
     * A fixed id, so a new reminder replaces one that is still shown rather than stacking.
     */
    private static final int REMINDER_NOTIFICATION_ID = 919;
    /**
     * Android vibration pattern: wait 0 ms, vibrate 500 ms, pause 250 ms, vibrate 500 ms. It is
     * used both on the builder and on the channel.
     */
    private static final long[] VIBRATE_PATTERN = {0, 500, 250, 500};

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Study reminder alarm received");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrate = prefs.getBoolean(context.getString(R.string.settings_reminder_vibrate_key), false);
        boolean ring = prefs.getBoolean(context.getString(R.string.settings_reminder_ringtone_key), false);
        showReminderNotification(context, vibrate, ring);

        // No time extra: the scheduler takes the saved time and moves it on by whole days
        ReminderSchedulerService.setAlarm(context, new Intent(context, ReminderSchedulerService.class));
    }

    private void showReminderNotification(Context context, boolean vibrate, boolean ring) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the channel decides on sound and vibration, so each choice has its own channel
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(context, notificationManager, vibrate, ring);
        }

        Intent appLaunchIntent = new Intent(context, SplashScreen.class);
        // The activity is started from a notification, outside any activity, so the intent needs
        // the new-task flag.
        appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags. Request code 0 means
        // every reminder uses the same pending intent.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, appLaunchIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(context.getString(R.string.study_reminder_notification_title))
                .setContentText(context.getString(R.string.study_reminder_notification_text))
                .setContentIntent(activityPendingIntent)
                .setAutoCancel(true);
        // These builder settings take effect below API 26; from 26 the channel's settings apply
        // instead.
        if (vibrate) {
            builder.setVibrate(VIBRATE_PATTERN);
        }
        if (ring) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        notificationManager.notify(REMINDER_NOTIFICATION_ID, builder.build());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    private String createNotificationChannel(Context context, NotificationManager notificationManager, boolean vibrate, boolean ring) {
        // Example: vibrate on and ring off give an id ending in "_vibrate", and both on give
        // "_vibrate_ring". Each combination so gets its own channel, because the system keeps a
        // channel's sound and vibration once the channel exists.
        String channelId = "Daf_Yomi_Study_Reminder_Channel_ID" + (vibrate ? "_vibrate" : "") + (ring ? "_ring" : "");
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.study_reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(vibrate);
        if (vibrate) {
            channel.setVibrationPattern(VIBRATE_PATTERN);
        }
        if (!ring) {
            // A channel rings with the default sound unless told otherwise, so silence is set here
            // when ringing is off.
            channel.setSound(null, null);
        }
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }
}
