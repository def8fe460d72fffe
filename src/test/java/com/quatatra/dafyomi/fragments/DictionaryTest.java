/*
 * Tests the dictionary screen under Robolectric. Setup builds and shows the activity, and it waits
 * until the wait indicator is gone and the list has laid-out rows; teardown then pauses, stops and
 * destroys it. One test steps the toolbar search view through prefixes and copies an entry through
 * its long-press dialog. It then switches direction and searches again. The other test opens the
 * translator pane and checks each sample phrase in both directions.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Aramaic–Hebrew dictionary, its search, direction switch and phrase translator.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /**
     * Kept so close can take the activity down through pause, stop and destroy after each test.
     */
    private ActivityController<DictionaryFragment> controller;
    private DictionaryFragment dict;
    private ListView list;
    private Toolbar toolbar;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(DictionaryFragment.class,
                new Intent(RuntimeEnvironment.getApplication(), DictionaryFragment.class)).setup().visible();
        dict = controller.get();
        list = dict.findViewById(R.id.dictList);
        toolbar = dict.findViewById(R.id.base_activity_toolbar);
        View wait = dict.findViewById(R.id.frag_dictionary_wait_indicator);
        // Both conditions matter: the indicator can be gone before the ListView has children, and
        // cell reads use getChildAt.
        Loopers.idleUntil(() -> wait.getVisibility() == View.GONE && list.getChildCount() > 0);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private String cell(int row, int id) {
        // Reads a laid-out child rather than an adapter item, so it works only for rows on screen;
        // callers wait for the child count first.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void search(SearchView search, String query, int expectedRows) {
        search.setQuery(query, false);
        // setQuery with false submits nothing, so filtering follows the text change alone. Waiting
        // on both counts ensures the filter has run and its rows exist as views.
        Loopers.idleUntil(() -> list.getAdapter().getCount() == expectedRows && list.getChildCount() == expectedRows);
    }

    @Test
    public void looksUpByPrefixInBothDirections() {
        // Eight entries in the first direction. Prefix "מ" leaves two, "מלכ" one and "ש" none.
        assertEquals(8, list.getAdapter().getCount());
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        search(search, "מ", 2);
        assertEquals("מַאי", cell(0, R.id.dictionary_cell_key));
        assertEquals("מָה;מַהוּ", cell(0, R.id.dictionary_cell_value));
        assertEquals("מַלְכָּא", cell(1, R.id.dictionary_cell_key));
        assertEquals("(ברכות ז.)", cell(1, R.id.dictionary_cell_key_source));
        search(search, "מלכ", 1);
        search(search, "ש", 0);

        // long press on an entry copies it
        search(search, "אב", 1);
        list.getChildAt(0).performLongClick();
        // Item 0 of the long-press dialog copies the entry. The clip holds key and source on the
        // first line and the value on the second.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) dict.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("אַבָּא (ברכות יח:)\nאָב;אַבָּא", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Collapsing the search restores all 8 rows. The direction switch then leaves 6, and
        // search in that direction matches the Hebrew side.
        searchItem.collapseActionView();
        Loopers.idleUntil(() -> list.getAdapter().getCount() == 8);
        dict.findViewById(R.id.frag_dictionary_switch_trans_direction).performClick();
        Loopers.idleUntil(() -> list.getAdapter().getCount() == 6);
        searchItem.expandActionView();
        search(search, "כ", 1);
        assertEquals("כָּאן", cell(0, R.id.dictionary_cell_key));
        assertEquals("הָכָא", cell(0, R.id.dictionary_cell_value));
        assertEquals("(ברכות ג.)", cell(0, R.id.dictionary_cell_value_source));
    }

    @Test
    public void translatesAPhraseWordByWord() {
        // The translate item flips the view switcher to child 1. Output then follows each setText
        // with no button pressed.
        toolbar.getMenu().performIdentifierAction(R.id.menu_translate, 0);
        assertEquals(1, ((android.widget.ViewSwitcher) dict.findViewById(R.id.switcher)).getDisplayedChild());
        TextView in = dict.findViewById(R.id.ketaInputText);
        TextView out = dict.findViewById(R.id.ketaOutputText);
        // Each pair is input and expected output; the input also serves as the assertion message,
        // so a failure names its case.
        String[][] arToHe = {
                {"מאי טעמא", "מָה הַטַּעַם"},   // a whole phrase
                {"דמלכא", "שהַמֶּלֶךְ"},        // a one-letter prefix
                {"אבא אמר ", "אָב אָמַר"},      // word by word, first option
                {"תנא", "שָׁנָה "},              // text before "("
                {"מלכא לוי", "הַמֶּלֶךְ לוי"},    // an unknown word stays
        };
        for (String[] c : arToHe) {
            in.setText(c[0]);
            assertEquals(c[0], c[1], out.getText().toString());
        }
        // Switching direction clears the output and retitles the input as Hebrew. The ש prefix
        // then comes out as ד, as the last case shows.
        dict.findViewById(R.id.frag_dictionary_switch_trans_direction).performClick();
        assertEquals("", out.getText().toString());
        assertEquals(dict.getString(R.string.lay_hebrew), ((TextView) dict.findViewById(R.id.ketaInputTitle)).getText().toString());
        in.setText("יש כאן");
        assertEquals("אִיכָּא הָכָא", out.getText().toString());
        in.setText("שהמלך");
        assertEquals("דמַלְכָּא", out.getText().toString());
    }
}
