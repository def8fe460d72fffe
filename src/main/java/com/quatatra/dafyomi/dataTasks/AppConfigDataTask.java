/*
 * Downloads the config list as JSON and feeds it to AdShowStrategy. execute cancels any earlier
 * request under the same tag and queues one GsonRequest with a single attempt. On success it
 * updates AdShowStrategy with the observer's context and then calls onUpdateDone. The observer is
 * held weakly and is also told onUpdateDone on error, so a caller waiting on it moves on either
 * way. cancel drops the observer and cancels by the same tag.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.AppConfigItem;
import com.quatatra.dafyomi.utils.AdShowStrategy;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;

/**
 * Responsible for downloading app config data used by ad strategy decider facility
 */
public class AppConfigDataTask {

    /**
     * Lets the observer supply its Context when the response arrives, so the task holds no Context
     * of its own between execute and the reply.
     */
    public interface ContextualObserver{
        Context getContext();
        void onUpdateDone();
    }

    /**
     * Shared by execute and cancel. Because it is static, cancelling from any instance also
     * cancels a request queued by another instance.
     */
    private static final String CONFIG_REQ_TAG = "SplashScreen.CONFIG_REQ_TAG";

    private static final String TAG = AppConfigDataTask.class.getSimpleName();

    private static final String CONFIG_SER_URL = "https://app.studyportal.example/mobile/jsonservice.ashx?mobilesettings=1&platformid=2";
    private WeakReference<ContextualObserver> contextualObserverWeakRef;

    public AppConfigDataTask(){
        contextualObserverWeakRef = new WeakReference<>(null);
    }

    public void setConsumer(ContextualObserver consumer){
        contextualObserverWeakRef = new WeakReference<>(consumer);
    }

    public void execute(final Context context){
        RequestQueue requestQueue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        // Drops a still-pending config request first, so repeated calls to execute leave at most
        // one in flight.
        requestQueue.cancelAll(CONFIG_REQ_TAG);

        String reqUrl = CompatUtils.urlFormatByPlatform(CONFIG_SER_URL);

        // GsonRequest parses the reply into AppConfigItem[], which is passed unchanged to
        // AdShowStrategy.update.
        GsonRequest<AppConfigItem[]> configItemRequest =
                new GsonRequest<AppConfigItem[]>(reqUrl, AppConfigItem[].class, new Response.Listener<AppConfigItem[]>() {
                    @Override
                    public void onResponse(AppConfigItem[] response) {
                        Log.d(TAG, "Got result for app config data");
                        ContextualObserver observer = contextualObserverWeakRef.get();
                        if (observer != null){
                            AdShowStrategy.getInstance().update(observer.getContext(), response);
                            observer.onUpdateDone();
                        }
                        else{
                            // With no observer the response is dropped and AdShowStrategy keeps
                            // its previous data.
                            Log.d(TAG, "No contextual observer for updating");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,"Got error while fetching app config data - skip");
                        // the error itself is not passed on
                        ContextualObserver observer = contextualObserverWeakRef.get();
                        // Gives the same notification as success but skips the strategy update, so
                        // a failed fetch does not block the caller's flow.
                        if (observer != null){
                            observer.onUpdateDone();
                        }
                    }
                });

        configItemRequest.setTag(CONFIG_REQ_TAG);

        // no retries
        configItemRequest.setRetryPolicy(new DefaultRetryPolicy(
                        6000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // There is only one 6000 ms attempt, so a slow server leads straight to the error listener
        // and then onUpdateDone.
        requestQueue.add(configItemRequest);
    }

    /**
     * clears the observer and cancels the pending config request
     */
    public void cancel(Context context){
        contextualObserverWeakRef.clear();
        RequestQueue requestQueue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        requestQueue.cancelAll(CONFIG_REQ_TAG);
    }




}
