/*
 * Runs the settings screen: it adds a SettingsFragment and, while resumed, listens to the default
 * shared preferences so that each changed key either resets kept data, refreshes a part of the
 * fragment, or opens a dialog to collect more input. Dialog results come back through the listener
 * callbacks, which write the chosen values to preferences and then look the fragment up by its
 * "SettingsFragment" tag to redraw it or turn a switch back off. The daily reminder is turned on
 * by picking a time, which is saved and handed to ReminderSchedulerService; turning it off stores
 * -1 and cancels the alarm. Writes made here to a watched key, such as setting the reminder switch
 * back to false, come back into the change listener and take that key's off branch.
 */
package com.quatatra.dafyomi.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.batch.android.Batch;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.ReminderSchedulerService;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.LastKeptFactory;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.dialogs.MultiSelectDialog;
import com.quatatra.dafyomi.utils.LogUtils;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Acts as the listener for its own preference changes, the time picker, single-choice list dialogs
 * and the multi-select dialog, so every dialog result lands in one of this class's callbacks.
 */
public class PersonalSettingsActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, TimePickerFragmentDialog.Callback, TextItemsListDialog.Listener,
        MultiSelectDialog.Listener<String> {
    public static final String TAG = PersonalSettingsActivity.class.getSimpleName();

    /**
     * Titles offered in the home page dialog, filled in onCreate; the index that dialog returns is
     * used directly as a position in this list.
     */
    private ArrayList<String> homePageOptions;

    /**
     * Tags that tell the shared callbacks which dialog answered: the home page and lesson type
     * tags reach onItemChosen and onCancel, the language and Magid tags reach onValuesSelected.
     */
    private static final String HOME_PAGE_PREFERRED_DIALOG_TAG = "PersonalSettingsActivity.HOME_PAGE_PREFERRED_DIALOG_TAG";
    private static final String LANG_FILTER_SELECT_DIALOG_TAG = "PersonalSettingsActivity.LANG_FILTER_SELECT_DIALOG_TAG";
    private static final String MAGID_SHIUR_FILTER_SELECT_DIALOG_TAG = "PersonalSettingsActivity.MAGID_SHIUR_FILTER_SELECT_DIALOG_TAG";
    private static final String LESSON_TYPE_FILTER_SELECT_DIALOG_TAG = "PersonalSettingsActivity.LESSON_TYPE_FILTER_SELECT_DIALOG_TAG";

    /**
     * Counts taps on the version text; it starts at 0 in onCreate and goes back to 0 each time the
     * log is shared.
     */
    private int versionTextTapCounter;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.personal_settings;
    }

    @Override
    protected int getPageTitle() {
        return R.string.settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the defaults from the preferences XML are applied only if they
        // have not been applied before, so values the user already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Applied once here because the change listener is not registered until onResume, so the
        // window must match the stored value from the start.
        updateScreenSettingsByPref(PreferenceManager.getDefaultSharedPreferences(this));

        // for home page option dialog
        homePageOptions = new ArrayList<>();
        // For example, with 6 menu items i runs from 1 to 4, giving 4 options, and dialog index 0
        // stands for HOME_SLIDE_MENU_ITEMS[1].
        for (int i = 1 ; i < FragType.HOME_SLIDE_MENU_ITEMS.length - 1 ; i++) { // skip the first and the last menu items
            FragType fragType = FragType.HOME_SLIDE_MENU_ITEMS[i];
            homePageOptions.add(getString(fragType.title));
        }

        TextView versionTV = findViewById(R.id.personal_settings_app_version);
        versionTextTapCounter = 0;
        try {
            // getPackageInfo throws if the package can't be found; the catch below then hides the
            // version text, and no tap listener is set.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTV.setText(R.string.app_version);
            versionTV.append(": ");
            versionTV.append(versionName);

            // share log file when user keeps tapping on the version text
            versionTV.setOnClickListener(view -> {
                // Taps 1 to 3 raise the counter to 1, 2 and 3; the fourth tap finds 3, shares the
                // log and starts counting again.
                if (versionTextTapCounter >= 3) {
                    versionTextTapCounter = 0;
                    LogUtils.shareLogCatByRelevantPreferredApp(this);
                } else {
                    versionTextTapCounter++;
                }
            });

        } catch (Exception exception) {
            Log.e(TAG, "could not retrieved app version name");
            versionTV.setVisibility(View.GONE);
        }

        // The fragment is added under the tag "SettingsFragment", which every lookup below depends
        // on. It is added only on first creation; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.personal_settings_fragment_container, new SettingsFragment(), "SettingsFragment")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is active only between onResume and onPause, so preference writes made
        // while this screen is paused are not handled here.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Exactly one branch runs per key. For the four "keep last" switches only turning off does
        // work: it wipes the matching kept data, while turning on changes nothing.
        if (getString(R.string.settings_last_page_key).equals(key)) {
            if (!prefs.getBoolean(getString(R.string.settings_last_page_key), false)) {
                LastKeptFactory.getInstance().getKeptPage().resetData();
            }
        } else if (getString(R.string.settings_last_pos_key).equals(key)) {
            if (!prefs.getBoolean(getString(R.string.settings_last_pos_key), false)) {
                BookmarkedLessonParams.resetSharedPrefValue(this);
            }
        } else if (getString(R.string.settings_last_content_page_key).equals(key)) {
            if (!prefs.getBoolean(getString(R.string.settings_last_content_page_key), false)) {
                LastKeptFactory.getInstance().getKeptContentLocation().resetData();
            }
        } else if (getString(R.string.settings_last_brief_page_key).equals(key)) {
            if (!prefs.getBoolean(getString(R.string.settings_last_brief_page_key), false)) {
                LastKeptFactory.getInstance().getKeptBriefPageLocation().resetData();
            }
        } else if (getString(R.string.settings_screen_on_key).equals(key)) {
            updateScreenSettingsByPref(prefs);
        } else if (getString(R.string.settings_home_page_key).equals(key)) {
            // Turning the switch on asks for a page; the answer arrives in onItemChosen, and a
            // cancel goes to onCancel.
            if (prefs.getBoolean(getString(R.string.settings_home_page_key), false)) {
                // need to ask user which home page to load
                TextItemsListDialog d = TextItemsListDialog.newInstance(getString(R.string.home_page_dialog_title),
                        homePageOptions, this);
                d.show(getSupportFragmentManager(), HOME_PAGE_PREFERRED_DIALOG_TAG);
            } else {
                Log.d(TAG, "Clear home page selection");
                // the chosen home page is kept under home_page_chosen_key, so clear it
                prefs.edit()
                        .putString(getString(R.string.home_page_chosen_key), null)
                        .apply();
            }
        } else if (getString(R.string.settings_reminder_pref_key).equals(key)) {
            // onStudyReminderRequested may write this key back to false, and onTimePickerDismissed
            // does so too; either write re-enters this method and runs the else branch below.
            if (prefs.getBoolean(getString(R.string.settings_reminder_pref_key), false)) {
                onStudyReminderRequested(prefs);
            } else {
                Log.d(TAG, "Clear daily reminder data");
                cancelReminder();
                // instanceof is also false when no fragment is found under the tag, so nothing is
                // refreshed in that case.
                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).updateReminderPartByCurrentState();
                }
            }
        } else if (getString(R.string.settings_shas_default_type_key).equals(key)) {
            // The following keys change no stored data here; each only asks the fragment to
            // refresh the matching part of its view.
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updateShasDefaultType();
            }
        } else if (getString(R.string.settings_shas_default_orientation_key).equals(key)) {
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updateShasOrientationPref();
            }
        } else if (getString(R.string.settings_player_default_speed_factor_key).equals(key)) {
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updatePlayerDefaultSpeedSection();
            }
        } else if (getString(R.string.settings_audio_lesson_custom_skip_value_key).equals(key)) {
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updateAudioPlayerDefaultSkipAmountSection();
            }
        } else if (getString(R.string.settings_video_lesson_custom_skip_value_key).equals(key)) {
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updateVideoPlayerDefaultSkipAmountSection();
            }
        } else if (getString(R.string.settings_language_pref_key).equals(key)) {
            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).showLanguagePrefIsUpdated();
            }
        } else if (getString(R.string.settings_filter_lessons_by_lang_on_off_key).equals(key)) {
            if (prefs.getBoolean(getString(R.string.settings_filter_lessons_by_lang_on_off_key), false)) {
                // need to retrieve language options to filter by
                String[] langs = getResources().getStringArray(R.array.lessons_lang_to_select_titles);
                String[] selectedLangs = getResources().getStringArray(R.array.lessons_lang_to_select_vals);

                // If the arrays differ in length, no dialog is shown; an error dialog appears
                // instead, and its button turns the language filter switch off.
                if (langs.length == selectedLangs.length) {
                    MultiSelectDialog dialog = MultiSelectDialog.newInstance(getString(R.string.filter_by),
                            langs, selectedLangs);
                    dialog.setListener(this);
                    // Back presses and outside taps do not dismiss the dialog, so the switch is
                    // resolved in onValuesSelected.
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), LANG_FILTER_SELECT_DIALOG_TAG);
                } else {
                    DYApp.showErrorDialog(getString(R.string.general_error),
                            this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Fragment fragment = getFragmentManager().findFragmentByTag("SettingsFragment");
                                    if (fragment instanceof SettingsFragment) {
                                        ((SettingsFragment)fragment).setFilterByLangOff();
                                    }
                                }
                            });
                }

            } else {
                // Turning the language filter off asks the fragment to reset the stored language
                // selection.
                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).resetSelectedLangsPref();
                }
            }
        } else if (getString(R.string.settings_filter_lessons_by_type_on_off_key).equals(key)) {
            if (prefs.getBoolean(getString(R.string.settings_filter_lessons_by_type_on_off_key), false)) {
                ArrayList<String> options = new ArrayList<>();

                // The order matters: onItemChosen reads index 0 as audio and index 1 as video.
                options.add(getString(R.string.audio));
                options.add(getString(R.string.video));

                // need to ask what type to filter by
                TextItemsListDialog d = TextItemsListDialog.newInstance(getString(R.string.filter_by),
                        options, this);
                // Non-cancelable like the language dialog; if a cancel still arrives, onCancel
                // turns the type filter back off.
                d.setCancelable(false);
                d.show(getSupportFragmentManager(), LESSON_TYPE_FILTER_SELECT_DIALOG_TAG);
            } else {
                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).resetSelectedLessonTypePref();
                }
            }
        } else if (getString(R.string.settings_filter_lessons_by_magid_on_off_key).equals(key)) {
            if (prefs.getBoolean(getString(R.string.settings_filter_lessons_by_magid_on_off_key), false)) {

                // Two parallel arrays are built from the lessons: the label is the name and
                // language on two lines, and the value is the id as text, so a lesson with
                // magidShiorId 12 returns "12" when selected.
                ArrayList<Lesson> lst = DYApp.getMegidimOnlyAudio();
                // need to retrieve Magidim options to filter by
                String[] megidim = new String[lst.size()];
                String[] megidimIds = new String[lst.size()];

                for (int i = 0; i < lst.size(); i++) {
                    Lesson l = lst.get(i);
                    megidim[i] = l.magidShior + "\n" + l.language;
                    megidimIds[i] = String.valueOf(l.magidShiorId);
                }

                MultiSelectDialog dialog = MultiSelectDialog.newInstance(getString(R.string.filter_by),
                        megidim, megidimIds);
                dialog.setListener(this);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), MAGID_SHIUR_FILTER_SELECT_DIALOG_TAG);
            } else {
                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).resetSelectedMagidPref();
                }
            }
        } else if (getString(R.string.settings_app_notifications_key).equals(key)) {
            // Unlike the other switches, this one is read with a default of true.
            if (prefs.getBoolean(getString(R.string.settings_app_notifications_key), true)) {
                Log.d(TAG, "USer asked to turn notifications back on");
                // Opting in is followed by onStart for this activity; turning off only opts out.
                Batch.optIn(getApplicationContext());
                Batch.onStart(this);
            } else {
                Log.d(TAG, "User asked to turn notifications off");
                Batch.optOut(getApplicationContext());
            }
        }
    }

    private void updateScreenSettingsByPref(SharedPreferences prefs) {
        // The default of true keeps the screen on unless the user has switched it off.
        if (prefs.getBoolean(getString(R.string.settings_screen_on_key), true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * send user for time picker
     * @param prefs the shared preference
     */
    private void onStudyReminderRequested(SharedPreferences prefs) {
        // first ask for permission if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "For Android 12 and above should ask for alarm permission");
            // check if permission successful
            AlarmManager alarmManager = ContextCompat.getSystemService(this, AlarmManager.class);
            // On Android 12 and later without exact alarm permission, the switch is written back
            // to false (which cancels the reminder through the listener) and the user is sent to
            // the system page to grant it, then has to turn the reminder on again. If AlarmManager
            // is null, the picker is shown anyway.
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                // reset reminder preference to wait to get the permission first
                prefs.edit().putBoolean(getString(R.string.settings_reminder_pref_key), false).apply();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_needed_to_schedule_alarm_dialog_title)
                        .setMessage(R.string.permission_needed_to_schedule_alarm_dialog_msg)
                        .setNeutralButton(android.R.string.ok,
                                (dialog, which) -> {
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                    startActivity(intent);
                                }).show();
            } else {
                Log.d(TAG, "Already have the needed permission so show time picker");
                showTimePicker();
            }
        } else {
            Log.d(TAG, "No special permission needed for using alarm on Android 11 and below");
            showTimePicker();
        }
    }

    /**
     * Shown through the platform fragment manager; the result comes back in onTimeChosen or
     * onTimePickerDismissed.
     */
    private void showTimePicker() {
        TimePickerFragmentDialog dialog = new TimePickerFragmentDialog();
        dialog.show(getFragmentManager(), TimePickerFragmentDialog.TAG);
    }

    /**
     * Uses the same key that onTimeChosen fills with the picked start time, so -1 replaces it.
     */
    private void cancelReminder() {
        // save it
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putLong("ReminderSchedulerService.pasm_key", -1) // remove alarm value to indicate that it is no longer set
                .apply();
        // clear alarm
        ReminderSchedulerService.cancelAlarm(getApplicationContext());
    }

    @Override
    public void onItemChosen(String dialogTag, int index) {
        Log.d(TAG, "Got item chosen at index: " + index + " for dialog " + dialogTag);

        // The chosen title is shown in the fragment and saved under home_page_chosen_key only when
        // the fragment is found; otherwise nothing is stored.
        if (HOME_PAGE_PREFERRED_DIALOG_TAG.equals(dialogTag)) {

            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).setHomePageOptionOn(homePageOptions.get(index));

                // need to save the chosen value in the preferences
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString(getString(R.string.home_page_chosen_key), homePageOptions.get(index))
                        .apply();
            }
        } else if (LESSON_TYPE_FILTER_SELECT_DIALOG_TAG.equals(dialogTag)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            // An index other than 0 or 1 writes nothing, but the view is still refreshed below.
            if (index == 0) { // audio
                editor.putString(getString(R.string.settings_filter_lessons_by_type_selected_key),
                        "audio").apply();
            } else if (index == 1) { // video
                editor.putString(getString(R.string.settings_filter_lessons_by_type_selected_key),
                        "video").apply();
            }

            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).updateFilterByTypePrefView();
            }
        }
    }

    @Override
    public void onCancel(String dialogTag) {
        // Cancelling keeps the feature on if a page was chosen before, and turns it off only when
        // no choice is saved. Turning the switch off clears that saved choice.
        if (HOME_PAGE_PREFERRED_DIALOG_TAG.equals(dialogTag)) {
            Log.d(TAG, "No new home page got selected");

            // check if we had a chosen home page saved before to know whether to turn off this feature entirely or not
            String savedValue = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.home_page_chosen_key), null);

            // no home page chosen yet, so turn the setting off
            if (savedValue == null) {
                Log.d(TAG, "Home page canceled should set back to off");
                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).setHomePageOptionOff();
                }
            }
        } else if (LESSON_TYPE_FILTER_SELECT_DIALOG_TAG.equals(dialogTag)) {
            Log.d(TAG, "user does not want to filter by lesson type so turn option back off");

            Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
            if (f instanceof SettingsFragment) {
                ((SettingsFragment)f).setFilterByLessonTypeOff();
            }
        }
    }

    @Override
    public void onTimeChosen(int hourOfDay, int minute) {
        // set calendar by the time selected
        Calendar c = Calendar.getInstance();
        // The date stays today's in the local time zone, and only the time of day is replaced:
        // picking 21:05 gives today at 21:05:00.000, even if that moment has already passed.
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long pickedAlarmStartMs = c.getTimeInMillis();

        // save it
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putLong("ReminderSchedulerService.pasm_key", pickedAlarmStartMs)
                .apply();

        // The same start time is saved to preferences and also passed to the scheduler as an
        // intent extra.
        Intent intent = new Intent(this, ReminderSchedulerService.class);
        intent.putExtra("com.quatatra.dafyomi.ReminderSchedulerService.easmv", pickedAlarmStartMs);
        ReminderSchedulerService.setAlarm(getApplicationContext(), intent);

        // update reminder part view for settings fragment
        Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
        // Refreshes the reminder part so the fragment shows the newly scheduled time.
        if (f instanceof SettingsFragment) {
            ((SettingsFragment)f).updateReminderPartByCurrentState();
        }
    }

    @Override
    public void onTimePickerDismissed() {
        // reset reminder preference since user did not pick a time
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.settings_reminder_pref_key), false)
                .apply();
    }

    @Override
    public void onValuesSelected(String dialogTag, ArrayList<String> selectedValues) {
        if (LANG_FILTER_SELECT_DIALOG_TAG.equals(dialogTag)) {

            // A null or empty result counts as "no filter" and turns the switch back off.
            // Otherwise the list is copied into a HashSet for putStringSet, so duplicate values
            // collapse into one.
            if (selectedValues != null && selectedValues.size() > 0) { // lessons should only be filtered by some of the values in list

                Log.d(TAG, "we got languages to filter by");
                // need to save the chosen value in the preferences
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putStringSet(getString(R.string.settings_filter_lessons_by_lang_all_selected_key), new HashSet<>(selectedValues))
                        .apply();

                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).updateFilterByLangPrefView();
                }

            } else { // lessons should not be filtered by language

                Log.d(TAG, "user does not want to filter by languages so turn option back off");

                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).setFilterByLangOff();
                }
            }

        } else if (MAGID_SHIUR_FILTER_SELECT_DIALOG_TAG.equals(dialogTag)) {

            // Same rule as for languages: the selected lesson ids are stored as a set, and an
            // empty or null result turns the Magid filter off.
            if (selectedValues != null && selectedValues.size() > 0) { // lessons should only be filtered by some of the values in list

                Log.d(TAG, "we got Magidim to filter by");
                // need to save the chosen value in the preferences
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putStringSet(getString(R.string.settings_filter_lessons_by_magid_all_selected_key), new HashSet<>(selectedValues))
                        .apply();

                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).updateFilterByMagidPrefView();
                }

            } else { // lessons should not be filtered by Magid

                Log.d(TAG, "user does not want to filer by Magid so turn option back off");

                Fragment f = getFragmentManager().findFragmentByTag("SettingsFragment");
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment)f).setFilterByMagidOff();
                }
            }
        }
    }
}
