/*
 * Downloads one HTML page per requested page id with a Volley GET, parses each response on the
 * AsyncTask thread pool with Jsoup into Talmud, Rashi and Tosfot texts plus the Talmud's bolded
 * words, and stores each result in the app through addTextsForShasPage. Every finished page,
 * including a failed one stored as empty texts, is removed from the pending id list. The listener
 * is told when that list becomes empty. Construct the task, then call execute. Calling cancel
 * stops further parsing and the final notification.
 */
package com.quatatra.dafyomi.dataTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.ShasPageTexts;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShasPageTextTask {

    /**
     * Called after every pending page id has an entry stored in the app, even an empty one.
     */
    public interface Listener {
        void onAllTextsReady();
    }

    /**
     * The first %d is the text type and the second is the page id; text type 1 and page 250 give
     * "...vt=1&id=250".
     */
    private static final String PAGE_TEXT_SRC_URL_FORMAT = "http://app.daf-yomi.com/DafYomi_Page.aspx?vt=%d&id=%d";
    private static final String TAG = ShasPageTextTask.class.getSimpleName();
    private int[] allIds;
    private int textType;
    private DYApp dyApp;
    private WeakReference<Listener> listenerWR;
    /**
     * Pending ids; each finished page removes one occurrence, and completion is detected when this
     * list is empty.
     */
    private ArrayList<Integer> pageIdsToHandle;
    private boolean isCanceled;

    /**
     * If allPageIds is null or empty, no field is set, so dyApp stays null and execute takes its
     * error path.
     */
    public ShasPageTextTask(DYApp appContext, int[] allPageIds, int textType, Listener taskListener) {
        if (allPageIds == null || allPageIds.length <= 0) {
            Log.e(TAG, "No valid app context provided for networking");
        } else {
            this.dyApp = appContext;
            this.allIds = allPageIds;
            this.pageIdsToHandle = new ArrayList<>();
            // Copied into a list so removals never touch the caller's array.
            for (int pageId : allPageIds)
                pageIdsToHandle.add(pageId);
            this.textType = textType;
            listenerWR = new WeakReference<>(taskListener);
            isCanceled = false;
        }
    }

    /**
     * Queues one request per id at once, so pages may finish in any order.
     */
    public void execute() {
        if (dyApp == null) {
            Log.e(TAG, "Cannot execute without a valid volley queue");
            // dyApp is null here, so this call stores nothing and only notifies a listener that
            // was set.
            notifyByError();
            return;
        }

        for (int pageId : this.allIds)
            handlePageData(pageId);
    }

    private void handlePageData(final int pageId) {
        RequestQueue queue = dyApp.getVolleyReqQueue();

        // format url
        String url = String.format(Locale.ENGLISH, PAGE_TEXT_SRC_URL_FORMAT, textType, pageId);

        StringRequest diceRequest = new StringRequest(
                Request.Method.GET,
                CompatUtils.urlFormatByPlatform(url),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String htmlContent) {
                        Log.d(TAG, "Got: the html content");
                        if (!isCanceled) {
                            // The parser keeps only a weak reference to this task, so a collected
                            // task just drops the result.
                            ShasTextHTMLParserTask parser = new ShasTextHTMLParserTask(pageId);
                            parser.setReadyListener(ShasPageTextTask.this);
                            // The thread pool lets pages parse in parallel instead of one after
                            // another on the serial default executor.
                            parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htmlContent);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Got error: " + error.getMessage());
                // A failed page is stored with empty texts and counted as done, so completion is
                // reported once, after every page is handled.
                onTextsReadyForPage(new ShasPageTexts(), pageId);
            }
        }
        );

        // 7000 ms initial timeout, 2 retries, multiplier 1.0: Volley adds timeout times multiplier
        // on each retry, so attempts wait 7, 14 and 28 seconds.
        diceRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 2, 1.0f));

        // Queue the url to volley queue
        queue.add(diceRequest);
    }

    /**
     * The listener is checked first, so nothing is stored when there is no one to notify.
     */
    private void notifyByError() {
        if (listenerWR != null && listenerWR.get() != null) {
            for (int i = 0; dyApp != null && i < pageIdsToHandle.size(); i++) {
                int id = pageIdsToHandle.get(i);
                dyApp.addTextsForShasPage(new ShasPageTexts(), id, textType);
            }
            listenerWR.get().onAllTextsReady();
        }
    }

    /**
     * Runs on the main thread, from Volley's error callback or from the parser's onPostExecute, so
     * the pending list is only changed on one thread.
     */
    private void onTextsReadyForPage(ShasPageTexts texts, int pageId) {
        Log.d(TAG, "Got texts ready for page id: " + pageId);
        dyApp.addTextsForShasPage(texts, pageId, textType);
        // Integer.valueOf forces remove(Object); a bare int would call remove(int index) and
        // remove the wrong entry or throw.
        pageIdsToHandle.remove(Integer.valueOf(pageId));
        // After cancel, results are still stored, but the listener is not called.
        if (pageIdsToHandle.size() == 0 && !isCanceled) {
            Log.d(TAG, "All texts are updated - notify");
            if (listenerWR != null && listenerWR.get() != null)
                listenerWR.get().onAllTextsReady();
        }
    }

    /**
     * Requests already queued still complete; successful responses skip parsing, so their ids stay
     * pending and no completion is reported.
     */
    public void cancel() {
        isCanceled = true;
        Log.d(TAG, "Got requested to cancel task");
    }

    /**
     * Static, so it holds no implicit reference to the outer task.
     */
    private static class ShasTextHTMLParserTask extends AsyncTask<String, Void, ShasPageTexts> {
        // parse texts from html source
        private static final int TALMUD_TEXT_INDEX = 0;
        /**
         * Slots in the three-entry textsOfPage array.
         */
        private static final int RASHI_TEXT_INDEX = 1;
        private static final int TOSFOT_TEXT_INDEX = 2;
        /**
         * Ids of title elements; a container that holds one of these titles is the matching text's
         * container.
         */
        private static final String PAGE_TEXT_TITLE_ID = "ContentPlaceHolderMain_hdrText";
        private static final String RASHI_TEXT_TITLE_ID = "ContentPlaceHolderMain_oRashiTitle";
        private static final String TOSFOT_TEXT_TITLE_ID = "ContentPlaceHolderMain_oTosfotTitle";
        int pageId;
        WeakReference<ShasPageTextTask> taskListenerWR;

        public ShasTextHTMLParserTask(int pageId) {
            this.pageId = pageId;
        }

        private void setReadyListener(ShasPageTextTask taskListener) {
            taskListenerWR = new WeakReference<ShasPageTextTask>(taskListener);
        }

        /**
         * Only sources[0] is read. A null source returns an empty ShasPageTexts.
         */
        @Override
        protected ShasPageTexts doInBackground(String... sources) {
            ShasPageTexts texts = new ShasPageTexts();

            String htmlSource = sources[0];

            if (htmlSource == null) {
                Log.e(TAG, "No HTML source provided");
            } else {
                Document doc = Jsoup.parse(htmlSource);
                if (doc == null) {
                    Log.e(TAG, "Got html parse error");
                } else {
                    int targetContainerIndex;
                    // A slot stays null when its container is missing from the page, and that null
                    // reaches the setters.
                    String[] textsOfPage = new String[3];
                    ArrayList<String> talmudWordsToMeforshim = new ArrayList<>();

                    // Title checks run in the order Talmud, Rashi, Tosfot. If two containers match
                    // the same type, the later one overwrites the earlier.
                    for (Element container : doc.getElementsByClass("clsContainer")) {
                        if (container.getElementById(PAGE_TEXT_TITLE_ID) != null) {
                            Log.d(TAG, "Got page text container");
                            targetContainerIndex = TALMUD_TEXT_INDEX;
                        } else if (container.getElementById(RASHI_TEXT_TITLE_ID) != null) {
                            Log.d(TAG, "Got Rashi text container");
                            targetContainerIndex = RASHI_TEXT_INDEX;
                        } else if (container.getElementById(TOSFOT_TEXT_TITLE_ID) != null) {
                            Log.d(TAG, "Got Tosfot text container");
                            targetContainerIndex = TOSFOT_TEXT_INDEX;
                        } else {
                            targetContainerIndex = -1;
                        }

                        if (targetContainerIndex != -1) {
                            Elements matching = container.getElementsByClass("clsBody");
                            if (matching.size() == 0) {
                                // No body class found - fall back to the p tags
                                matching = container.getElementsByTag("p");
                            }

                            if (targetContainerIndex == TALMUD_TEXT_INDEX) {
                                // add word by word all the texts between strong tags
                                talmudWordsToMeforshim.clear();

                                // Strong tags take priority; b tags are used only when no strong
                                // tag exists anywhere in the matches.
                                Elements strongTexts = matching.select("strong");
                                if (strongTexts.size() > 0) {
                                    Log.d(TAG, String.format("We have %d STRONG words for talmud", strongTexts.size()));
                                    for (Element strongText : strongTexts)
                                        talmudWordsToMeforshim.add(strongText.wholeText().trim());
                                } else {
                                    // no strong in talmud - check for bold then
                                    Elements boldTexts = matching.select("b");
                                    Log.d(TAG, String.format("We have %d BOLD words for talmud", boldTexts.size()));
                                    for (Element boldText : boldTexts)
                                        talmudWordsToMeforshim.add(boldText.wholeText().trim());
                                }
                            }

                            // Only the first matching element's text is kept, and a container with
                            // no match yields "".
                            if (matching.size() > 0)
                                textsOfPage[targetContainerIndex] = matching.get(0).wholeText().trim();
                            else {
                                textsOfPage[targetContainerIndex] = "";
                            }
                        }
                    }

                    texts.setTalmudText(textsOfPage[TALMUD_TEXT_INDEX], talmudWordsToMeforshim);
                    texts.setRashiText(textsOfPage[RASHI_TEXT_INDEX]);
                    texts.setTosfotText(textsOfPage[TOSFOT_TEXT_INDEX]);
                }

            }

            return texts;
        }

        /**
         * Runs on the main thread and hands the result to the task only if the task is still
         * reachable.
         */
        @Override
        protected void onPostExecute(ShasPageTexts texts) {
            // notify main thread about the new texts ready
            if (taskListenerWR != null && taskListenerWR.get() != null) {
                taskListenerWR.get().onTextsReadyForPage(texts, this.pageId);
            }
        }
    }
}
