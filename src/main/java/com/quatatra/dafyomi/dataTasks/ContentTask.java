/*
 * Fetches a JSON array of content items from a given URL through the application's shared Volley
 * queue. The array is handed, together with the caller's type number, to a weakly held listener.
 * The constructor only stores its inputs; execute builds and queues the request, and delivery
 * happens later in the Volley response callback.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.ContentItem;
import com.quatatra.dafyomi.listeners.ContentListener;

import java.lang.ref.WeakReference;

public class ContentTask {

    private static final String TAG = ContentTask.class.getSimpleName();
    private String targetUrl;
    /**
     * Weak, so a pending request does not keep the listener alive; if it has been collected by the
     * time the response arrives, the result is dropped and only logged.
     */
    private WeakReference<ContentListener> listener;
    /**
     * Not interpreted here; it is passed back unchanged with the results, so one listener can tell
     * several tasks apart.
     */
    private int itemType;
    private boolean debugMode = false;

    /**
     *
     * @param url the target url from which to fetch content
     * @param type an integer to identify the type of content
     * @param listener to be notified once the content is received from server,
     *                 only a weak reference is kept
     */
    public ContentTask(String url, int type, ContentListener listener) {
        this.targetUrl = url;
        this.itemType = type;
        this.listener = new WeakReference<ContentListener>(listener);
    }

    public void execute(Context context) {
        // This is an exact class match, not instanceof, so a subclass of DYApp also fails the
        // check and nothing is sent; neither failure branch calls the listener.
        if(context.getApplicationContext().getClass().equals(DYApp.class)) {
            RequestQueue volleyReqQueue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
            if(volleyReqQueue != null) {
                GsonRequest<ContentItem[]> newContentsListReq =
                        new GsonRequest<ContentItem[]>(
                                targetUrl, ContentItem[].class,
                                new Response.Listener<ContentItem[]>() {
                                    @Override
                                    public void onResponse(ContentItem[] contents) {
                                        Log.d(TAG, String.format("Got %d content items", contents.length));
                                        if(listener.get() != null) {
                                            listener.get().onContentReceived(contents, itemType);
                                        }else {
                                            Log.w(TAG, "No listener to notify");
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Errors are only logged; the listener is never called on failure.
                                Log.e(TAG, "Error while fetching data: "+volleyError.getMessage());
                            }
                        });
                volleyReqQueue.add(newContentsListReq);
            }else {
                Log.d(TAG, "No volley requests queue to use");
            }
        }else {
            Log.e(TAG, "No valid application context to use");
        }
    }
}
