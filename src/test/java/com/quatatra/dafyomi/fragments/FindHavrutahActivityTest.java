/*
 * Tests the havruta board screen under Robolectric through the shared forum helpers. Setup waits
 * until the app holds both cities and regions, then opens the board and waits for at least ten
 * notices with the progress indicator hidden. Each test drives one feature and reads rows by
 * binding adapter positions: paging on scroll, ordering by city, the toolbar search, filtering by
 * a city then a region, and tapping a notice to reach its contact page.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.ForumTesting.app;
import static com.quatatra.dafyomi.fragments.ForumTesting.menu;
import static com.quatatra.dafyomi.fragments.ForumTesting.open;
import static com.quatatra.dafyomi.fragments.ForumTesting.row;
import static com.quatatra.dafyomi.fragments.ForumTesting.rows;
import static com.quatatra.dafyomi.fragments.ForumTesting.select;
import static com.quatatra.dafyomi.fragments.ForumTesting.text;
import static com.quatatra.dafyomi.fragments.ForumTesting.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The havruta board, from the screen the Havruta menu item opens. */
@RunWith(RobolectricTestRunner.class)
public class FindHavrutahActivityTest {

    private FindHavrutahActivity board;
    private RecyclerView list;

    @Before
    public void openTheBoard() {
        // the cities and regions the app fetches when it starts
        Loopers.idleUntil(() -> !AppDataManager.getAllCities(app()).isEmpty()
                && !AppDataManager.getAllRegions(app()).isEmpty());
        board = open(FindHavrutahActivity.class);
        list = board.findViewById(R.id.find_havruta_list);
        // Ten notices make up the first load; the paging test builds on that count.
        loaded(10);
    }

    @Test
    public void theBoardListsTheNewestNoticesAndLoadsMoreAtTheBottom() {
        View first = row(list, 0).itemView;
        assertEquals("דניאל אורן", text(first, R.id.havruta_msg_item_name));
        assertEquals("כפר סבא", text(first, R.id.havruta_msg_item_city));
        assertEquals("פנוי בשעות הבוקר המאוחרות.", text(first, R.id.havruta_msg_item_content).trim());

        list.scrollToPosition(9);
        // Scrolling past the last loaded row reaches the end of the list, which loads more, so the
        // board then holds 13 notices.
        list.scrollBy(0, 10000);
        loaded(13);
        assertEquals("אברהם פרידמן", rows(list, R.id.havruta_msg_item_name).get(12));
    }

    @Test
    public void theOrderByCityButtonSortsTheNoticesByCity() {
        // No wait follows the click, so the reorder must be done when it returns. The check only
        // needs cities in natural String order, and the button must stay selected.
        board.findViewById(R.id.find_havruta_order_by_city).performClick();
        List<String> cities = rows(list, R.id.havruta_msg_item_city);
        List<String> sorted = new ArrayList<>(cities);
        Collections.sort(sorted);
        assertEquals(sorted, cities);
        assertTrue(board.findViewById(R.id.find_havruta_order_by_city).isSelected());
    }

    @Test
    public void searchShowsTheNoticesHoldingTheText() {
        MenuItem search = menu(board).findItem(R.id.menu_havruta_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("הבוקר", true);
        // The submitted query leaves only the notices whose text holds the term, two here, in the
        // order the board returns them.
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("דניאל אורן", "אברהם פרידמן"), rows(list, R.id.havruta_msg_item_name));
    }

    @Test
    public void filterByACityThenByARegion() {
        // Each pick goes through a dialog list by its shown name.
        select(board, R.id.menu_havruta_filter_by_city);
        pick("חיפה");
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("יעקב שטרן", rows(list, R.id.havruta_msg_item_name).get(0));

        select(board, R.id.menu_havruta_filter_by_region);
        pick("מרכז");
        // The region filter is not combined with the city one, since its four cities leave out the
        // city picked before; cities are compared as a set, so their order is free.
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(new HashSet<>(Arrays.asList("בני ברק", "פתח תקווה", "רמת גן", "אלעד")),
                new HashSet<>(rows(list, R.id.havruta_msg_item_city)));
    }

    @Test
    public void tappingANoticeOpensItsContactPage() {
        // The tap goes to the card view inside the row. It first raises an alert dialog, and only
        // its positive button starts the contact page.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.havruta_msg_item_cardview).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The contact intent targets the web view screen. Opening it and searching its views for
        // the WebView gives the address it loaded, checked by its ending so the scheme may vary.
        Intent contact = waitForNext(board);
        assertEquals(BaseWebViewActivity.class.getName(), contact.getComponent().getClassName());
        BaseWebViewActivity page = open(BaseWebViewActivity.class, contact);
        WebView web = findWebView(page.getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("://app.study-portal.example/ContactBoard.aspx?id=13"));
    }

    /**
     * Both conditions are needed, and >= lets a page that brings more than count pass too.
     */
    private void loaded(int count) {
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() >= count
                && board.findViewById(R.id.find_havruta_progress_indicator).getVisibility() == View.GONE);
    }

    /** Taps the named row of the pick list shown. */
    private static void pick(String name) {
        // Takes the first item whose toString equals the name; a name not offered fails the test
        // instead of picking nothing.
        Loopers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (name.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /**
     * Depth-first over the view tree. It returns the first WebView in child order, or null when
     * there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
