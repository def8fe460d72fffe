/*
 * Follows the daily study reminder through the settings screen, using the SettingsScreen helpers
 * open, tap, key, pref, prefs and idle. The tests then play the system's part by hand: they run
 * the scheduling service's work directly and fire the scheduled alarm's PendingIntent. They read
 * the results from ShadowAlarmManager, the notification manager and the stored preferences. Exact
 * alarms are permitted before each test, and one test turns them off to reach the path where the
 * switch stays off.
 */
package com.quatatra.dafyomi;

import static com.quatatra.dafyomi.fragments.SettingsScreen.idle;
import static com.quatatra.dafyomi.fragments.SettingsScreen.key;
import static com.quatatra.dafyomi.fragments.SettingsScreen.open;
import static com.quatatra.dafyomi.fragments.SettingsScreen.pref;
import static com.quatatra.dafyomi.fragments.SettingsScreen.prefs;
import static com.quatatra.dafyomi.fragments.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.quatatra.dafyomi.fragments.PersonalSettingsActivity;
import com.quatatra.dafyomi.fragments.TimePickerFragmentDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The daily study reminder, from its switch in the settings to the notification and the next day. */
@RunWith(RobolectricTestRunner.class)
public class StudyReminderTest {

    /**
     * 86,400,000 ms. The alarm set after the reminder has fired must be exactly this much later
     * than the first one.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test reads this shadow after the work has run, to see which alarms the app scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    @Before
    public void exactAlarmsPermitted() {
        // Set before every test, because withoutExactAlarms… turns it off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * The system's part: JobScheduler runs the work the app enqueued (JobIntentService keeps the
     * scheduler of the first test's app in a static, so the queue itself is not looked at).
     */
    private void runEnqueuedJob() {
        // Runs the work at once on a freshly created service with a bare intent, instead of going
        // through the JobScheduler queue.
        Robolectric.buildService(ReminderSchedulerService.class).create().get().onHandleWork(new Intent());
    }

    private TimePickerDialog timePicker(PersonalSettingsActivity settings) {
        // Looks up the picker through the DialogFragment added under TimePickerFragmentDialog.TAG.
        // The cast fails with a null fragment, so this only works once the switch tap has shown
        // the picker.
        return (TimePickerDialog) ((android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(TimePickerFragmentDialog.TAG)).getDialog();
    }

    /**
     * Sets the reminder the way a user does: tap the switch, pick the time, confirm with OK, then
     * let the click's work run before the enqueued job. The job has to come after idle, so that it
     * schedules from the time just confirmed.
     */
    private PersonalSettingsActivity setReminderAt(int hour, int minute) {
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_reminder_pref_key));
        TimePickerDialog picker = timePicker(settings);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runEnqueuedJob();
        return settings;
    }

    @Test
    public void reminderIsSetForTheChosenTimeAndShown() {
        PersonalSettingsActivity settings = setReminderAt(7, 30);

        // peekNextScheduledAlarm leaves the alarm in the shadow's list.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The trigger falls within the next 24 hours. For example, at 08:00 a 07:30 reminder is
        // due tomorrow, while at 06:00 it is due today.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + DAY);
        // The alarm's PendingIntent must carry the app's reminder action, which is what the later
        // send() broadcasts.
        assertEquals("com.quatatra.dafyomi.Reminder", shadowOf(alarm.operation).getSavedIntent().getAction());

        SwitchPreference reminder = (SwitchPreference) pref(settings, key(R.string.settings_reminder_pref_key));
        assertTrue(reminder.isChecked());
        // In the test's locale, the summary shows the hour with two digits, so 7:30 appears as
        // 07:30.
        assertEquals("Reminder set for 07:30\nevery day", reminder.getSummaryOn().toString());
        assertTrue(pref(settings, key(R.string.settings_reminder_vibrate_key)).isEnabled());
    }

    @Test
    public void reminderNotifiesAsSetAndComesAgainTheNextDay() throws Exception {
        // Set for this very minute, as when the alarm goes off at its time (the app reads the real clock)
        Calendar now = Calendar.getInstance();
        // Zeroing the seconds and milliseconds makes now equal the trigger the app computes for
        // this hour and minute, so the next-day check can compare exact milliseconds.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        PersonalSettingsActivity settings = setReminderAt(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Vibration is switched on before the alarm fires, so the channel the notification is
        // posted on should vibrate.
        tap(settings, key(R.string.settings_reminder_vibrate_key));

        // The system's part: the alarm sends its broadcast
        alarms.getNextScheduledAlarm().operation.send();
        // Lets the broadcast's receiver run on the main looper and post the notification.
        idle();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // get(0) needs at least one notification to have been posted; an empty list throws here.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.study_reminder_notification_title), shadowOf(shown).getContentTitle());
        NotificationChannel channel = notifications.getNotificationChannel(shown.getChannelId());
        assertTrue(channel.shouldVibrate());
        assertNull(channel.getSound());

        // Running the work again after the notification reschedules for the following day. The new
        // trigger must equal the zeroed now plus 86,400,000 ms.
        runEnqueuedJob();
        assertEquals(now.getTimeInMillis() + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void turningTheReminderOffCancelsIt() {
        PersonalSettingsActivity settings = setReminderAt(21, 15);
        tap(settings, key(R.string.settings_reminder_pref_key));

        // Turning the switch off must remove every alarm, store -1 as the saved alarm time and
        // disable the vibrate and ringtone preferences.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(-1L, prefs().getLong(ReminderSchedulerService.PREF_ALARM_SET_MILLISEC_KEY, 0));
        assertFalse(pref(settings, key(R.string.settings_reminder_vibrate_key)).isEnabled());
        assertFalse(pref(settings, key(R.string.settings_reminder_ringtone_key)).isEnabled());
    }

    @Test
    public void withoutExactAlarmsTheSwitchStaysOffAndTheSystemPageIsOffered() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A saved alarm time is stored first. This shows the switch reads as off without
        // exact-alarm permission even though a reminder was recorded.
        prefs().edit().putLong(ReminderSchedulerService.PREF_ALARM_SET_MILLISEC_KEY, System.currentTimeMillis()).commit();
        PersonalSettingsActivity settings = open();
        SwitchPreference reminder = (SwitchPreference) pref(settings, key(R.string.settings_reminder_pref_key));
        assertFalse(reminder.isChecked());

        // Without the permission, tapping the switch shows an alert instead of the time picker, as
        // the null fragment lookup at the end confirms.
        tap(settings, key(R.string.settings_reminder_pref_key));

        // The default of true makes this fail when the key is missing, so it checks that false was
        // actually stored.
        assertFalse(prefs().getBoolean(key(R.string.settings_reminder_pref_key), true));
        assertFalse(reminder.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The alert's neutral button opens the system page where exact alarms can be allowed.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(settings.getFragmentManager().findFragmentByTag(TimePickerFragmentDialog.TAG));
    }

    @Test
    public void closingTheTimePickerSetsNoReminder() {
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_reminder_pref_key));
        timePicker(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Cancelling the picker must leave false stored, the switch unchecked and no alarm
        // scheduled.
        assertFalse(prefs().getBoolean(key(R.string.settings_reminder_pref_key), true));
        assertFalse(((SwitchPreference) pref(settings, key(R.string.settings_reminder_pref_key))).isChecked());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
