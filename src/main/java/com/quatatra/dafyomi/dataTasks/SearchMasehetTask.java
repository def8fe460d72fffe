/*
 * Runs a paged text search on the site's search page, either across every masehet of a source or
 * within one masehet and sheet range, and accumulates the results over pages. execute requests a
 * page, each HTML reply is handed to an HTMLParseSearchShasTask, and its onResults call appends
 * that page's items to totalResults and passes the whole list to the weakly held callback.
 * loadMore asks for the next page, and hasMoreToLoad compares the page counter with the total page
 * count the parser reported. cancel stops the parser and the pending request and steps the page
 * counter back when the current page never finished, so the next loadMore asks for it again.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class SearchMasehetTask implements HTMLParseSearchShasTask.ParseCallback {

    /**
     * One search hit with its page title, location text, quote and page id; the quote is built
     * once in the constructor with the searched phrase highlighted.
     */
    public static class ResultItem {

        private String pageTitle;
        private String whereWasTheSearch;
        private SpannableString quoteWithSearchPhrase;
        private int pageId;

        ResultItem(String quote, String searchPhraseUntrimmed, String pageTitle, String whereWasTheSearch,
                          int pageId) {
            this.pageTitle = pageTitle;
            this.whereWasTheSearch = whereWasTheSearch;

            // Highlight the phrase we were searching for.
            String searchPhrase = searchPhraseUntrimmed.trim();
            // If the trimmed phrase does not occur in the quote, indexOf gives -1 and nothing is
            // highlighted.
            int phraseStart = quote.indexOf(searchPhrase);
            // Only the first occurrence is marked; e.g. quote "abc def" with phrase " def " trims
            // to "def", giving start 4 and end 7.
            int phraseEnd = phraseStart + searchPhrase.length();
            quoteWithSearchPhrase = new SpannableString(quote);
            if (phraseStart >= 0) {
                quoteWithSearchPhrase.setSpan(new BackgroundColorSpan(Color.YELLOW), phraseStart, phraseEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            this.pageId = pageId;
        }

        public String getPageTitle() {
            return pageTitle;
        }

        public String getMasehetHebName() {
            // Splits on single spaces: more than three tokens returns the first two words,
            // otherwise only the first; e.g. "A B C D" gives "A B" while "A B C" gives "A".
            String[] tokens = pageTitle.split(" ");
            return tokens.length > 3 ? tokens[0] + " " + tokens[1] : tokens[0];
        }

        public String getWhereWasTheSearch() {
            return whereWasTheSearch;
        }

        public SpannableString getQuoteWithSearchPhrase() {
            return quoteWithSearchPhrase;
        }

        public int getPageId() {
            return pageId;
        }
    }

    public interface Callback {
        void onDataReady(ArrayList<ResultItem> results);
        void onError(String msg);
    }


    // Search all masehtot in a given source
    private static final String SEARCH_ALL_MASEHTOT_URL_SKELETON =
            "https://app.daf-yomi.com/DafYomi_Page_Search.aspx?text=%s&source=%d&page=%d";

    // Search a given masehet within a range of sheets in a given source
    private static final String SEARCH_SPECIFIC_URL_SKELETON =
            "https://app.daf-yomi.com/DafYomi_Page_Search.aspx?text=%s&source=%d&massechet=%d&medaf=%d&addaf=%d&page=%d";
    private static final String TAG = SearchMasehetTask.class.getSimpleName();
    /**
     * Built once per process by getSources and shared by all instances.
     */
    private static ArrayList<String> SOURCES;

    private int masehetId;
    private int startSheetId;
    private int endSheetId;
    private int source;
    private String textToSearch;
    /**
     * Stays 0 until the first onResults, so hasMoreToLoad is false before any page has been
     * parsed.
     */
    private int totalPages;
    private int lastRequestPage;
    private ArrayList<ResultItem> totalResults;
    private WeakReference<Callback> callbackWR;
    private HTMLParseSearchShasTask htmlParseTask;
    /**
     * True once the page last requested has been parsed; cancel uses it to decide whether to step
     * the page counter back.
     */
    private boolean lastReqPageFinished;

    public SearchMasehetTask(int masehetId, int startSheetId, int endSheetId, int source,
                             String textToSearch) {
        this.masehetId = masehetId;
        this.startSheetId = startSheetId;
        this.endSheetId = endSheetId;
        this.source = source;
        this.textToSearch = textToSearch;

        lastRequestPage = 1; // Pages are counted from 1
        totalResults = new ArrayList<>();
    }

    /**
     * Begin searching for given phrase in given masehet sheet (if given) and source. If results
     * exist, take the first page and return them via callback.
     * @param queue The queue we use to send http requests.
     * @param callback Entity to receive the results.
     */
    public void execute(RequestQueue queue, Callback callback) {
        // A null callback keeps whatever was set earlier through setCallback instead of clearing
        // it.
        if (callback != null) {
            callbackWR = new WeakReference<>(callback);
        }
        lastReqPageFinished = false; // Starting fresh
        // Requests lastRequestPage, which is 1 on a new task.
        loadPage(queue, lastRequestPage);
    }

    public void setCallback(Callback callback) {
        callbackWR = new WeakReference<>(callback);
    }

    private void loadPage(RequestQueue queue, int page) {
        if (queue == null) {
            Log.e(TAG, "Cannot execute without a volley req queue");
            if (callbackWR != null && callbackWR.get() != null) {
                callbackWR.get().onError("No volley req queue");
            }
            return;
        }

        // If encoding fails, the raw text is put into the URL unchanged.
        String textToSearchInUrl = textToSearch;
        try {
            textToSearchInUrl = URLEncoder.encode(textToSearch, "utf-8");
        } catch (Exception e) {
            Log.w(TAG, "Cannot encode given text to search");
        }
        String url;

        // A positive masehetId selects the narrower URL with sheet range; 0 or below searches the
        // whole source.
        if (masehetId > 0) {
            url = String.format(Locale.ENGLISH, SEARCH_SPECIFIC_URL_SKELETON,
                    textToSearchInUrl, source, masehetId, startSheetId, endSheetId, page);
        }
        else {
            url = String.format(Locale.ENGLISH, SEARCH_ALL_MASEHTOT_URL_SKELETON,
                    textToSearchInUrl, source, page);
        }

        url = CompatUtils.urlFormatByPlatform(url);
        Log.d(TAG, "Searching by url: " + url);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Got html content, now parse");
                        // Parsing starts only while a callback is alive; otherwise the reply is
                        // dropped and lastReqPageFinished stays false.
                        if (callbackWR != null && callbackWR.get() != null) {
                            htmlParseTask = new HTMLParseSearchShasTask(textToSearch);
                            htmlParseTask.setCallback(SearchMasehetTask.this);
                            htmlParseTask.execute(response);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, String.format("Got error %s, notify to callback", error.getMessage()));
                if (callbackWR != null && callbackWR.get() != null) {
                    callbackWR.get().onError(error.getMessage());
                }
            }
        });
        // E.g. text "word", masehet 5, sheets 2 to 10 give tag "SearchMasehetTaskword5210"; cancel
        // must build exactly the same string.
        strReq.setTag(TAG + textToSearch + masehetId + startSheetId + endSheetId); // For cancelling
        // Each attempt times out after 7000 ms, with up to 2 retries and the default backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(strReq);
    }

    /**
     * Callback from our data processing task. Add returned items to local list and notify caller.
     * @param newResults
     * @param pageRetrieved The page retrieved must match what we asked for.
     * @param totalPages
     */
    @Override
    public void onResults(ArrayList<ResultItem> newResults, int pageRetrieved, int totalPages) {
        // Results for any other page are logged and dropped, so a late reply to an older request
        // is not appended out of order.
        if (pageRetrieved == lastRequestPage) {
            lastReqPageFinished = true;
            Log.d(TAG, "Update total results and notify to caller if exists");
            this.totalPages = totalPages;
            totalResults.addAll(newResults);
            if (callbackWR != null && callbackWR.get() != null) {
                // The whole accumulated list is passed each time, not only the new items, and
                // later pages keep adding to the same list object.
                callbackWR.get().onDataReady(totalResults);
            }
        }
        else {
            Log.e(TAG, String.format("Asked for results for page %d but got results for page %d",
                    lastRequestPage, pageRetrieved));
        }
    }

    public boolean hasMoreToLoad() {
        // E.g. after page 2 of 5 has been parsed this is true; after page 5 it is false.
        return lastRequestPage < totalPages;
    }

    public void loadMore(RequestQueue queue) {
        // Advanced before the request is sent; cancel moves it back if this page does not finish.
        ++lastRequestPage;
        lastReqPageFinished = false;
        loadPage(queue, lastRequestPage);
    }

    public void cancel(RequestQueue queue) {
        // Cancel text processing task or HTTP request
        if (htmlParseTask != null) {
            htmlParseTask.cancel(true);
            htmlParseTask = null;
        }
        queue.cancelAll(TAG + textToSearch + masehetId + startSheetId + endSheetId); // If in pending or during request-
                                                                // don't bother with its result.

        if (!lastReqPageFinished && lastRequestPage > 1) {
            Log.d(TAG, "Reset page index");
            --lastRequestPage; // The unfinished page will be requested again on next load
        }

        // Replies already in flight now find no callback; execute or setCallback must supply one
        // again before results are delivered.
        callbackWR = null; // Extra safety
    }

    public static ArrayList<String> getSources(Context context) {
        // The context is used only on the first call, so later calls return the strings resolved
        // then.
        if (SOURCES == null) {
            SOURCES = new ArrayList<>(4);
            SOURCES.add(context.getString(R.string.all));
            SOURCES.add(context.getString(R.string.source_talmud));
            SOURCES.add(context.getString(R.string.source_rashi));
            SOURCES.add(context.getString(R.string.source_tosfot));
        }
        return SOURCES;
    }
}
