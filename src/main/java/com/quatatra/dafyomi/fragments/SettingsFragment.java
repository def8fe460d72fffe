/*
 * Builds the app's settings screen from a preference XML resource and keeps each preference's
 * displayed summary and selected value in line with what is stored in the fragment's
 * SharedPreferences. onCreate looks up every preference and runs one update method per section,
 * which reads the stored value, falls back to a default when it is missing or cannot be parsed,
 * writes a summary, and selects the matching list entry. The public set, reset and update methods
 * let other code change a filter, home-page or reminder value and then refresh its row. Two
 * PositiveNegativeDialog instances exist only between onStart and onStop. They handle the
 * overlay-permission request on Android Q and later and the prompt to restart after a language
 * change.
 */
package com.quatatra.dafyomi.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.dataTasks.LessonsDataHandlerThreadTask;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.dialogs.PositiveNegativeDialog;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.LangUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * The stored preference values are the source of truth, and the preference views are repainted
 * from them. Summaries and selected indexes are set in code because the XML alone does not show
 * the current stored value in the summary.
 */
public class SettingsFragment extends PreferenceFragment {
    public static final String TAG = "SettingsFragment";

    private static final String DONATION_URL = CompatUtils.urlFormatByPlatform("https://app.lessons.example/mobile/content.aspx?id=270");
    /**
     * Used as the fallback when no video skip amount is stored; it must match one of the entries
     * in R.array.player_skip_value for findIndexOfValue to locate it.
     */
    public static final String VIDEO_PLAYER_DEFAULT_SKIP_AMOUNT_SEC_STR = "30";

    /**
     * Used as the fallback when no audio skip amount is stored, under the same matching rule as
     * the video value.
     */
    public static final String AUDIO_PLAYER_DEFAULT_SKIP_AMOUNT_SEC_STR = "30";

    private ListPreference defaultShasPref;
    private ListPreference defaultOrientationOnShasPref;
    private ListPreference defaultSpeedFactorInPlayer;
    private ListPreference audioPlayerDefaultSkipAmountInSec;
    private ListPreference videoPlayerDefaultSkipAmountInSec;

    // Other section
    public static final String LANG_PREF_KEY = "key_lang_pref";
    private ListPreference currLangPref;
    /**
     * The filter keys are public, so they can be read or written under the same names as the
     * preferences declared in the XML.
     */
    public static final String FILTER_BY_LANG_ON_OFF_KEY = "key_filter_lessons_by_lang_on_off";
    private SwitchPreference filterLessonByLangPrefView;
    public static final String FILTER_BY_TYPE_ON_OFF_KEY = "key_filter_lessons_by_type_on_off";
    private SwitchPreference filterLessonByTypePrefView;
    public static final String FILTER_BY_MAGID_ON_OFF_KEY = "key_filter_lessons_by_magid_on_off";
    private SwitchPreference filterLesoonByMagidPrefView;
    private SwitchPreference homePagePrefView;

    // Reminder section
    private SwitchPreference reminderStatusPrefView;
    /**
     * The vibrate and ringtone switches are enabled only while a reminder time is stored; see
     * updateReminderPartByCurrentState.
     */
    private SwitchPreference videOnReminderPrefView;
    private SwitchPreference ringOnReminderPrefView;

    /**
     * A boolean key in the same SharedPreferences. When it is true, choosing a language opens the
     * list directly, without first asking for overlay permission.
     */
    private static final String PREF_ASKED_NOT_SHOW_OVERLAY_NEEDED = "SettingsFragment.PREF_ASKED_NOT_SHOW_OVERLAY_NEEDED";

    /**
     * Lets onActivityResult tell the overlay settings screen's result apart from any other result,
     * which it passes to super.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 157;

    /**
     * Fragment-manager tags under which the two dialogs are shown.
     */
    private static final String RESTART_APP_DIALOG_TAG = "SettingsFragment.RESTART_APP_DIALOG_TAG";
    private static final String OVERLAY_PERMISSION_DIALOG_TAG = "SettingsFragment.OVERLAY_PERMISSION_DIALOG_TAG";

    /**
     * Both dialogs are null until onStart and again after onStop. Any method that calls setText on
     * them therefore requires the fragment to be started.
     */
    private PositiveNegativeDialog langPrefUpdatedDialog;
    private PositiveNegativeDialog overlayPermissionNeededDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, or every lookup
        // would return null.
        addPreferencesFromResource(R.xml.preferences);

        //************************** Shas preferences *****************************//
        defaultShasPref = (ListPreference) findPreference(getString(R.string.settings_shas_default_type_key));
        // Each lookup is followed at once by its update method, because those methods dereference
        // the field that was just assigned.
        updateShasDefaultType();

        defaultOrientationOnShasPref = (ListPreference) findPreference(getString(R.string.settings_shas_default_orientation_key));
        updateShasOrientationPref();

        //************************** Player preferences *****************************//
        defaultSpeedFactorInPlayer = (ListPreference) findPreference(getString(R.string.settings_player_default_speed_factor_key));
        updatePlayerDefaultSpeedSection();

        audioPlayerDefaultSkipAmountInSec = (ListPreference) findPreference(getString(R.string.settings_audio_lesson_custom_skip_value_key));
        updateAudioPlayerDefaultSkipAmountSection();

        videoPlayerDefaultSkipAmountInSec = (ListPreference) findPreference(getString(R.string.settings_video_lesson_custom_skip_value_key));
        updateVideoPlayerDefaultSkipAmountSection();

        //************************** Lang/Filter preference *****************************//
        currLangPref = (ListPreference) findPreference(LANG_PREF_KEY);
        updateCurrentLanguagePrefView();

        filterLessonByLangPrefView = (SwitchPreference) findPreference(FILTER_BY_LANG_ON_OFF_KEY);
        updateFilterByLangPrefView();

        filterLessonByTypePrefView = (SwitchPreference) findPreference(FILTER_BY_TYPE_ON_OFF_KEY);
        updateFilterByTypePrefView();

        filterLesoonByMagidPrefView = (SwitchPreference) findPreference(FILTER_BY_MAGID_ON_OFF_KEY);
        updateFilterByMagidPrefView();

        // Set home page option switch and summary (if it is on)
        homePagePrefView = (SwitchPreference) findPreference(getString(R.string.settings_home_page_key));
        // The stored home-page summary is applied only when the switch is on. A null stored value
        // clears the on-summary.
        if (homePagePrefView.isChecked()) {
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            String defVal = null;
            String selectedHomePage = sp.getString(getString(R.string.home_page_chosen_key), defVal);
            setHomePageOptionOn(selectedHomePage);
        }

        // Update reminder part
        reminderStatusPrefView = (SwitchPreference) findPreference(getString(R.string.settings_reminder_pref_key));
        videOnReminderPrefView = (SwitchPreference) findPreference(getString(R.string.settings_reminder_vibrate_key));
        ringOnReminderPrefView = (SwitchPreference) findPreference(getString(R.string.settings_reminder_ringtone_key));
        // On Android S and later the system can deny exact alarms. In that case the stored
        // reminder time is cleared before updateReminderPartByCurrentState runs, so the reminder
        // switch shows as off instead of showing a time that cannot fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmM = ContextCompat.getSystemService(getActivity(), AlarmManager.class);
            if ((alarmM != null) && (!alarmM.canScheduleExactAlarms())) {
                Log.d(TAG, "App is not allowed to schedule alarms, so reset study reminder section");
                resetStudyReminderPrefVal();
            }
        }

        updateReminderPartByCurrentState();

        // Set donation button behavior
        Preference donateBtn = findPreference("personal_settings_donation_btn_key");
        // Opens the donation page in whatever app handles ACTION_VIEW for the URL.
        donateBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(DONATION_URL));
                // startActivity throws when no app can handle the intent. The catch turns that
                // into a short toast instead of a crash.
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not open browser to show donated page");
                    Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled, so no further default handling is
                // done for this preference.
                return true;
            }
        });
    }

    //************************** Shas related methods *****************************//
    public void updateShasDefaultType() {
        // The shas type is stored as a string holding an index into R.array.shas_type. For
        // example, a stored "2" picks the third label, which goes into the summary format and is
        // selected in the list.
        int selectedIndex = 0;

        try {
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            // Defaults to "0" when the key is absent. A value that does not parse as an integer
            // lands in the catch and also resets to index 0.
            selectedIndex = Integer.parseInt(sp.getString(getString(R.string.settings_shas_default_type_key), "0"));
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to parse Shas default type index");
            selectedIndex = 0;
        }

        String[] shasType = getResources().getStringArray(R.array.shas_type);
        String selectedShasType = shasType[selectedIndex];
        String summaryText = String.format(getString(R.string.settings_shas_default_type_summary_format), selectedShasType);
        defaultShasPref.setSummary(summaryText);

        // Selecting by index also writes the matching entry value back through the ListPreference.
        defaultShasPref.setValueIndex(selectedIndex);
    }

    public void updateShasOrientationPref() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        String defaultValue = getString(R.string.st_according_to_device);
        // Unlike the shas type, the orientation is stored as the entry value itself. When none is
        // stored, the localized "according to device" text is used both as the displayed value and
        // as the value to select.
        String pref = sp.getString(getString(R.string.settings_shas_default_orientation_key), defaultValue);
        String text = String.format(Locale.getDefault(), getString(R.string.settings_shas_default_orientation_summary), pref);
        defaultOrientationOnShasPref.setSummary(text);

        defaultOrientationOnShasPref.setValue(pref);
    }

    //************************** Player related methods *****************************//

    public void updatePlayerDefaultSpeedSection() {
        // Reads the stored speed factor string, for example "1.5", and parses it to 1.5f. A
        // missing key gives "1.0", and any parse error also falls back to 1.0f.
        float defaultSpeedFactor;

        try {
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            String defaultSpeedFactorStr = "1.0";
            String loadSpeedFactorStr = sp.getString(getString(R.string.settings_player_default_speed_factor_key), defaultSpeedFactorStr);
            defaultSpeedFactor = Float.parseFloat(loadSpeedFactorStr);
        } catch (Exception e) {
            Log.e(TAG, "Got error while trying to query player default speed factor index of " + e);
            defaultSpeedFactor = 1.0f;
        }

        String[] allSpeedFactorsStr = PlaySpeed.speedFactors();
        // The entry values come from PlaySpeed.speedFactors() instead of the XML, so the list
        // values match the strings PlaySpeed produces.
        defaultSpeedFactorInPlayer.setEntryValues(allSpeedFactorsStr);
        // The summary appends the float as Java prints it, so a stored "1.50" is shown as 1.5.
        String summaryText = getString(R.string.settings_player_default_speed_factor_summary) + " " + defaultSpeedFactor;
        defaultSpeedFactorInPlayer.setSummary(summaryText);

        // Writes to a static field in PlaySpeed, which is state shared outside this fragment.
        // Opening the settings screen therefore also updates the player's default speed. The
        // assignment is done before indexOfDefaultFactor is called so the lookup runs after the
        // new value is set.
        PlaySpeed.DEFAULT_SPEED_FACTOR = defaultSpeedFactor;
        int selectedIndex = PlaySpeed.indexOfDefaultFactor();
        defaultSpeedFactorInPlayer.setValueIndex(selectedIndex);
    }

    /**
     * Reads the stored audio skip amount in seconds as a string, for example "30", shows it as
     * "<label>: 30", and selects the matching entry among the values from
     * R.array.player_skip_value.
     */
    public void updateAudioPlayerDefaultSkipAmountSection() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        String defaultVal = AUDIO_PLAYER_DEFAULT_SKIP_AMOUNT_SEC_STR;
        String skipAmountStr = sp.getString(getString(R.string.settings_audio_lesson_custom_skip_value_key), defaultVal);
        // The entry values are set before findIndexOfValue, because that lookup searches the entry
        // values now on the preference.
        audioPlayerDefaultSkipAmountInSec.setEntryValues(R.array.player_skip_value);
        String summaryText = getString(R.string.settings_lesson_custom_skip_value_summary) + ": " + skipAmountStr;
        audioPlayerDefaultSkipAmountInSec.setSummary(summaryText);

        int selectedSkipAmountIndex = audioPlayerDefaultSkipAmountInSec.findIndexOfValue(skipAmountStr);
        audioPlayerDefaultSkipAmountInSec.setValueIndex(selectedSkipAmountIndex);
    }

    /**
     * Mirrors the audio method, using the video key and the video default.
     */
    public void updateVideoPlayerDefaultSkipAmountSection() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        String defaultVal = VIDEO_PLAYER_DEFAULT_SKIP_AMOUNT_SEC_STR;
        String skipAmountStr = sp.getString(getString(R.string.settings_video_lesson_custom_skip_value_key), defaultVal);
        videoPlayerDefaultSkipAmountInSec.setEntryValues(R.array.player_skip_value);
        String summaryText = getString(R.string.settings_lesson_custom_skip_value_summary) + ": " + skipAmountStr;
        videoPlayerDefaultSkipAmountInSec.setSummary(summaryText);

        int selectedSkipAmountIndex = videoPlayerDefaultSkipAmountInSec.findIndexOfValue(skipAmountStr);
        videoPlayerDefaultSkipAmountInSec.setValueIndex(selectedSkipAmountIndex);
    }

    //************************** Filter by languages related methods *****************************//
    public void setFilterByLangOff() {
        // Only unchecks the switch. The stored language selection stays until
        // resetSelectedLangsPref clears it.
        filterLessonByLangPrefView.setChecked(false);
    }

    public void resetSelectedLangsPref() {
        // Storing a null set removes the key, so the next getStringSet returns its null default
        // and updateFilterByLangPrefView leaves the summary unchanged.
        getPreferenceManager().getSharedPreferences().edit().
                putStringSet(getString(R.string.settings_filter_lessons_by_lang_all_selected_key), null).
                apply();

        // We set the SummaryOn only if the switch is ON
        // but anyhow the summary will be used only if the switch
        // is on so let's make sure summary maintain consistent
        filterLessonByLangPrefView.setSummaryOn(null);
    }

    /**
     * Builds a summary such as "Current state: Filtered by A, B" from the stored set of language
     * codes. Each code is turned into a readable label first. When no set is stored, the
     * on-summary is left as it was.
     */
    public void updateFilterByLangPrefView() {
        String summaryText = "";
        String currState = getString(R.string.current_state);
        // Upper-cases only the first character of each resource string so it reads as the start of
        // a phrase.
        currState = currState.substring(0, 1).toUpperCase() + currState.substring(1);
        String filterByStr = getString(R.string.filtered_by);
        filterByStr = filterByStr.substring(0, 1).toUpperCase() + filterByStr.substring(1);

        Set<String> allSelectedLangNames = null;

        try {
            allSelectedLangNames = getPreferenceManager().getSharedPreferences().
                    getStringSet(getString(R.string.settings_filter_lessons_by_lang_all_selected_key), null);

            if (allSelectedLangNames != null) {
                StringBuilder sb = new StringBuilder(currState).append(": ").append(filterByStr).append(" ");
                for (String langName : allSelectedLangNames) {
                    // The stored values are language codes, and LangUtils maps each one to a label
                    // for display. Labels appear in the set's iteration order.
                    langName = LangUtils.getLanguageLableByCode(getActivity(), langName);
                    sb.append(langName).append(", ");
                }

                // Remove last couple of characters ", "
                sb.delete(sb.length() - 2, sb.length());
                // By this point the trailing ", " after the last label has been deleted, so two
                // languages give "…: … A, B".
                summaryText = sb.toString();
                filterLessonByLangPrefView.setSummaryOn(summaryText);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get data of selected languages to filtered by");
        }
    }

    //************************** Filter by lesson type related methods *****************************//
    public void setFilterByLessonTypeOff() {
        // Only unchecks the switch. The stored type stays until resetSelectedLessonTypePref clears
        // it.
        filterLessonByTypePrefView.setChecked(false);
    }

    public void resetSelectedLessonTypePref() {
        // A null string removes the key, so a later read gets the null default and neither "audio"
        // nor "video" matches.
        getPreferenceManager().getSharedPreferences().edit().
                putString(getString(R.string.settings_filter_lessons_by_type_selected_key), null).apply();

        // We set the SummaryOn only if the switch is ON
        // but anyhow the summary will be used only if the switch
        // is on so let's make sure summary maintain consistent
        filterLessonByTypePrefView.setSummaryOn(null);
    }

    /**
     * The stored type is compared as a literal string. Only "audio" and "video" produce a summary
     * with the localized type label. A null or any other value leaves the on-summary untouched.
     */
    public void updateFilterByTypePrefView() {
        String summaryText = "";
        String currState = getString(R.string.current_state);
        currState = currState.substring(0, 1).toUpperCase() + currState.substring(1);
        String filterByStr = getString(R.string.filtered_by);
        filterByStr = filterByStr.substring(0, 1).toUpperCase() + filterByStr.substring(1);
        String selectedType = null;

        try {
            selectedType = getPreferenceManager().getSharedPreferences().
                    getString(getString(R.string.settings_filter_lessons_by_type_selected_key), null);

            if ("audio".equals(selectedType)) {
                String selectedTypeLabel = getString(R.string.audio);
                summaryText = currState + ": " + filterByStr + " " + selectedTypeLabel;
                filterLessonByTypePrefView.setSummaryOn(summaryText);
            } else if ("video".equals(selectedType)) {
                String selectedTypeLabel = getString(R.string.video);
                summaryText = currState + ": " + filterByStr + " " + selectedTypeLabel;
                filterLessonByTypePrefView.setSummaryOn(summaryText);
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not get data of selected lesson type to filter by");
        }
    }

    //************************** Filter by magid related methods *****************************//
    public void setFilterByMagidOff() {
        // Only unchecks the switch. The stored magid set stays until resetSelectedMagidPref clears
        // it.
        filterLesoonByMagidPrefView.setChecked(false);
    }

    /**
     * Removes the stored magid set by writing null, and clears the on-summary so it does not keep
     * describing the old selection.
     */
    public void resetSelectedMagidPref() {
        getPreferenceManager().getSharedPreferences().edit().
                putStringSet(getString(R.string.settings_filter_lessons_by_magid_all_selected_key), null).
                apply();

        // We set the SummaryOn only if the switch is ON
        // but anyhow the summary will be used only if the switch
        // is on so let's make sure summary maintain consistent
        filterLesoonByMagidPrefView.setSummaryOn(null);
    }

    /**
     * Shows either the single chosen magid's label and language, taken from a loaded lesson, or
     * just a count. For example, three stored ids give "…: … 3 <plural label>", and an empty set
     * gives a count of 0.
     */
    public void updateFilterByMagidPrefView() {
        String summaryText = "";
        String currState = getString(R.string.current_state);
        currState = currState.substring(0, 1).toUpperCase() + currState.substring(1);
        String filterByStr = getString(R.string.filtered_by);
        filterByStr = filterByStr.substring(0, 1).toUpperCase() + filterByStr.substring(1);
        String firstSelectedMagId = null;
        Set<String> allSelectedMagidIds = null;

        try {
            allSelectedMagidIds = getPreferenceManager().getSharedPreferences().
                    getStringSet(getString(R.string.settings_filter_lessons_by_magid_all_selected_key), null);

            if (allSelectedMagidIds != null) {
                // With exactly one id, the id is parsed as an integer, and lessons are fetched for
                // it until a non-empty list comes back.
                if (allSelectedMagidIds.size() == 1) {
                    firstSelectedMagId = allSelectedMagidIds.iterator().next();
                    Integer magId = Integer.parseInt(firstSelectedMagId);
                    // The second argument starts at 0 and rises by one per try, up to
                    // MASEHET_NIDA_ID. An id string that is not a number throws here and is logged
                    // by the catch.
                    ArrayList<Lesson> li = DYApp.getFullLessonForMagid(magId, 0);

                    int tryCount = 0;
                    // Loops until a try yields at least one lesson, passing the attempt count as
                    // the masechet id each time; it gives up after the last masechet.
                    while (li.size() == 0 && tryCount < LessonsDataHandlerThreadTask.LessonParams.MASEHET_NIDA_ID) {
                        tryCount++;
                        li = DYApp.getFullLessonForMagid(magId, tryCount);
                    }

                    // Label and language come from the first lesson found. If every try returned
                    // an empty list, get(0) throws, the catch logs it, and the summary keeps its
                    // previous text.
                    String magidLabel = li.get(0).magidShior;
                    String langOfMagid = li.get(0).language;

                    summaryText = currState + ": " + filterByStr + " " + magidLabel + " | " + langOfMagid;
                    filterLesoonByMagidPrefView.setSummaryOn(summaryText);
                } else {
                    // Any size other than one, including zero, takes this branch and shows only
                    // how many magids are selected.
                    String selectedMagidLabels = getString(R.string.magid_plural);
                    summaryText = currState + ": " + filterByStr + " " + allSelectedMagidIds.size() + " " + selectedMagidLabels;
                    filterLesoonByMagidPrefView.setSummaryOn(summaryText);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get data of selected magidey sheur to filter by");
        }
    }

    //************************** Language related preferences related methods *****************************//

    private void updateCurrentLanguagePrefView() {
        // The summary starts as the localized "according to device" text and is replaced by the
        // chosen entry's label when one exists.
        String currLangTitle = getString(R.string.st_Language_current_chosen);
        String summaryText = getString(R.string.st_according_to_device);

        // getEntry returns null when the stored value matches no entry, so toString throws. The
        // catch then selects index 0, and the summary keeps the default text to match that first
        // entry.
        try {
            summaryText = currLangPref.getEntry().toString();
        } catch (Exception e) {
            Log.e(TAG, "Could not define current language from settings due to: " + e.getMessage());

            // To make sure stays consistent lets select this as it presented on curr_lang
            currLangPref.setValueIndex(0);
        }

        // Joins the title and the chosen label with one space, for example "<title> <label>".
        summaryText = String.format("%s %s", currLangTitle, summaryText);
        currLangPref.setSummary(summaryText);

        // The overlay check is installed only on Android Q and later. Before Q the language list
        // always opens directly, with no permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            currLangPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Read on every click instead of once, so a "don't show again" choice made
                    // during this screen's lifetime takes effect on the next click.
                    SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                    boolean askedToNeverShowAgain = sp.getBoolean(PREF_ASKED_NOT_SHOW_OVERLAY_NEEDED, false);
                    boolean needsToAsk = !askedToNeverShowAgain;

                    // Asks only when the app cannot draw overlays and the user has not opted out.
                    // The list dialog is dismissed and true is returned, so the list does not
                    // open. In any other case false is returned and the list opens normally.
                    if (Settings.canDrawOverlays(getActivity()) == false && needsToAsk) {
                        Log.d(TAG, "need to ask first for overlay permission");

                        // Dismiss list of langs dialog and ask for ovrelay permission
                        currLangPref.getDialog().dismiss();
                        // Needs overlayPermissionNeededDialog to be set, which only holds between
                        // onStart and onStop.
                        handleOverlayReqForAutoRestart();
                        return true;
                    }

                    // Open list of languages dialog because either we already have overlay permission or the user asked to never see this req.
                    return false;
                }
            });
        }
    }

    /**
     * Sets up and shows the non-cancelable overlay request dialog. Its positive button opens the
     * system overlay settings page for this package. Its negative button saves the "don't show
     * again" checkbox state.
     */
    private void handleOverlayReqForAutoRestart() {
        String title = getString(R.string.overlay_permission_needed_title);
        String msg = getString(R.string.overlay_permission_needed_msg);
        String posBtnText = getString(android.R.string.ok);
        String negBtnText = getString(R.string.cancel);
        overlayPermissionNeededDialog.setText(title, msg, posBtnText, negBtnText);
        // Not cancelable, so the dialog closes only through one of its two buttons and one
        // callback always runs.
        overlayPermissionNeededDialog.setCancelable(false);
        overlayPermissionNeededDialog.setCallback(new PositiveNegativeDialog.Callback() {
            @Override
            public void onPosBtnClicked() {
                Log.d(TAG, "user approved the need of overlay permission");
                Intent overlayReqIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                // The result comes back to onActivityResult under OVERLAY_PERMISSION_REQ_CODE.
                startActivityForResult(overlayReqIntent, OVERLAY_PERMISSION_REQ_CODE);
            }

            @Override
            public void onNegBtnClicked(boolean isChecked) {
                Log.d(TAG, "user denied the need of overlay permission" + (isChecked ? " and asked to not show again" : ""));
                // Stores the checkbox state as it is, so declining without ticking it writes false
                // and the request is shown again on the next language click.
                getPreferenceManager().getSharedPreferences().edit().putBoolean(PREF_ASKED_NOT_SHOW_OVERLAY_NEEDED, isChecked).apply();
            }
        });
        overlayPermissionNeededDialog.show(getFragmentManager(), OVERLAY_PERMISSION_DIALOG_TAG);
    }

    /**
     * Creates the dialogs lazily. The "do not show" option is enabled only on the overlay dialog,
     * because its negative callback is the one that reads that checkbox.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (langPrefUpdatedDialog == null) {
            langPrefUpdatedDialog = new PositiveNegativeDialog();
        }

        if (overlayPermissionNeededDialog == null) {
            overlayPermissionNeededDialog = new PositiveNegativeDialog();
            overlayPermissionNeededDialog.enableDoNotShowOption();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Stopped");

        // Visible dialogs are dismissed allowing state loss because this runs during stop, when a
        // normal dismiss could fail after state is saved. Callbacks are cleared and the fields are
        // set to null so they stop referencing this fragment, and onStart builds fresh dialogs.
        if (langPrefUpdatedDialog != null) {
            if (langPrefUpdatedDialog.isVisible()) {
                langPrefUpdatedDialog.dismissAllowingStateLoss();
            }

            langPrefUpdatedDialog.setCallback(null);
            langPrefUpdatedDialog = null;
        }

        if (overlayPermissionNeededDialog != null) {
            if (overlayPermissionNeededDialog.isVisible()) {
                overlayPermissionNeededDialog.dismissAllowingStateLoss();
            }

            overlayPermissionNeededDialog.setCallback(null);
            overlayPermissionNeededDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is only logged. No flag is saved, and later code calls
        // Settings.canDrawOverlays directly to check the permission.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            Log.d(TAG, "got result for overlay permission");

            // Only RESULT_OK counts as approval. Any other code, including cancel, is logged as
            // denied.
            boolean overlayPermissionApproved = (resultCode == Activity.RESULT_OK);

            if (overlayPermissionApproved) {
                Log.d(TAG, "overlay permission approved so will be able to auto restart");
            } else {
                Log.w(TAG, "overlay permission denied - will not be able to auto restart");
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the user to restart after a language change. Requires the fragment to be started,
     * because langPrefUpdatedDialog is null outside onStart to onStop.
     */
    public void showLanguagePrefIsUpdated() {
        Log.d(TAG, "Showing language been updated info dialog");
        String title = getString(R.string.st_language_changed_alert_title);
        String message = getString(R.string.st_language_changed_alert_message);
        String notNowBtn = getString(R.string.st_language_change_restart_later_btn);
        // The restart label is null on Android Q and later unless overlay permission is already
        // granted. Before Q it is always given.
        String restartNowBtn = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                Settings.canDrawOverlays(getActivity()) ?
                getString(R.string.st_language_change_restart_now_btn) : null;
        // The "later" label goes in the positive slot and the restart label in the negative slot.
        // This is why onNegBtnClicked, not onPosBtnClicked, performs the restart.
        langPrefUpdatedDialog.setText(title, message, notNowBtn, restartNowBtn);
        langPrefUpdatedDialog.setCallback(new PositiveNegativeDialog.Callback() {
            @Override
            public void onPosBtnClicked() {
                // Choosing "later" only refreshes the language row's summary from the newly chosen
                // value.
                updateCurrentLanguagePrefView();
            }

            @Override
            public void onNegBtnClicked(boolean isChecked) {
                // The toast is shown before restartApp so the user gets feedback while the app
                // restarts. The cast requires the host activity to be a BaseActivity.
                Toast.makeText(getActivity(), R.string.please_wait, Toast.LENGTH_LONG).show();
                ((BaseActivity) getActivity()).restartApp();
            }
        });
        langPrefUpdatedDialog.setCancelable(false);
        langPrefUpdatedDialog.show(getFragmentManager(), RESTART_APP_DIALOG_TAG);
    }

    //************************** Reminder related methods *****************************//
    public void resetStudyReminderPrefVal() {
        // -1 is the "no reminder" value. updateReminderPartByCurrentState treats any value that is
        // not greater than 0 as unset.
        getPreferenceManager().getSharedPreferences().edit().putLong("ReminderSchedulerService.pasm_key", -1).apply();
    }

    public void updateReminderPartByCurrentState() {
        // The stored value is a time in milliseconds. A positive value shows the reminder hour and
        // minute, and -1 or a missing key shows the reminder as off.
        long pasm = getPreferenceManager().getSharedPreferences().getLong("ReminderSchedulerService.pasm_key", -1);
        if (pasm > 0) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(pasm);
            int hours = time.get(Calendar.HOUR_OF_DAY);
            int minutes = time.get(Calendar.MINUTE);

            // Hour of day and minute are passed as integers in the device's time zone. A reminder
            // at 07:05 passes 7 and 5, and the format resource decides the padding.
            String firstLine = String.format(getString(R.string.settings_reminder_set_for_time_first_line_format), hours, minutes);
            StringBuilder summaryText = new StringBuilder(firstLine).
                    append("\n").
                    append(getString(R.string.settings_reminder_set_for_time_second_line));

            // A second fixed line is added under the time, and the switch is checked to match.
            reminderStatusPrefView.setSummaryOn(summaryText);
            reminderStatusPrefView.setChecked(true);

            // Update interaction part
            videOnReminderPrefView.setEnabled(true);
            ringOnReminderPrefView.setEnabled(true);
        } else {
            // With no reminder set, the vibrate and ringtone switches are unchecked and disabled,
            // so they cannot be left on without a reminder.
            reminderStatusPrefView.setChecked(false);

            // Update interaction part
            videOnReminderPrefView.setChecked(false);
            videOnReminderPrefView.setEnabled(false);
            ringOnReminderPrefView.setChecked(false);
            ringOnReminderPrefView.setEnabled(false);
        }
    }

    //************************** Home page related methods *****************************//
    public void setHomePageOptionOff() {
        // Only unchecks the switch. The stored chosen home page is not touched.
        homePagePrefView.setChecked(false);
    }

    /**
     * Sets the text shown while the switch is on. It does not change the checked state or any
     * stored value.
     */
    public void setHomePageOptionOn(String summaryText) {
        homePagePrefView.setSummaryOn(summaryText);
    }
}
