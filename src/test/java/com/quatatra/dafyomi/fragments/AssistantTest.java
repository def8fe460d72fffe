/*
 * Opens each reference list of the Assistant menu the way a user does: it clicks the item's row in
 * the menu activity, then builds the activity the click started from that intent. The tests then
 * check the first rows of each list, search filtering, the text size buttons, the long-press copy
 * and share dialog, and the Measurements page. clickAssistantItem and open are package-visible
 * static helpers. Filtering and redraws complete on the main looper, so Loopers.idleUntil waits
 * for the expected count before a value is read.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Assistant menu opens each reference list from its spreadsheet asset.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /** Clicks the menu row of item on the Assistant screen and returns the intent it starts. */
    static Intent clickAssistantItem(FragType item) {
        // A fresh menu activity is built on each call, so one test can open several lists in turn.
        Activity menu = Robolectric.buildActivity(AssitantsActivity.class).setup().get();
        ListView options = menu.findViewById(R.id.azarim_list_options);
        // The row position is the item's index in FragType.ASSISTANTS_MENU_ITEMS, so the menu's
        // rows must follow that array's order; an item missing from it gives -1 and the click
        // fails.
        int pos = java.util.Arrays.asList(FragType.ASSISTANTS_MENU_ITEMS).indexOf(item);
        // The row view is made through the adapter and passed to performItemClick, with the
        // position also used as the id, so the click does not depend on laid-out children.
        options.performItemClick(options.getAdapter().getView(pos, null, options), pos, pos);
        return shadowOf(menu).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // visible() attaches the window so the ListView lays out its rows and getChildAt returns
        // them.
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    @Test
    public void eachReferenceListShowsItsRows() {
        // Each entry holds the FragType name, the expected first line of the list's first row, and
        // its expected second line, or null where the second line is not checked.
        String[][] firstRows = {
                {"SagesHistory", "Hillel", "Nasi in the time of Herod; head of Beit Hillel."},
                {"HalachicConcepts", "Eruv", null}, {"TalmudicTerms", "Kal vachomer", null},
                {"RashiDictionary", "Bilaz", null}, {"SeferAruch", "Avik", null},
                {"RasheyTevot", "אמ\"ר", "אמר מר"}};
        for (String[] row : firstRows) {
            Intent intent = clickAssistantItem(FragType.valueOf(row[0]));
            assertEquals(BaseDictActivity.class.getName(), intent.getComponent().getClassName());
            BaseDictActivity list = open(BaseDictActivity.class, intent);
            ListView lv = list.findViewById(R.id.base_dictionary_list);
            // The list name is the failure message, so a list with fewer than three rows is named
            // in the report.
            assertTrue(row[0], lv.getAdapter().getCount() >= 3);
            TextView first = lv.getChildAt(0).findViewById(android.R.id.text1);
            assertEquals(row[1], first.getText().toString());
            if (row[2] != null) {
                TextView second = lv.getChildAt(0).findViewById(android.R.id.text2);
                // The second line is trimmed before comparing, so surrounding whitespace in the
                // row text does not fail the check.
                assertEquals(row[2], second.getText().toString().trim());
            }
        }
    }

    @Test
    public void searchNarrowsTheListAndANonMatchEmptiesIt() {
        BaseDictActivity list = open(BaseDictActivity.class, clickAssistantItem(FragType.SagesHistory));
        ListView lv = list.findViewById(R.id.base_dictionary_list);
        Toolbar toolbar = list.findViewById(R.id.base_activity_toolbar);
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        search.setQuery("Ha", false);
        // The list starts with four rows, so waiting for 0 or 1 means the filter has run before
        // the count is asserted; "Ha" matches no row, while "H" alone leaves one.
        Loopers.idleUntil(() -> lv.getAdapter().getCount() == 0 || lv.getAdapter().getCount() == 1);
        assertEquals(0, lv.getAdapter().getCount());
        search.setQuery("H", false);
        Loopers.idleUntil(() -> lv.getAdapter().getCount() == 1);
        search.setQuery("", false);
        // Clearing the query brings back all four rows; "Sh" then leaves only Shammai.
        Loopers.idleUntil(() -> lv.getAdapter().getCount() == 4);
        search.setQuery("Sh", false);
        Loopers.idleUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Shammai", ((TextView) lv.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void textSizeButtonsGrowAndShrinkTheRows() {
        BaseDictActivity list = open(BaseDictActivity.class, clickAssistantItem(FragType.TalmudicTerms));
        ListView lv = list.findViewById(R.id.base_dictionary_list);
        float start = ((TextView) lv.getChildAt(0).findViewById(android.R.id.text1)).getTextSize();
        list.findViewById(R.id.base_dictionary_inc_text_btn).performClick();
        list.findViewById(R.id.base_dictionary_inc_text_btn).performClick();
        // A condition that is already true just runs the main looper once, so the size change
        // reaches the rows before they are measured.
        Loopers.idleUntil(() -> true);
        float grown = ((TextView) lv.getChildAt(0).findViewById(android.R.id.text1)).getTextSize();
        assertTrue(grown > start);
        // Two increases and then five decreases end at the starting size, so the test expects
        // shrinking to stop at that size.
        for (int i = 0; i < 5; i++) {
            list.findViewById(R.id.base_dictionary_dec_text_btn).performClick();
        }
        Loopers.idleUntil(() -> true);
        assertEquals(start, ((TextView) lv.getChildAt(0).findViewById(android.R.id.text1)).getTextSize(), 0.01);
    }

    @Test
    public void longPressCopiesOrSharesTheRow() {
        BaseDictActivity list = open(BaseDictActivity.class, clickAssistantItem(FragType.RasheyTevot));
        ListView lv = list.findViewById(R.id.base_dictionary_list);
        lv.getChildAt(1).performLongClick();
        // Dialog item 0 copies the row: the clip holds the abbreviation, a blank line, the
        // expansion and a trailing newline.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ת\"ש\n\nתא שמע\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        lv.getChildAt(2).performLongClick();
        // Dialog item 1 shares the row through a chooser; the ACTION_SEND intent inside it starts
        // with the same abbreviation, blank line and expansion layout.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("ת\"ר\n\nתנו רבנן"));
    }

    @Test
    public void measurementsOpensItsPage() {
        Intent intent = clickAssistantItem(FragType.Measurements);
        // Measurements opens a web page activity rather than a list, and its title comes from the
        // measurements string resource.
        MeasurementsActivity page = open(MeasurementsActivity.class, intent);
        android.webkit.WebView web = page.findViewById(R.id.base_web_view_activity_webview);
        assertEquals("https://app.shas-portal.example/mobile/content.aspx?id=377", shadowOf(web).getLastLoadedUrl());
        assertEquals(page.getString(R.string.measurements), page.getTitle().toString());
    }
}
