/*
 * Fetches a page of havruta board items from the JSON service with Volley and reports them to a
 * Callback. execute checks the queue and the page number, fills the URL from ReqData with null
 * fields turned into empty strings, and queues a Gson request tagged with TAG; cancel drops the
 * stored callback and cancels every request under that tag.
 */
package com.quatatra.dafyomi.dataTasks;

import android.net.Uri;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.data.Havruta;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.util.Locale;

public class HavrutaMsgTask {

    public interface Callback {
        void onDataReady(Havruta[] havrutaItems);
        void onError(String msg);
    }

    /**
     * Plain request parameters; pageNum must be 1 or more, and null text fields are sent as empty
     * values.
     */
    public static class ReqData {
        public String textToSearch = null;
        public String city = null;
        public String ezor = null;
        public int pageNum = 0;
        public int itemsAmountPerPage = 0;
    }

    public static final String TAG = HavrutaMsgTask.class.getSimpleName();
    private static final String REQ_URL_TO_FORMAT = "https://app.daf-yomi.com/mobile/jsonservice.ashx?board=1&chofshi=%s&city=%s&ezor=%s&page=%d&pagesize=%d";

    /**
     * Stored by execute and used for the early validation errors; cancel sets it to null.
     */
    private Callback callback;

    public void execute(RequestQueue reqQueue, ReqData reqData, Callback callback) {
        this.callback = callback;

        if (reqQueue == null) {
            Log.e(TAG, "Cannot execute without a volley req queue");
            if (this.callback != null) {
                this.callback.onError("No volley req queue");
            }

            return;
        }

        // Zero or negative pages are rejected before any request; itemsAmountPerPage is not
        // checked.
        if (reqData.pageNum <= 0) {
            Log.e(TAG, "Got invalid page number");
            if (this.callback != null) {
                this.callback.onError("Invalid page number");
            }

            return;
        }

        String safeTextToSearch = reqData.textToSearch == null ? "" : reqData.textToSearch;
        String safeCity = reqData.city == null ? "" : reqData.city;
        String safeEzor = reqData.ezor == null ? "" : reqData.ezor;

        // Only the search text is URL-encoded; city and ezor go in as given. Example: pageNum 2
        // with 20 per page fills page=2&pagesize=20.
        String url = CompatUtils.urlFormatByPlatform(String.format(
            Locale.ENGLISH, REQ_URL_TO_FORMAT, Uri.encode(safeTextToSearch), safeCity, safeEzor, reqData.pageNum, reqData.itemsAmountPerPage
         ));

        Log.d(TAG, "Fetching data using url: " + url);
        GsonRequest<Havruta[]> req = new GsonRequest<>(url, Havruta[].class, new Response.Listener<Havruta[]>() {
            @Override
            public void onResponse(Havruta[] response) {
                Log.d(TAG, "We got a response from server");

                if (callback != null) {
                    callback.onDataReady(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "We got an error");
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });

        // All requests share this tag, so cancel stops every pending board fetch, not just the
        // latest.
        req.setTag(TAG);
        reqQueue.add(req);
    }

    public void cancel(RequestQueue reqQueue) {
        this.callback = null;
        reqQueue.cancelAll(TAG);
    }
}
