package com.quatatra.dafyomi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.concurrent.TimeUnit;

public class ReminderSchedulerService extends JobIntentService {

    /**
     * Preference key for the last requested alarm time; -1 means no alarm is set.
     */
    public static final String PREF_ALARM_SET_MILLISEC_KEY = "ReminderSchedulerService.pasm_key";
    public static final String EXTRA_ALARM_SET_MILLISEC_VAL = "com.quatatra.dafyomi.ReminderSchedulerService.easmv";
    private static final String TAG = ReminderSchedulerService.class.getSimpleName();
    private static final int JOB_ID = 1010;

    /**
     * Enqueues work that schedules the study reminder alarm.
     *
     * @param context     the caller/context of the program
     * @param intentToSet intent that may carry the alarm time in milliseconds
     *                    ({@link #EXTRA_ALARM_SET_MILLISEC_VAL})
     */
    public static void setAlarm(Context context, Intent intentToSet) {
        //save the to be set milliseconds value so it can be used later by the job
        long timerAlarmMillisec = intentToSet.getLongExtra(EXTRA_ALARM_SET_MILLISEC_VAL, -1);
        // Only a positive time is stored, so an intent without the extra keeps the time saved
        // earlier and the job reschedules it.
        if (timerAlarmMillisec > 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(PREF_ALARM_SET_MILLISEC_KEY, timerAlarmMillisec)
                    .apply();
        }

        enqueueWork(context, ReminderSchedulerService.class, JOB_ID, intentToSet);
    }

    public static void cancelAlarm(Context context) {
        Log.d(TAG, "Asked to cancel alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, StudyReminderBroadcastReceiver.class);
        //must match the intent used when the alarm was set
        alarmIntent.setAction("com.quatatra.dafyomi.Reminder");
        // The request code 919, the receiver class and the action must be the same as in
        // onHandleWork, or the cancel does not match the pending alarm.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 919/*on demand*/,
                alarmIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        //also remove last alarm duration set
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_ALARM_SET_MILLISEC_KEY, -1L)
                .apply();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        /*use the saved alarm time, falling back to the one supplied by the intent */
        long timerAlarmSetMillisec = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_ALARM_SET_MILLISEC_KEY, -1L);
        // The saved preference wins over the intent extra; the extra is used only when nothing has
        // been saved.
        if (timerAlarmSetMillisec < 0) {
            timerAlarmSetMillisec = intent.getLongExtra(EXTRA_ALARM_SET_MILLISEC_VAL, -1);
        }

        //now advance by days to now if needed
        if (timerAlarmSetMillisec > 0) {
            // Moves a past time forward in whole days so the reminder keeps its time of day.
            // Example: a time 2.5 days in the past becomes 0.5 days ahead after three steps.
            while (timerAlarmSetMillisec <= System.currentTimeMillis()) {
                Log.d(TAG, "Current time passed so schedule next period");
                timerAlarmSetMillisec += TimeUnit.DAYS.toMillis(1);
            }

            Log.d(TAG, "Setting next alarm to: " + timerAlarmSetMillisec);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(this, StudyReminderBroadcastReceiver.class);
            alarmIntent.setAction("com.quatatra.dafyomi.Reminder");
            PendingIntent alarmPending = PendingIntent.getBroadcast(this, 919/*on demand*/,
                    alarmIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Only one reminder should be pending, so any earlier alarm with the same pending
            // intent is removed first.
            alarmManager.cancel(alarmPending); //just to be on the safe side before adding the alarm

            //use most accurate method to have it trigger alert
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setExactAndAllowWhileIdle lets the alarm fire in Doze mode, which setExact
                // cannot do on API 23 and above.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerAlarmSetMillisec, alarmPending);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timerAlarmSetMillisec, alarmPending);
            }

        } else {
            Log.e(TAG, "No millisec value supplied for alarm");
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.d(TAG, "Job stopped before done, ask to resume");
        // Returning true asks JobIntentService to run this work again after it was stopped.
        return true;
    }
}
