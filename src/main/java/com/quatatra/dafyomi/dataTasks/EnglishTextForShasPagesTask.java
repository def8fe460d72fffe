/*
 * Fetches English Steinsaltz commentary for one Talmud page from the Sefaria texts API, using the
 * URL building, cancel flag and listener reference held by the parent task. Most tractates go
 * straight to a one-shot ShtainzaltzContentBySefariaTask. Shekalim first needs a page map, and
 * onShekalimUrlReady then continues on the same path with the finished URL. The two share hooks
 * supply the English Sefaria link parts.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.MasehetPageData;

public class EnglishTextForShasPagesTask extends SteinsaltzDataOnShasTask {

    private static final String TAG = EnglishTextForShasPagesTask.class.getSimpleName();
    private static final String BASE_URL = "https://www.sefaria.org.il/api/texts/";
    private static final String URL_TO_SHARE_PREFIX =
            "https://www.sefaria.org/Steinsaltz_on_";
    private static final String URL_TO_SHARE_SUFFIX =
            "lang=en";


    public EnglishTextForShasPagesTask(DYApp dyApp, Listener listener) {
        super(dyApp, listener);
    }

    /**
     * Executes this task to get English translation (Talmudical explanation of all sorts by the
     * rabbi Adin Shtainzaltz) for a page of a Maseche as provided in the MasehetPageData if nothing
     * is cancel elsewhere.
     * @param masehetPageData the page for which to fetch the text
     */
    @Override
    public void execute(MasehetPageData masehetPageData) {
        if(masehetPageData != null && !isCanceled){
            final int currentPageId = masehetPageData.globalPageIdOneBased;
            Log.d(TAG, String.format("Build url for page id %d and execute", currentPageId));
            try {
                // masehetId is one-based, hence the minus one; an id of 1 reads the first entry of
                // the name array.
                final String mahsehetRelativeName =
                        MASEHTOT_ENGLISH_NAME_BY_SEFARIA[masehetPageData.masehetId - 1];
                if ("Jerusalem_Talmud_Shekalim".equals(mahsehetRelativeName)) {
                    Log.d(TAG, "for Shekalim need first to fetch page map data to build url");
                    fetchShekalimPageMap(masehetPageData, BASE_URL);
                } else {
                    executeForNoneShekalim(masehetPageData);
                }
            } catch (Exception ex) {
                executeForNoneShekalim(masehetPageData);
            }
        }
    }

    private void executeForNoneShekalim(final MasehetPageData masehetPageData) {
        String urlToUse = buildUrlForNoneShekalim(masehetPageData, BASE_URL);
        // Cancellation is checked again after the URL is built, and again when a Shekalim URL
        // comes back, because cancel can happen between these steps.
        if(!isCanceled){
            executeFor(urlToUse, masehetPageData.globalPageIdOneBased);
        }
    }

    @Override
    protected void onShekalimUrlReady(String urlToExec, int pageId) {
        if(!isCanceled){
            executeFor(urlToExec, pageId);
        }
    }

    private void executeFor(String url, int pageId) {
        Listener listener = listenerWeakRef.get();
        // A fresh sub-task is made for each page; if the listener has already been collected, no
        // request is sent.
        if(listener != null) {
            ShtainzaltzContentBySefariaTask newTask =
                    new ShtainzaltzContentBySefariaTask();
            newTask.pageId = pageId;
            newTask.url = url;
            newTask.volleyReqQueue = dyApp.getVolleyReqQueue();
            // Marks the sub-task's request as English rather than Hebrew.
            newTask.isHebrewNotEnglish = false;
            newTask.setListener(listener);
            newTask.execute();
        }
    }

    @Override
    protected String urlToSharePrefix() {
        return URL_TO_SHARE_PREFIX;
    }

    @Override
    protected String urlToShareSuffix() {
        return URL_TO_SHARE_SUFFIX;
    }
}
