/*
 * Drives the content search screen through Robolectric. Each test reaches it the way a user does,
 * from the articles screen's search button. It then types a term or picks publisher, category and
 * masechet range from dialogs, runs the search and reads back the result rows. The screen and its
 * result list are set before every test and shared by all the helpers. search waits out the
 * loading indicator, row brings one position into view and joins its texts, and titles keeps the
 * first text of every row.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content → Search: by term, publisher, category and masechet range, more results on scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSearchTest {

    /**
     * Assigned afresh in openSearch before each test; every helper reads it, so nothing may run
     * before that setup.
     */
    private ContentSearchActivity screen;
    private RecyclerView results;

    @Before
    public void openSearch() {
        ArticlesFragment content = Screens.open(ArticlesFragment.class);
        content.findViewById(R.id.articles_search_btn).performClick();
        // The click only records a start intent on the articles screen; that recorded intent is
        // what launches the search activity here.
        screen = Screens.start(ContentSearchActivity.class, shadowOf(content).getNextStartedActivity());
        results = screen.findViewById(R.id.article_search_result_list);
    }

    private void search(String text) {
        ((EditText) screen.findViewById(R.id.article_search_text_value)).setText(text);
        screen.findViewById(R.id.article_search_action_btn).performClick();
        // The search answers asynchronously, so callers may read the adapter only after this loop
        // sees the indicator GONE.
        Loopers.idleUntil(() -> screen.findViewById(R.id.article_search_loading_indicator).getVisibility() == View.GONE);
    }

    private String row(int position) {
        results.scrollToPosition(position);
        // A position has a view holder only once it is laid out, so the list is scrolled there and
        // idled until the holder exists.
        Loopers.idleUntil(() -> results.findViewHolderForAdapterPosition(position) != null);
        List<String> texts = new ArrayList<>();
        Screens.collectTexts(results.findViewHolderForAdapterPosition(position).itemView, texts);
        // Texts are joined in the order collectTexts gathers them; the first-row check shows
        // title, page and publisher in that order.
        return String.join(" | ", texts);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            // split takes a regex, so the pipe is escaped; the title is the part before the first
            // separator, and every position is scrolled to in turn.
            titles.add(row(i).split(" \\| ")[0]);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void termSearchShowsPagesOfResultsAsTheListScrollsAndOpensThem() {
        search("Review");

        assertEquals(50, results.getAdapter().getItemCount());
        assertEquals("Review questions on Berachot daf 57 | מסכת ברכות דף נז ע\"א | Machon Chazara", row(0));
        // Reading row 49, the last of the first 50, scrolls to the end and loads the next page,
        // bringing the count to 56. The load after that finds nothing, so the no-more-results
        // toast shows and the count stays at 56.
        row(49);
        Loopers.idleUntil(() -> results.getAdapter().getItemCount() == 56);
        assertEquals("Review questions on Berachot daf 2 | מסכת ברכות דף ב ע\"א | Machon Chazara", row(55));
        Loopers.idleUntil(() -> string(R.string.no_more_results).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(56, results.getAdapter().getItemCount());

        // Tapping the last row starts the web view screen and passes the item's page address in
        // the "url" extra.
        results.findViewHolderForAdapterPosition(55).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app.study-portal.example/mobile/DYItem.aspx?itemId=100", opened.getStringExtra("url"));
    }

    @Test
    public void publisherAloneSearchesThatPublishersItems() {
        screen.findViewById(R.id.article_search_publisher_value).performClick();
        Screens.choose(screen, ContentSearchActivity.PUBLISHERS_DIALOG_TAG, 4);
        assertEquals("Kollel Ner Layla", text(R.id.article_search_publisher_value));

        // The term is empty, so only the chosen publisher filters the search.
        search("");

        assertEquals(Arrays.asList("Summary of Nidah daf 5", "Sources for Berachot 2"), titles());
    }

    @Test
    public void categoryAndMasechetRangeNarrowTheSearch() {
        screen.findViewById(R.id.article_search_category_value).performClick();
        Screens.choose(screen, ContentSearchActivity.CATEGORIES_DIALOG_TAG, 3);
        assertEquals("Summaries", text(R.id.article_search_category_value));
        screen.findViewById(R.id.article_search_masehet_value).performClick();
        // Choosing a masechet also fills the to-page field, so the first search covers its range
        // up to that page. Choosing index 1 of the to-page dialog later narrows the range and
        // drops daf 5.
        Screens.choose(screen, ContentSearchActivity.MASECHTOT_DIALOG_TAG, 37);
        assertEquals("נידה", text(R.id.article_search_masehet_value));
        assertEquals("עג ע\"א", text(R.id.article_search_to_page_value));

        search("Summary");
        assertEquals(Arrays.asList("Summary of Nidah daf 5", "Summary of Nidah daf 2"), titles());

        screen.findViewById(R.id.article_search_to_page_value).performClick();
        Screens.choose(screen, ContentSearchActivity.TO_PAGE_DIALOG_TAG, 1);
        assertEquals("ב ע\"ב", text(R.id.article_search_to_page_value));
        search("Summary");
        assertEquals(Arrays.asList("Summary of Nidah daf 2"), titles());
    }

    @Test
    public void hebrewAndSpacedTermsAreSearchedWholeAndNothingFoundIsTold() {
        search("");
        // With no term and no filter, no toast appears at all, not even the no-results one.
        assertNull(ShadowToast.getLatestToast());

        // A Hebrew term and a term with a space are each matched as a whole phrase, so each search
        // finds one item.
        search("דף יומי");
        assertEquals(Arrays.asList("ספריית שיעורי דף יומי"), titles());
        search("the stars");
        assertEquals(Arrays.asList("From when is the evening Shema read"), titles());
        ((TextView) screen.findViewById(R.id.article_search_parameter_only_in_title_checkbox)).performClick();
        // With the title-only checkbox on, the phrase matched only outside titles finds nothing,
        // and the no-results toast is shown.
        search("the stars");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(string(R.string.no_results_found), ShadowToast.getTextOfLatestToast());
    }
}
