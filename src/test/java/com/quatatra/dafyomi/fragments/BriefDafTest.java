/*
 * Drives BriefDafFragment through the Screens helpers. The first test picks a masechet and daf in
 * PickPageDialog and reads the summary once it no longer shows the loading text. The second test
 * turns on the keep-last-page setting, picks a page, and opens the screen again. It expects that
 * second opening to skip the dialog and come back on the same page with its summary.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.dialogs.PickPageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PageInShort → pick a page → its summary; the kept page when the setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class BriefDafTest {

    /**
     * Positions in the dialog's masechet list; daf positions start at daf 2, so position 0 shows
     * as "Daf 2".
     */
    private static final int BERACHOT = 0;
    private static final int SHABBAT = 1;

    private static String summaryOf(BriefDafFragment screen) {
        TextView summary = screen.findViewById(R.id.brief_daf_summary);
        String loading = RuntimeEnvironment.getApplication().getString(R.string.loading);
        // The summary arrives after the pick, so this waits until the text differs from the
        // loading string; a summary equal to that string would never end the wait.
        Loopers.idleUntil(() -> !loading.contentEquals(summary.getText()));
        return summary.getText().toString();
    }

    private static void pick(BriefDafFragment screen, int masechet, int daf) {
        // The dialog is opened by the button only when it is not already showing, because with the
        // keep setting on and no kept page the screen opens it by itself.
        if (Screens.dialog(screen, PickPageDialog.class) == null) {
            screen.findViewById(R.id.brief_daf_pick_page_btn).performClick();
            Loopers.idleUntil(() -> Screens.dialog(screen, PickPageDialog.class) != null);
        }
        Screens.pickPage(screen, masechet, daf);
    }

    @Test
    public void pickedPageShowsItsSummaryOrThatItHasNone() {
        BriefDafFragment screen = Screens.open(BriefDafFragment.class);

        pick(screen, BERACHOT, 0);
        assertEquals("Berachot Daf 2", ((Button) screen.findViewById(R.id.brief_daf_pick_page_btn)).getText().toString());
        assertEquals("From when is the evening Shema read? From the time the priests enter to eat their teruma.",
                summaryOf(screen));
        pick(screen, BERACHOT, 1);
        assertEquals("The night has three watches, and at each the Holy One roars like a lion.", summaryOf(screen));
        pick(screen, BERACHOT, 2);
        // A page that has no summary shows the no_results_found text in its place.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_results_found), summaryOf(screen));
    }

    @Test
    public void keptPageOpensWithItsSummary() {
        // commit() writes the setting at once, so the screen reads it on creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_last_brief_page_key), true)
                .commit();
        BriefDafFragment first = Screens.open(BriefDafFragment.class);
        // The setting is on but no page has been kept yet, so the dialog opens without a click.
        assertNotNull(Screens.dialog(first, PickPageDialog.class));
        pick(first, SHABBAT, 0);
        // Waiting for the summary lets the pick complete before the screen is opened again.
        summaryOf(first);

        BriefDafFragment again = Screens.open(BriefDafFragment.class);
        // A null dialog shows the second opening went straight to the kept page.
        assertNull(Screens.dialog(again, PickPageDialog.class));
        assertEquals("Shabbat Daf 2", ((Button) again.findViewById(R.id.brief_daf_pick_page_btn)).getText().toString());
        assertEquals("The ways of carrying out on Shabbat are two that are four inside and two that are four outside.",
                summaryOf(again).trim());
    }
}
