package com.quatatra.dafyomi.dataTasks;

import android.net.Uri;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.data.ContentListItem;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * As the name suggest this task is responsible for doing a get request to search content according
 * to some criteria thus getting a list of {@link ContentListItem} that can later on be used to
 * display in a list.
 * The thing is with search list a mechanism is needed to do a page by page scrolling so the content
 * list will display a page at a time as the user scroll through the list.<br>
 * The way it is done here is this class contains all data needed. And after
 * {@link #setCallback(Callback)} used it can execute the search or the next page using
 * {@link #execute(RequestQueue)} or {@link #nextPage(RequestQueue)}.
 * The response with parsed results will be return through the {@link Callback}
 * Another nice feature of this class is if it was execute previously and still want to continue
 * search next page object is continued with similar data but with a promoted page id.
 */
public class ContentSearchTask {

    /**
     * Every request starts from this prefix; paging, filter and page-size parameters are appended
     * after it.
     */
    private static final String REQ_URL_PREFIX =
            "https://app.daf-yomi.com/AjaxHandler.ashx?searchlist=1&dir=1&sort=iorder";
    private static final String REQ_URL_POSTFIX = "&pagesize=50";
    private static final String TAG = ContentSearchTask.class.getSimpleName();
    private static final String CONTENT_SEARCH_REQ_TAG = "content_search_req_tag";
    private static final String PARAM_PAGE_FORMAT = "&page=%d";
    private static final String PARAM_CATEGORY_FORMAT = "&category=%d";
    private static final String PARAM_FREE_TEXT_FORMAT = "&term=%s";
    private static final String PARAM_MASEHET_FORMAT = "&massechet=%d";
    private static final String PARAM_FROM_PAGE_FORMAT = "&medaf=%d";
    private static final String PARAM_TILL_PAGE_FORMAT = "&addaf=%d";
    private static final String PARAM_ONLY_IN_TITLE_FORMAT = "&titleonly=%d";
    private static final String PARAM_PUBLISHER_FORMAT = "&publisher=%d";
    public static final int MASEHET_ID_SHIFT = 283;
    private static final int MEILA_MASEHET_ID = 318;
    private static final int NIDA_MASEHET_ID = 322;

    public static final class SearchParams {
        public int categoryId;
        public int publisherId;
        public String text;
        public int fromPage;
        public int tillPage;
        public int masehetId;
        public boolean shouldSearchInTitleOnly;
    }

    private WeakReference<Callback> callbackWeakRef;
    private int currentPage;
    private int lastPageResult;
    private SearchParams searchParams;

    public static interface Callback {
        public void onSearchResults(ContentListItem[] searchItems);
        public void onSearchError(String err);
    }

    public ContentSearchTask(SearchParams searchParams) {
        this.searchParams = searchParams;
        // Pages are one-based; the first execute requests page 1.
        currentPage = 1;
        // Equals currentPage once that page has answered, with either success or error; cancel
        // compares the two.
        lastPageResult = 0;//No result yet
    }

    public void setCallback(Callback subscrib) {
        callbackWeakRef = new WeakReference<Callback>(subscrib);
    }

    public void nextPage(final RequestQueue asIfFromView) {
        // Advances before building the URL, so calling this after the first page requests page 2.
        currentPage++;
        execute(asIfFromView);
    }

    public void execute(RequestQueue fromView) {
        if(searchParams != null) {
            // Cancelling by tag keeps at most one search request in flight, so a slower older page
            // cannot overwrite a newer one.
            fromView.cancelAll(CONTENT_SEARCH_REQ_TAG);
            GsonRequest<ContentListItem[]> newContentsListReq =
                    new GsonRequest<ContentListItem[]>(
                            buildUrlForPage(), ContentListItem[].class,
                            new Response.Listener<ContentListItem[]>() {
                                @Override
                                public void onResponse(ContentListItem[] resPage) {
                                    Log.d(TAG, "Got search response");
                                    // Recorded on error too, so cancel does not step the page back
                                    // after a failed page.
                                    lastPageResult = currentPage;
                                    if (callbackWeakRef != null && callbackWeakRef.get() != null) {
                                        callbackWeakRef.get().onSearchResults(resPage);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(TAG, "Got search request error");
                            lastPageResult = currentPage;
                            if (callbackWeakRef != null && callbackWeakRef.get() != null) {
                                callbackWeakRef.get().onSearchError(volleyError.getMessage());
                            }
                        }
                    });
            newContentsListReq.setTag(CONTENT_SEARCH_REQ_TAG);
            // 7 second timeout, two retries, no backoff growth.
            newContentsListReq.setRetryPolicy(new DefaultRetryPolicy(7000, 2, 1.0f));
            fromView.add(newContentsListReq);
        }
    }

    private String buildUrlForPage() {
        StringBuilder returnUrl = new StringBuilder(
                CompatUtils.urlFormatByPlatform(REQ_URL_PREFIX));
        returnUrl.append(String.format(Locale.ENGLISH, PARAM_PAGE_FORMAT, currentPage));
        returnUrl.append(String.format(Locale.ENGLISH, PARAM_CATEGORY_FORMAT, searchParams.categoryId));
        // The text is URL encoded (UTF-8); a null text becomes the literal "null".
        returnUrl.append(String.format(Locale.ENGLISH, PARAM_FREE_TEXT_FORMAT, Uri.encode(searchParams.text)));
        // Ids below MASEHET_ID_SHIFT mean no tractate, and the page range is then left out as
        // well.
        if(searchParams.masehetId >= MASEHET_ID_SHIFT) {
            if(searchParams.masehetId > MEILA_MASEHET_ID) {
                // Any id above MEILA_MASEHET_ID is sent as NIDA_MASEHET_ID, for example 320
                // becomes 322; this also rewrites the stored params for later pages.
                searchParams.masehetId = NIDA_MASEHET_ID;
            }
            returnUrl.append(String.format(Locale.ENGLISH, PARAM_MASEHET_FORMAT, searchParams.masehetId));
            returnUrl.append(String.format(Locale.ENGLISH, PARAM_FROM_PAGE_FORMAT, searchParams.fromPage));
            returnUrl.append(String.format(Locale.ENGLISH, PARAM_TILL_PAGE_FORMAT, searchParams.tillPage));
        }
        // A publisherId of -1 means no publisher filter.
        if(searchParams.publisherId != -1) {
            returnUrl.append(String.format(Locale.ENGLISH, PARAM_PUBLISHER_FORMAT, searchParams.publisherId));
        }
        returnUrl.append(String.format(Locale.ENGLISH, PARAM_ONLY_IN_TITLE_FORMAT, searchParams.shouldSearchInTitleOnly ? 1 : 0));
        returnUrl.append(REQ_URL_POSTFIX);
        return returnUrl.toString();
    }

    public void cancel(RequestQueue forView) {
        callbackWeakRef = null;
        forView.cancelAll(CONTENT_SEARCH_REQ_TAG);
        // Only when the current page never got an answer, so nextPage afterwards re-requests it
        // rather than skipping it.
        if(lastPageResult < currentPage) {
            currentPage--;//reduce the current page id so the last page will be tried again
        }
    }
}
