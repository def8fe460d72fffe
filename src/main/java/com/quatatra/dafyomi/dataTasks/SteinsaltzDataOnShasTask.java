package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.MasehetPageData;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for Steinsaltz fetches: builds Sefaria urls, resolves the Shekalim page map, and keeps the
 * share url per page id.
 */
public abstract class SteinsaltzDataOnShasTask {
    // for any error or response - the callback will be called while on main thread

    public interface Listener {

        /**
         * Callback invoked when steinsaltz text is obtained for a page
         */
        void onSteinsaltzTextReady(int pageId, String fullText);

        /**
         * Callback invoked when any error occurred during json data fetching from Sefaria API
         * and parsing it to any valid text
         */
        void onShtainzaltzTextError(int pageId);
    }

    // For Jerusalem Shekalim - the page part of the url is taken from the Sefaria page map
    // For other masehtot - The format is <Daf-Num>a   or     <Daf-Num>b
    protected static final String URL_MASEHET_PART_SHEKALIM = "Jerusalem_Talmud_Shekalim";
    /**
     * Indexed by masehetId - 1; the order must match the app's masehet ids.
     */
    protected static final String[] MASEHTOT_ENGLISH_NAME_BY_SEFARIA = {
            "Berakhot",
            "Shabbat",
            "Eruvin",
            "Pesachim",
            URL_MASEHET_PART_SHEKALIM,
            "Yoma",
            "Sukkah",
            "Beitzah",
            "Rosh_Hashanah",
            "Taanit",
            "Megillah",
            "Moed_Katan",
            "Chagigah",
            "Yevamot",
            "Ketubot",
            "Nedarim",
            "Nazir",
            "Sotah",
            "Gittin",
            "Kiddushin",
            "Bava_Kamma",
            "Bava_Metzia",
            "Bava_Batra",
            "Sanhedrin",
            "Makkot",
            "Shevuot",
            "Avodah_Zarah",
            "Horayot",
            "Zevachim",
            "Menachot",
            "Chullin",
            "Bekhorot",
            "Arakhin",
            "Temurah",
            "Keritot",
            "Meilah",
            "Niddah"
    };

    //for Jerusalem Shekalim need first to fetch page map data to build url
    private static final String SHEKALIM_METADATA_URL = "https://www.sefaria.org.il/api/v2/index/Jerusalem_Talmud_Shekalim?lang=he";
    /**
     * The content request uses context on for regular masehtot and context off for Shekalim.
     */
    private static final String URL_SUFFFIX_CONTEXT_ON = "commentary=0&context=1&pad=0&wrapLinks=1&multiple=0";
    private static final String URL_SUFFFIX_CONTEXT_OFF = "commentary=0&context=0&pad=0&wrapLinks=1&multiple=0";

    protected DYApp dyApp;
    protected WeakReference<SteinsaltzDataOnShasTask.Listener> listenerWeakRef;
    protected boolean isCanceled;
    /**
     * Filled when each url is built; read by urlUsedForId.
     */
    protected HashMap<Integer, String> urlToShareByPageId;

    protected SteinsaltzDataOnShasTask(DYApp dyApp, SteinsaltzDataOnShasTask.Listener listener) {
        // dyApp is used for obtaining the network volley queue
        this.dyApp = dyApp;
        this.listenerWeakRef = new WeakReference<>(listener);
        this.isCanceled = false;
        // the url supplied into the URL to share - a "lighter" one - without any commentary and context texts
        this.urlToShareByPageId = new HashMap<>();
    }

    /**
     * Builds the content url for the page and stores the matching url to share
     * Falls back to the last masehet if masehetId is out of range
     */
    protected String buildUrlForNoneShekalim(MasehetPageData pageData, String sefariaMainUrl) {
        StringBuilder urlBuilder = new StringBuilder(sefariaMainUrl);

        StringBuilder urlToShareBuilder = new StringBuilder(this.urlToSharePrefix());

        String masehetName;
        try {
            masehetName = MASEHTOT_ENGLISH_NAME_BY_SEFARIA[pageData.masehetId - 1];
        } catch (IndexOutOfBoundsException oob) {
            // should throw an exception much earlier to be here, still handle this case
            masehetName = MASEHTOT_ENGLISH_NAME_BY_SEFARIA[MASEHTOT_ENGLISH_NAME_BY_SEFARIA.length - 1];
        }
        urlBuilder.append(masehetName);
        urlToShareBuilder.append(masehetName);

        // Each url is composed as "...<masehet name>.7a" for example
        // Add page number and amud letter
        urlBuilder.append('.');
        urlToShareBuilder.append('.');
        urlBuilder.append(pageData.pageNumTwoBased);
        urlToShareBuilder.append(pageData.pageNumTwoBased);
        final char amudLetter = pageData.isAmudA ? 'a' : 'b';
        urlBuilder.append(amudLetter);
        urlToShareBuilder.append(amudLetter);

        // add additional args
        urlBuilder.append('?');
        urlToShareBuilder.append('?');
        final String suffix = URL_SUFFFIX_CONTEXT_ON;
        urlBuilder.append(suffix);
        urlToShareBuilder.append(this.urlToShareSuffix());

        urlToShareByPageId.put(pageData.globalPageIdOneBased, urlToShareBuilder.toString());

        return urlBuilder.toString();
    }

    /**
     * Sefaria api format:
     * https://www.sefaria.org.il/api/v2/index/Jerusalem_Talmud_Shekalim?lang=he
     */
    protected void fetchShekalimPageMap(final MasehetPageData pageData, final String sefariaMainUrl) {
        // Shekalim refs hold one entry per amud starting at page 2 amud a: page 2a gives 0, 2b
        // gives 1, 3a gives 2.
        final int pageIndex = (pageData.pageNumTwoBased - 2) * 2 + (!pageData.isAmudA ? 1 : 0);

        if (dyApp != null) {
            Log.d(this.getClass().getSimpleName(), "About to fetch Shekalim page map");
            StringRequest dataRequest = new StringRequest(
                    SHEKALIM_METADATA_URL,
                    (String response) -> {
                        Log.d(this.getClass().getSimpleName(), "Got valid response for Shekalim page map");
                        if (!isCanceled) {
                            // A response without "alts" cannot hold the page map, so it is
                            // reported as an error before parsing.
                            if (response == null || !response.contains("alts")) {
                                Log.e(this.getClass().getSimpleName(), "No data for Shekalim page map in response");
                                notifyError(pageData.globalPageIdOneBased);
                            } else
                                buildShekalimUrlByPageMapJson(response, pageData.globalPageIdOneBased, pageIndex, sefariaMainUrl);
                        }

                    }, (VolleyError error) -> {
                Log.d(this.getClass().getSimpleName(), "Got error while requesting Shekalim page map of " + String.valueOf(error));
                if (!isCanceled)
                    notifyError(pageData.globalPageIdOneBased);
            }
            );

            int socketTimeout = 7000;
            // 7000 ms timeout, 2 retries, backoff multiplier 1.0.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
            dataRequest.setRetryPolicy(policy);

            dyApp.getVolleyReqQueue().add(dataRequest);
        }
    }

    private void buildShekalimUrlByPageMapJson(String pageMapJson, int pageId , int pageIndex, String sefariaMainUrl) {
        try {
            // Reads alts, then "Daf Yomi", then refs; any missing key or an index past the array
            // end throws and is reported as an error.
            JSONObject altsObj = new JSONObject(pageMapJson).getJSONObject("alts");
            JSONObject dafYomiObj = altsObj.getJSONObject("Daf Yomi");
            JSONArray citesRuningArray = dafYomiObj.getJSONArray("refs");
            String urlMasehetPart = citesRuningArray.getString(pageIndex);
            final String urlToShare = urlToSharePrefix() + urlMasehetPart + '?' + urlToShareSuffix();
            urlToShareByPageId.put(pageId, urlToShare);
            // The ref taken from the map is appended as is after the main url.
            String urlToSend = sefariaMainUrl + urlMasehetPart + '?' + URL_SUFFFIX_CONTEXT_OFF;
            onShekalimUrlReady(urlToSend, pageId);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Could not parse json of Shekalim page map data due to " + e);
            notifyError(pageId);
        }
    }

    protected void notifyError(int pageId) {
        SteinsaltzDataOnShasTask.Listener listener = listenerWeakRef.get();
        // No error callback after cancel() or once the listener is gone.
        if (!isCanceled && listener != null)
            listener.onShtainzaltzTextError(pageId);
    }

    /**
     * Assumes that a url to share was found previously when building the content url for the page id
     * If not found for page id - returns null
     */
    public String urlUsedForId(int pageId) {
        return urlToShareByPageId.get(pageId);
    }

    public abstract void execute(MasehetPageData pageData);

    // interface functions to be implemented per type of data to fetch (English / Hebrew / ...)

    protected abstract String urlToSharePrefix();

    protected abstract String urlToShareSuffix();

    protected abstract void onShekalimUrlReady(String url, int pageId);

    /**
     * Only stops new work and callbacks from this class; requests already queued still complete.
     */
    public void cancel() {
        Log.d(this.getClass().getSimpleName(), "Canceled");
        this.isCanceled = true;
    }
}
