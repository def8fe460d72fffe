/*
 * Checks the three-list choice in the Lessons screen using the LessonsTests helpers openLessons,
 * right, center, left, tap, count, rowText and rowWith. By default the order is masechet, then
 * daf, then magid. The sort-by-magid button turns it into magid, then masechet, then daf. The
 * language, type and magid filters in the preferences narrow the magidim shown for a daf.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Choosing a lesson in the Lessons screen. */
@RunWith(RobolectricTestRunner.class)
public class LessonsFragmentTest {

    @After
    public void endProcess() {
        LessonsTests.endProcess();
    }

    @Test
    public void choosesByMasechetThenDafThenMagidWithDurations() {
        LessonsFragment screen = openLessons().get();
        // Berachot is the first masechet in the right list.
        assertEquals("ברכות", rowText(right(screen), 0, android.R.id.text1));
        tap(right(screen), 0);
        tap(center(screen), 5); // daf 7
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        // English lessons first in an English locale
        assertEquals("Rabbi David Stern", rowText(left(screen), 0, R.id.titleText));
        // Worked through: 131 + 7*17 + 86*7 = 131 + 119 + 602 = 852, and 852 % 1500 = 852. Adding
        // 1500 gives 2352 s, which shows as 39:12. The same 2352_000 appears in
        // LessonsShareResumeTest.
        int row = rowWith(left(screen), R.id.titleText, "בנימין לוי");
        // the stand-in's lesson of magid 86 (asked as 42) on Berachot daf 7: 1500 + (131 + 7 * 17 + 86 * 7) % 1500 s
        assertEquals("עברית שמע | 39:12", rowText(left(screen), row, R.id.addressText));
    }

    @Test
    public void choosesByMagidThenMasechetThenDaf() {
        // With auto-play off, choosing the daf at the end opens the lesson's details without
        // starting the player.
        prefs().edit().putBoolean("settings_auto_play_lesson_key", false).commit();
        LessonsFragment screen = openLessons().get();
        // After the switch, the right list fills with magidim in the background, so the test waits
        // for rows.
        screen.findViewById(R.id.lessons_screen_sort_by_magid).performClick();
        Loopers.idleUntil(() -> count(right(screen)) > 0);
        tap(right(screen), rowWith(right(screen), R.id.titleText, "Rabbi David Stern"));
        // Rabbi David Stern's lessons cover five masechtot.
        assertEquals(5, count(center(screen)));
        tap(center(screen), 3); // the magid's fourth masechet, Sanhedrin (24)
        // In this list the dapim start at 2, so index i is daf i + 2, just as index 5 was daf 7
        // above.
        tap(left(screen), 10); // daf 12
        Loopers.idleUntil(() -> screen.findViewById(R.id.magidName) != null);
        assertEquals("Rabbi David Stern", ((TextView) screen.findViewById(R.id.magidName)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.masechtName)).getText().toString().contains("Sanhedrin"));
    }

    @Test
    public void lessonFiltersOfTheSettingsNarrowTheMagidim() {
        // The filters are read each time a daf is tapped. Every change below therefore takes
        // effect on the next center tap without reopening the screen.
        prefs().edit().putStringSet("settings_filter_lessons_by_lang_all_selected_key", Collections.singleton("ji")).commit();
        LessonsFragment screen = openLessons().get();
        tap(right(screen), 0);
        tap(center(screen), 0);
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        assertEquals(1, count(left(screen)));
        assertEquals("הרב גבריאל פרידמן", rowText(left(screen), 0, R.id.titleText));

        // The language filter is removed and a type filter of video is put in its place.
        prefs().edit().remove("settings_filter_lessons_by_lang_all_selected_key")
                .putString("settings_filter_lessons_by_type_selected_key", "video").commit();
        tap(center(screen), 1);
        Loopers.idleUntil(() -> count(left(screen)) == 1);
        assertTrue(rowText(left(screen), 0, R.id.addressText).startsWith("עברית וידאו"));

        prefs().edit().remove("settings_filter_lessons_by_type_selected_key")
                .putStringSet("settings_filter_lessons_by_magid_all_selected_key", Collections.singleton("86")).commit();
        tap(center(screen), 2);
        Loopers.idleUntil(() -> count(left(screen)) == 1);
        assertEquals("הרב בנימין לוי", rowText(left(screen), 0, R.id.titleText));
    }

    /**
     * The default preferences that the Lessons tests and LessonsShareResumeTest edit before
     * opening the screen.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
