/*
 * Tests the personal settings screen as a user would: the SettingsScreen helpers open it, tap a
 * preference by key, pick a row in a list or answer a dialog. After each action the tests check
 * what was stored in the shared preferences, what summary the preference shows, and how other
 * screens built afterwards read that setting. This covers keep-screen-on, kept last positions,
 * list choices, switches, home page, language with its overlay permission and restart, lesson
 * filters, notifications, log sharing and the donation page. The default locale is reset after
 * each test because the language test changes it.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.SettingsScreen.answerMultiSelect;
import static com.quatatra.dafyomi.fragments.SettingsScreen.answerTextItems;
import static com.quatatra.dafyomi.fragments.SettingsScreen.key;
import static com.quatatra.dafyomi.fragments.SettingsScreen.open;
import static com.quatatra.dafyomi.fragments.SettingsScreen.pickInList;
import static com.quatatra.dafyomi.fragments.SettingsScreen.pref;
import static com.quatatra.dafyomi.fragments.SettingsScreen.prefs;
import static com.quatatra.dafyomi.fragments.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.AppStarts;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.FreshCatalogApp;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.SplashScreen;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.LastKeptFactory;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.LastLessonData;
import com.quatatra.dafyomi.views.ShasNoteView;
import com.quatatra.dafyomi.views.SpeedFactorSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsActivityTest {

    /**
     * Fragment tags of the screen's choice dialogs; the tests pass them to the answer helpers so
     * each one finds its dialog.
     */
    private static final String HOME_DIALOG = "PersonalSettingsActivity.HOME_PAGE_PREFERRED_DIALOG_TAG";
    private static final String LANG_DIALOG = "PersonalSettingsActivity.LANG_FILTER_SELECT_DIALOG_TAG";
    private static final String TYPE_DIALOG = "PersonalSettingsActivity.LESSON_TYPE_FILTER_SELECT_DIALOG_TAG";
    private static final String MAGID_DIALOG = "PersonalSettingsActivity.MAGID_SHIUR_FILTER_SELECT_DIALOG_TAG";

    /**
     * The application of the current test, read once for this test instance, for preferences,
     * strings and files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The language test switches the app to Hebrew; the other tests compare English summaries such
     * as "Landscape", so the default locale goes back to US after each test.
     */
    @After
    public void deviceLanguage() {
        Locale.setDefault(Locale.US);
    }

    private static <T extends Activity> T screen(Class<T> type) {
        // Builds another screen from a plain explicit intent, taking it through its setup, to see
        // how it reads a setting that was just stored.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static boolean keepsScreenOn(Activity a) {
        // True only when the keep-screen-on bit is set in the window's layout flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void aRecreatedScreenShowsOneSettingsList() {
        PersonalSettingsActivity settings = Robolectric.buildActivity(PersonalSettingsActivity.class,
                new Intent(context, PersonalSettingsActivity.class)).setup().recreate().get();
        // Recreating must not add a second settings list on top of the restored one, so exactly
        // one SettingsFragment may remain once the looper has idled.
        Loopers.idleUntil(() -> true);
        assertEquals(1, settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).count());
    }

    @Test
    public void keepScreenOnIsFollowedByTheScreens() {
        PersonalSettingsActivity settings = open();
        // The setting is on by default, so the screen keeps the display on before any tap.
        assertTrue(keepsScreenOn(settings));

        tap(settings, key(R.string.settings_screen_on_key));

        assertFalse(prefs().getBoolean(key(R.string.settings_screen_on_key), true));
        assertFalse(keepsScreenOn(settings));
        // A QA screen built after the change must read the stored value too, not only the settings
        // screen that was open.
        assertFalse(keepsScreenOn(screen(QAFragment.class)));
    }

    @Test
    public void turningKeepLastOffClearsWhatWasKept() {
        LastKeptFactory kept = LastKeptFactory.getInstance();
        // Seeds all three kept records with page 5 of the first masechet, marked valid, and a
        // bookmark for masechet 3, so that each switch has something to clear.
        for (LastLessonData data : Arrays.asList(kept.getKeptPage(), kept.getKeptContentLocation(),
                kept.getKeptBriefPageLocation())) {
            data.setMasechet(DYApp.getAll().get(0));
            data.setPage(5, true);
            data.saveData();
            data.markValid();
        }
        BookmarkedLessonParams bookmark = new BookmarkedLessonParams();
        bookmark.masehetId = 3;
        bookmark.storeInSharedPref(context);
        PersonalSettingsActivity settings = open();

        for (int keyRes : new int[]{R.string.settings_last_page_key, R.string.settings_last_content_page_key,
                R.string.settings_last_brief_page_key, R.string.settings_last_pos_key}) {
            tap(settings, key(keyRes));
            // Each of these switches is off at the start, so the first tap stores true and the
            // second stores false; clearing is tied to the off step.
            assertTrue(prefs().getBoolean(key(keyRes), false));
            tap(settings, key(keyRes));
            assertFalse(prefs().getBoolean(key(keyRes), true));
        }

        // The kept records are loaded again from storage, so the checks read what was saved and
        // not the values set on them above.
        kept.loadPageData();
        kept.loadContentLocationData();
        kept.loadBriefPageLocationData();
        assertFalse(kept.hasPageKept());
        assertFalse(kept.hasContentMasehetKept());
        assertFalse(kept.hasBriefPageMasehetKept());
        assertFalse(BookmarkedLessonParams.loadAndBuildFromSharedPref(context).isValid());
    }

    @Test
    public void listsStoreTheChoiceShowItAndTheScreensFollowIt() {
        PersonalSettingsActivity settings = open();

        tap(settings, key(R.string.settings_shas_default_type_key));
        // pickInList takes the row index in the open list. Row 2 of page type stores "2", row 2 of
        // orientation stores "Landscape", row 4 of speed stores "1.5", row 1 of audio skip stores
        // "10", and row 6 of video skip shows 60 seconds in the summary.
        pickInList(2);
        tap(settings, key(R.string.settings_shas_default_orientation_key));
        pickInList(2);
        tap(settings, key(R.string.settings_player_default_speed_factor_key));
        pickInList(4);
        tap(settings, key(R.string.settings_audio_lesson_custom_skip_value_key));
        pickInList(1);
        tap(settings, key(R.string.settings_video_lesson_custom_skip_value_key));
        pickInList(6);

        assertEquals("2", prefs().getString(key(R.string.settings_shas_default_type_key), null));
        assertEquals("Default page view: Plain text with Rashi and Tosfot",
                pref(settings, key(R.string.settings_shas_default_type_key)).getSummary().toString());
        assertEquals("Landscape", prefs().getString(key(R.string.settings_shas_default_orientation_key), null));
        // Only create() runs, so the requested orientation is already landscape when the page
        // screen is created.
        ShasFragment shas = Robolectric.buildActivity(ShasFragment.class, new Intent(context, ShasFragment.class)).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shas.getRequestedOrientation());
        assertEquals("1.5", prefs().getString(key(R.string.settings_player_default_speed_factor_key), null));
        assertEquals("Default play speed: 1.5",
                pref(settings, key(R.string.settings_player_default_speed_factor_key)).getSummary().toString());
        // A new speed spinner opens at row 4, the row of the stored 1.5.
        assertEquals(4, new SpeedFactorSpinner(settings).getSelectedItemPosition());
        assertEquals("10", prefs().getString(key(R.string.settings_audio_lesson_custom_skip_value_key), null));
        assertEquals("Skip amount in seconds: 60",
                pref(settings, key(R.string.settings_video_lesson_custom_skip_value_key)).getSummary().toString());
    }

    @Test
    public void switchesAreReadByTheScreensThatShowThem() {
        PersonalSettingsActivity settings = open();
        // One tap each flips these three switches from their defaults: the siyum counter and the
        // page note change what other screens show, and auto-play ends stored as false.
        tap(settings, key(R.string.settings_siyum_counter_key));
        tap(settings, key(R.string.settings_shas_page_note_key));
        tap(settings, key(R.string.settings_auto_play_lesson_key));

        TextView todaysDaf = screen(HomeFragment.class).findViewById(R.id.currMasecht);
        assertTrue(todaysDaf.getText().toString(), todaysDaf.getText().toString().contains("Siyum HaShas"));
        ShasNoteView noteButton = new ShasNoteView(settings, null);
        // With the page note switched off, the note view hides itself on update, here for page 10.
        noteButton.update(10);
        assertEquals(View.GONE, noteButton.getVisibility());
        assertFalse(prefs().getBoolean(key(R.string.settings_auto_play_lesson_key), true));
    }

    @Test
    public void chosenHomePageOpensAfterTheSplash() {
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_home_page_key));
        // Row 2 of the home page dialog is item 3 of HOME_SLIDE_MENU_ITEMS, so the stored choice
        // and the switch's summary are that item's title, the calendar.
        answerTextItems(settings, HOME_DIALOG, 2);

        String calendar = context.getString(FragType.HOME_SLIDE_MENU_ITEMS[3].title);
        assertEquals(calendar, prefs().getString(key(R.string.home_page_chosen_key), null));
        assertEquals(calendar, ((SwitchPreference) pref(settings, key(R.string.settings_home_page_key))).getSummaryOn());

        HomeFragment home = screen(HomeFragment.class);
        // A home screen built after the choice starts the chosen item's screen at once.
        assertEquals(FragType.HOME_SLIDE_MENU_ITEMS[3].activityClass.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(settings, key(R.string.settings_home_page_key));
        // Turning the switch off again removes the stored choice.
        assertNull(prefs().getString(key(R.string.home_page_chosen_key), null));
    }

    @Test
    public void cancellingTheHomePageDialogTurnsTheSwitchOff() {
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_home_page_key));
        // -1 answers the dialog without a choice, which turns the switch back off, both in storage
        // and on screen.
        answerTextItems(settings, HOME_DIALOG, -1);

        assertFalse(prefs().getBoolean(key(R.string.settings_home_page_key), true));
        assertFalse(((SwitchPreference) pref(settings, key(R.string.settings_home_page_key))).isChecked());
    }

    @Test
    public void changingTheLanguageRestartsTheAppInIt() {
        // With the overlay permission granted, tapping language goes straight to the language
        // list, without the ask dialog.
        ShadowSettings.setCanDrawOverlays(true);
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_language_pref_key));
        // Row 1 of the language list is Hebrew, stored as "iw".
        pickInList(1);

        assertEquals("iw", prefs().getString(key(R.string.settings_language_pref_key), null));
        AlertDialog restart = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsFragment.RESTART_APP_DIALOG_TAG")).getDialog();
        // In the restart dialog the negative button is the one that restarts: the next started
        // screen is the splash with CLEAR_TASK, so the whole task starts over.
        restart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SettingsScreen.idle();

        Intent restarted = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restarted.getComponent().getClassName());
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        HomeFragment home = AppStarts.startHome();
        // Both sides go through the same Locale constructor, so the check holds whether the
        // runtime reports Hebrew as "iw" or "he".
        assertEquals(new Locale("iw").getLanguage(),
                home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The grid is laid out left to right, so its first row, read from the right, is Shas, Lessons, Content, Forum
        GridView grid = home.findViewById(R.id.homeButtonsGrid);
        String[] firstRowFromTheLeft = {"פורום", "תכנים", "שיעורים", "ש״ס"};
        for (int i = 0; i < firstRowFromTheLeft.length; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(firstRowFromTheLeft[i],
                    ((TextView) cell.findViewById(R.id.home_menu_button_cell_title)).getText().toString());
            // All four cells share the first cell's top, and each lies right of the one before it,
            // so together they form one row read from the left.
            assertEquals(grid.getChildAt(0).getTop(), cell.getTop());
            assertTrue(i == 0 || cell.getLeft() > grid.getChildAt(i - 1).getLeft());
        }
        // A settings screen opened after the restart shows its toolbar title in Hebrew as well.
        assertEquals("הגדרות", ((Toolbar) open().findViewById(R.id.base_activity_toolbar)).getTitle().toString());
    }

    @Test
    public void languageAsksForTheOverlayPermissionUntilToldNotTo() {
        // Without the overlay permission, tapping language first shows a dialog asking for it.
        ShadowSettings.setCanDrawOverlays(false);
        PersonalSettingsActivity settings = open();

        tap(settings, key(R.string.settings_language_pref_key));
        AlertDialog ask = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsFragment.OVERLAY_PERMISSION_DIALOG_TAG")).getDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsScreen.idle();
        // The positive button opens the system's overlay permission screen, started for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        tap(settings, key(R.string.settings_language_pref_key));
        ask = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsFragment.OVERLAY_PERMISSION_DIALOG_TAG")).getDialog();
        ((CheckBox) ask.findViewById(R.id.do_not_show_again_cb_checkbox)).setChecked(true);
        // With "do not show again" checked, the negative button stores that choice, and the next
        // tap opens the list without asking.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SettingsScreen.idle();
        assertTrue(prefs().getBoolean("SettingsFragment.PREF_ASKED_NOT_SHOW_OVERLAY_NEEDED", false));

        tap(settings, key(R.string.settings_language_pref_key));
        // Row 2 of the language list is English, stored as "en".
        pickInList(2);
        assertEquals("en", prefs().getString(key(R.string.settings_language_pref_key), null));
    }

    @Test
    @Config(application = FreshCatalogApp.class)
    public void lessonFiltersAreStoredAndCleared() {
        // The app starts with a fresh catalog, so the test waits until its version is stored
        // before it reads the lesson teachers.
        Loopers.idleUntil(() -> AppDataManager.getLatestVersion(context) != null);
        Lesson magid = DYApp.getMegidimOnlyAudio().get(0);
        PersonalSettingsActivity settings = open();

        tap(settings, key(R.string.settings_filter_lessons_by_lang_on_off_key));
        // Rows 0 and 3 of the language dialog are stored as the set of "iw" and "en"; row 1 of the
        // type dialog as "video"; row 0 of the teacher dialog as the id of the first audio-only
        // teacher.
        answerMultiSelect(settings, LANG_DIALOG, 0, 3);
        tap(settings, key(R.string.settings_filter_lessons_by_type_on_off_key));
        answerTextItems(settings, TYPE_DIALOG, 1);
        tap(settings, key(R.string.settings_filter_lessons_by_magid_on_off_key));
        answerMultiSelect(settings, MAGID_DIALOG, 0);

        assertEquals(new HashSet<>(Arrays.asList("iw", "en")),
                prefs().getStringSet(key(R.string.settings_filter_lessons_by_lang_all_selected_key), null));
        assertEquals("video", prefs().getString(key(R.string.settings_filter_lessons_by_type_selected_key), null));
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(magid.magidShiorId))),
                prefs().getStringSet(key(R.string.settings_filter_lessons_by_magid_all_selected_key), null));
        assertSummaryOn(settings, R.string.settings_filter_lessons_by_lang_on_off_key, "Hebrew", "English");
        assertSummaryOn(settings, R.string.settings_filter_lessons_by_type_on_off_key, "Video");
        assertSummaryOn(settings, R.string.settings_filter_lessons_by_magid_on_off_key, magid.magidShior);

        tap(settings, key(R.string.settings_filter_lessons_by_lang_on_off_key));
        tap(settings, key(R.string.settings_filter_lessons_by_type_on_off_key));
        // Turning each filter switch off removes its stored selection.
        tap(settings, key(R.string.settings_filter_lessons_by_magid_on_off_key));
        assertNull(prefs().getStringSet(key(R.string.settings_filter_lessons_by_lang_all_selected_key), null));
        assertNull(prefs().getString(key(R.string.settings_filter_lessons_by_type_selected_key), null));
        assertNull(prefs().getStringSet(key(R.string.settings_filter_lessons_by_magid_all_selected_key), null));
    }

    private static void assertSummaryOn(PersonalSettingsActivity settings, int keyRes, String... parts) {
        // The switch must be on, and its on-summary must contain each part; a failure message
        // shows the whole summary.
        SwitchPreference filter = (SwitchPreference) pref(settings, key(keyRes));
        assertTrue(filter.isChecked());
        for (String part : parts) {
            assertTrue(filter.getSummaryOn() + " lacks " + part, filter.getSummaryOn().toString().contains(part));
        }
    }

    @Test
    public void cancellingALessonFilterTurnsItsSwitchOff() {
        PersonalSettingsActivity settings = open();
        tap(settings, key(R.string.settings_filter_lessons_by_lang_on_off_key));
        // The multi-select dialogs are answered with no rows and the type dialog with -1; all
        // three switches then stay off, and no type is stored.
        answerMultiSelect(settings, LANG_DIALOG);
        tap(settings, key(R.string.settings_filter_lessons_by_type_on_off_key));
        answerTextItems(settings, TYPE_DIALOG, -1);
        tap(settings, key(R.string.settings_filter_lessons_by_magid_on_off_key));
        answerMultiSelect(settings, MAGID_DIALOG);

        for (int keyRes : new int[]{R.string.settings_filter_lessons_by_lang_on_off_key,
                R.string.settings_filter_lessons_by_type_on_off_key, R.string.settings_filter_lessons_by_magid_on_off_key}) {
            assertFalse(prefs().getBoolean(key(keyRes), true));
        }
        assertNull(prefs().getString(key(R.string.settings_filter_lessons_by_type_selected_key), null));
    }

    @Test
    public void notificationsSwitchOptsOutOfPushAndBackIn() {
        PersonalSettingsActivity settings = open();
        // The preferences file the push opt-out is written to, read directly under the key
        // "opted_out".
        android.content.SharedPreferences batch = context.getSharedPreferences("batch_stand_in", Context.MODE_PRIVATE);

        tap(settings, key(R.string.settings_app_notifications_key));
        // Turning notifications off opts out of push; turning them on again opts back in.
        assertTrue(batch.getBoolean("opted_out", false));

        tap(settings, key(R.string.settings_app_notifications_key));
        assertFalse(batch.getBoolean("opted_out", true));
    }

    @Test
    public void fourTapsOnTheVersionShareTheLog() throws Exception {
        PersonalSettingsActivity settings = open();
        View version = settings.findViewById(R.id.personal_settings_app_version);
        for (int i = 0; i < 3; i++) {
            version.performClick();
        }
        // Three taps start nothing; only the fourth shares the log.
        assertNull(shadowOf(settings).getNextStartedActivity());

        version.performClick();

        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share goes to the mail app package the intent names, with the log passed as a
        // content URI of the app's own file provider authority.
        assertEquals("com.google.android.gm", share.getPackage());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quatatra.dafyomi.provider", log.getAuthority());
        File logFile = new File(new File(context.getFilesDir(), "log"), "dafYomi.log");
        // The shared log is the file log/dafYomi.log in the app's files dir, and it begins with
        // the device line.
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).startsWith("Device:"));
    }

    @Test
    public void donationButtonOpensItsPage() {
        PersonalSettingsActivity settings = open();
        // The donation button is found by its literal preference key rather than by a string
        // resource.
        tap(settings, "personal_settings_donation_btn_key");

        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The button opens its page in the browser with a view intent.
        assertEquals("https://app.lessons.example/mobile/content.aspx?id=270", browser.getDataString());
    }
}
