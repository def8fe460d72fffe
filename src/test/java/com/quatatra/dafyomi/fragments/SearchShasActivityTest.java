/*
 * Drives the Shas search screen against the page texts the test data serves. setUp binds the
 * lessons service and resets the shared content managers before each test, keeping the service in
 * a field. search types a phrase, taps search and waits for rows or for the no-results text; row
 * binds a new view holder for any adapter position, so rows off screen can be read too; choose
 * opens a field's list dialog, lays its list out by hand and taps an entry and OK. The tests cover
 * loading further result pages by scrolling, opening a result on the Shas page with the phrase
 * marked, a narrowed search and an empty one.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.Loopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Search Shas against the stand-in's page texts: "אור הנר" is in 7 sources of Berakhot 2a-3a
 * and Shabbat 2a, answered 3 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchShasActivityTest {

    /** Held: the Shas screen's binder keeps it weakly. */
    private LessonsLocalDBService lessonsService;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, since the content managers are singletons that would otherwise
        // keep pages from an earlier test.
        lessonsService = ShasTestProcess.start(RuntimeEnvironment.getApplication());
    }

    private SearchShasActivity open() {
        return Robolectric.buildActivity(SearchShasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchShasActivity.class)).setup().visible().get();
    }

    private static RecyclerView search(SearchShasActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_shas_text_value)).setText(text);
        search.findViewById(R.id.search_shas_search_btn).performClick();
        RecyclerView results = search.findViewById(R.id.search_shas_result_list);
        // Either outcome ends the wait: a search with no matches shows the no-results text and
        // never adds a row.
        idleUntil(() -> results.getAdapter().getItemCount() > 0
                || search.findViewById(R.id.search_shas_no_results_text).getVisibility() == View.VISIBLE);
        return results;
    }

    /** The row the list shows for result i: its title and its quote. */
    private static View row(RecyclerView results, int i) {
        // The holder is created and bound by hand, outside layout, so results past the visible
        // rows can be read; view type 0 is used for every row.
        RecyclerView.ViewHolder holder = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String title(RecyclerView results, int i) {
        return ((TextView) row(results, i).findViewById(R.id.shas_search_result_item_page_src)).getText().toString();
    }

    /** Picks an item of the TextItemsListDialog the view opens, and presses its OK button. */
    private static void choose(SearchShasActivity search, int viewId, String tag, int index) {
        search.findViewById(viewId).performClick();
        // The click only posts the dialog fragment; idling commits it so findFragmentByTag finds
        // it.
        shadowOf(search.getMainLooper()).idle();
        View dialog = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog().getWindow().getDecorView();
        RecyclerView list = dialog.findViewById(R.id.text_items_dialog_list);
        // A dialog list never gets a real layout pass here, so it is measured unbounded and laid
        // out in a 1000 by 5000 box; without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(120).performClick();
        dialog.findViewById(R.id.text_items_dialog_ok_button).performClick();
        shadowOf(search.getMainLooper()).idle();
    }

    @Test
    public void findsPagesThroughTheResultsAndOpensOneWithThePhraseMarked() {
        SearchShasActivity search = open();
        RecyclerView results = search(search, "אור הנר");
        // the three results fit the screen, so the next results page loads at once
        idleUntil(() -> results.getAdapter().getItemCount() == 6);
        // a screen with room for two results and a half
        results.getLayoutParams().height = results.getChildAt(0).getHeight() * 5 / 2;
        // Without requestLayout the new height would not take effect and every result would stay
        // visible.
        results.requestLayout();
        // The user scrolls up and down the list: each time its end shows, the next results page loads
        int[] scrolls = {0};
        // Even attempts scroll to the top and odd ones to the last row, so the list's end keeps
        // coming back into view; e.g. with 6 rows the second attempt scrolls to 5, which loads the
        // seventh result.
        idleUntil(() -> {
            results.scrollToPosition(scrolls[0]++ % 2 == 0 ? 0 : results.getAdapter().getItemCount() - 1);
            return results.getAdapter().getItemCount() == 7;
        });
        assertEquals("ברכות ב ע\"א-גמרא", title(results, 0));
        assertEquals("ברכות ב ע\"א-רש\"י", title(results, 1));
        assertEquals("שבת ב ע\"א-גמרא", title(results, 6));
        Spanned quote = (Spanned) ((TextView) row(results, 6).findViewById(R.id.shas_search_result_item_text)).getText();
        // The first background span marks the phrase, so its start must equal the phrase's index
        // in the quote.
        int mark = quote.getSpanStart(quote.getSpans(0, quote.length(), BackgroundColorSpan.class)[0]);
        assertEquals(quote.toString().indexOf("אור הנר"), mark);

        // The row at 6 is scrolled into view and laid out so it has a holder to click.
        results.scrollToPosition(6);
        shadowOf(search.getMainLooper()).idle();
        results.findViewHolderForAdapterPosition(6).itemView.performClick();
        Intent shas = shadowOf(search).getNextStartedActivity();
        // The search screen only records the intent, so the Shas page is built from it.
        ShasFragment page = Robolectric.buildActivity(ShasFragment.class, shas).setup().visible().get();
        ViewPager pager = page.findViewById(R.id.shas_screen_pager);
        idleUntil(() -> {
            // instantiateItem is used here to reach the fragment of the current page, whose view
            // holds the Talmud text.
            View view = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            // The page's text arrives after setup, so the wait ends on a word the loaded Talmud
            // text contains.
            return view != null && ((TextView) view.findViewById(R.id.shas_page_rashi_tosfot_text_talmud_tv))
                    .getText().toString().contains("יציאות");
        });
        View view = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        Spanned talmud = (Spanned) ((TextView) view.findViewById(R.id.shas_page_rashi_tosfot_text_talmud_tv)).getText();
        BackgroundColorSpan[] marks = talmud.getSpans(0, talmud.length(), BackgroundColorSpan.class);
        // Exactly one span is expected, covering just the searched phrase.
        assertEquals(1, marks.length);
        assertEquals("אור הנר", talmud.subSequence(talmud.getSpanStart(marks[0]), talmud.getSpanEnd(marks[0])).toString());
    }

    @Test
    public void searchesOneMasechetRangeInOneSource() {
        SearchShasActivity search = open();
        choose(search, R.id.search_shas_masehet_value, SearchShasActivity.MASECHTOT_DIALOG_TAG, 1); // ברכות
        choose(search, R.id.search_shas_to_page_value, SearchShasActivity.TO_PAGE_DIALOG_TAG, 1);   // ב ע"ב
        choose(search, R.id.search_shas_where_from_value, SearchShasActivity.SOURCE_DIALOG_TAG, 2); // Rashi
        RecyclerView results = search(search, "אור הנר");
        // Limited to one source and a range ending at the second side of the first daf, only two
        // results remain, one per side.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("ברכות ב ע\"א-רש\"י", title(results, 0));
        assertEquals("ברכות ב ע\"ב-רש\"י", title(results, 1));
    }

    @Test
    public void tellsWhenNothingIsFound() {
        SearchShasActivity search = open();
        // A phrase that no page contains, so no row is added.
        RecyclerView results = search(search, "אין כזה דבר");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_shas_no_results_text).getVisibility());
    }
}
