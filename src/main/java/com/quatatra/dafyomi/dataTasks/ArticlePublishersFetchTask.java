/*
 * Fetches the publisher list as an HTML string and hands it to ArticlePublishersParseTask for
 * parsing off the main thread. The chain runs as follows: execute queues the request, the response
 * listener starts the parser, and the parser calls back into onResults. onResults forwards the
 * list to the caller's weakly held Callback and reports an empty list as an error. cancel stops
 * whichever stage is running and drops the callback, so nothing reaches the caller afterwards.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ArticlePublishersFetchTask implements ArticlePublishersParseTask.ParseCallback{

    private static final String TAG = ArticlePublishersFetchTask.class.getSimpleName();

    private static final String REQ_URL = "https://app.studyportal.example/AjaxHandler.ashx/?allpublishers=1";

    public interface Callback{
        void onPublishersDataReady(ArrayList<PublisherItem> results);
        void onPublisherDataError(String errorMsg);
    }


    private ArticlePublishersParseTask publishersDataParser;
    private WeakReference<Callback> callbackWeakRef;

    public ArticlePublishersFetchTask(){

    }

    public void execute(RequestQueue requestQueue, Callback callback){
        callbackWeakRef = new WeakReference<>(callback);
        String reqUrl = CompatUtils.urlFormatByPlatform(REQ_URL);
        StringRequest request = new StringRequest(reqUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Got response: "+response);
                // publishers data are retrieved from server in a raw HTML string
                // let's deliver the string to a parsing task
                // which eventually will invoke callback after completion
                publishersDataParser = new ArticlePublishersParseTask();
                // This task is itself the parse callback, so parsed results come back through
                // onResults rather than going straight to the caller.
                publishersDataParser.setCallback(ArticlePublishersFetchTask.this);
                publishersDataParser.execute(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Got error: "+error.getMessage());
                if (callbackWeakRef != null && callbackWeakRef.get() != null) {
                    callbackWeakRef.get().onPublisherDataError(error.getMessage());
                }

            }
        });
        // cancel uses this class-wide tag, so it cancels every pending publisher request on the
        // queue, not just this instance's.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    public void cancel(RequestQueue requestQueue){
        // Setting the reference to null makes both the error listener and onResults skip the
        // caller, since each checks for null first.
        callbackWeakRef = null;
        requestQueue.cancelAll(TAG);
        if (publishersDataParser != null){
            // A cancelled AsyncTask does not run onPostExecute, so onResults is not reached.
            publishersDataParser.cancel(true);
            publishersDataParser = null;
        }
    }

    @Override
    public void onResults(ArrayList<PublisherItem> publishers) {
        Log.d(TAG, "Got publishers data with size of "+publishers.size());
        // parsing is done, it was the last link in this long chain
        // so, let's dispatch our results on the caller callback
        if (callbackWeakRef != null && callbackWeakRef.get() != null){
            // A page with no option elements parses to an empty list, which reaches the caller as
            // the error "No item found".
            if (publishers.size() == 0 ){
                callbackWeakRef.get().onPublisherDataError("No item found");
            } else {
                callbackWeakRef.get().onPublishersDataReady(publishers);
            }
        }
    }

    public static final class PublisherItem{
        public String name;
        /**
         * Holds -1 when the option's value attribute is not a number.
         */
        public int id;
    }
}
