/*
 * Drives the poll screen the way a user reaches it from the home grid. openPoll builds the home
 * activity, clicks the grid cell of FragType.Poll and replays the intent the home screen recorded
 * into a new PollActivity; loadedUrl then waits for the web view's first load. The tests follow
 * the poll id stored under "pollidprefkey": intercepting a vote URL stores the poll's id so the
 * next opening shows results, and an id from an earlier poll is reset to -1 so the poll itself is
 * shown again.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;

import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The poll of the stand-in server (data/polls.properties, current poll 31). */
@RunWith(RobolectricTestRunner.class)
public class PollActivityTest {

    private static final String POLL = "https://app.studyportal.example/mobile2/poll.aspx";

    @Test
    public void showsThePollAndAfterAVoteItsResults() {
        WebView webView = openPoll();
        assertEquals(POLL, loadedUrl(webView));
        assertTrue(CookieManager.getInstance().acceptCookie());

        // the user votes: the page goes on to the results
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://app.studyportal.example/pollResults.aspx?mobile=1&vote=2&id=31");
        // The id=31 of the intercepted results URL is what ends up stored as the voted poll.
        assertEquals(31, Pref.getPrefInt("pollidprefkey"));

        // A second opening builds a new home and poll screen; with 31 stored it loads the results
        // page, without the vote parameter.
        assertEquals("https://app.studyportal.example/pollResults.aspx?mobile=1&id=31", loadedUrl(openPoll()));
    }

    @Test
    public void aVoteInAnEarlierPollShowsTheNewPoll() {
        // Seeding 30, an id that is not the current poll 31, makes the stored vote stale.
        Pref.setPrefInt("pollidprefkey", 30);
        assertEquals(POLL, loadedUrl(openPoll()));
        assertEquals(-1, Pref.getPrefInt("pollidprefkey"));
    }

    private static WebView openPoll() {
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        GridView grid = home.findViewById(R.id.homeButtonsGrid);
        // The position comes from the locale's button order, so the click lands on the Poll cell
        // whatever that order is.
        int position = Arrays.asList(FragType.homeButtonsByLocale()).indexOf(FragType.Poll);
        grid.performItemClick(null, position, position);
        // Robolectric only records the intent a started activity gets, so the poll screen is built
        // from it here to receive its extras.
        PollActivity poll = Robolectric.buildActivity(PollActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        return poll.findViewById(R.id.base_web_view_activity_webview);
    }

    private static String loadedUrl(WebView webView) {
        // The URL is loaded after setup returns, so this waits until the shadow reports one; read
        // at once it could still be null.
        Loopers.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
