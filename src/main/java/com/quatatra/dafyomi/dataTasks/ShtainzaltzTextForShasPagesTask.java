/*
 * Fetches Hebrew Steinsaltz commentary for one page from Sefaria. The masehet's Sefaria name is
 * looked up by masehetId minus one. For Shekalim, the base class first fetches a page map and
 * calls back onShekalimUrlReady. Other masehtot get their URL built directly. Both paths end in
 * executeFor, which starts a ShtainzaltzContentBySefariaTask that reports straight to the
 * listener. Share URLs use this class's prefix and the "lang=he" suffix.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.MasehetPageData;

public class ShtainzaltzTextForShasPagesTask extends SteinsaltzDataOnShasTask {

    // Construct a request of the form https://www.sefaria.org.il/api/texts/Steinsaltz_on_{MasehetName}.{PageNum}{a/b}?{ args }
    // where MasehetName = Sefaria's name for masehet - e.g. Berakhot
    private static final String BASE_URL = "https://www.sefaria.org.il/api/texts/Steinsaltz_on_";
    private static final String URL_TO_SHARE_PREFIX = "https://www.sefaria.org.il/Steinsaltz_on_";
    private static final String URL_TO_SHARE_SUFFIX = "lang=he";
    private static final String TAG = ShtainzaltzTextForShasPagesTask.class.getSimpleName();

    public ShtainzaltzTextForShasPagesTask(DYApp dyApp, Listener listener) {
        super(dyApp, listener);
    }

    @Override
    public void execute(MasehetPageData pageData) {
        // A canceled task ignores new pages.
        if (pageData == null || isCanceled)
            return;

        int pageId = pageData.globalPageIdOneBased;
        Log.d(TAG, String.format("Build url for page id %d and execute", pageId));

        // there is a special handling for masehet shekalim
        try {
            // masehetId is one-based; masehetId 5 gives index 4, the Shekalim entry.
            String masehetName = MASEHTOT_ENGLISH_NAME_BY_SEFARIA[pageData.masehetId - 1];
            boolean isShekalim = URL_MASEHET_PART_SHEKALIM.equals(masehetName);

            // The Shekalim content URL comes from the page map, so it cannot be formed from the
            // page number alone.
            if (isShekalim) {
                Log.d(TAG, "for Shekalim need first to fetch page map data to build url");
                fetchShekalimPageMap(pageData, BASE_URL);
            } else {
                executeForNoneShekalim(pageData);
            }
        } catch (Exception ex) {
            // shouldn't be out of bounds exception at all
            //      though handle as if not belonging to shekalim in this case
            executeForNoneShekalim(pageData);
        }
    }

    private void executeForNoneShekalim(MasehetPageData pageData) {
        String url = buildUrlForNoneShekalim(pageData, BASE_URL);

        // The URL is built, and its share URL stored, even when the task was canceled in the
        // meantime.
        if (!isCanceled)
            executeFor(url, pageData.globalPageIdOneBased);
    }

    @Override
    protected void onShekalimUrlReady(String url, int pageId) {
        if (!isCanceled)
            executeFor(url, pageId);
    }

    private void executeFor(String url, int pageId) {
        // The child task gets the listener itself, so a later cancel here does not reach a fetch
        // already started.
        SteinsaltzDataOnShasTask.Listener listener = listenerWeakRef.get();
        if (listener != null) {
            ShtainzaltzContentBySefariaTask textFetchTask = new ShtainzaltzContentBySefariaTask();
            // hebrew texts:
            textFetchTask.pageId = pageId;
            textFetchTask.url = url;
            textFetchTask.volleyReqQueue = dyApp.getVolleyReqQueue();
            // Makes the child task read the "he" text tree.
            textFetchTask.isHebrewNotEnglish = true;
            textFetchTask.setListener(listener);
            textFetchTask.execute();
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
