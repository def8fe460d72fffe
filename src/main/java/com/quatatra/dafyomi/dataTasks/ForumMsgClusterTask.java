/*
 * Fetches the child messages of one forum message from the forum JSON service. The parsed array,
 * or an error text, goes to the receiver given to execute. The receiver is kept in a plain field
 * that the Volley listeners read when the reply arrives, so the instance holds a strong reference
 * to it until then.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.data.ForumMessage;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.util.Locale;

public class ForumMsgClusterTask {

    public static final String TAG = ForumMsgClusterTask.class.getSimpleName();
    private static final String SERVICE_URL_TO_FORMAT =
            "https://app.daf-yomi.com/mobile/jsonservice.ashx?forummessagechildren=1&forumid=1&id=%d";
    /**
     * Overwritten on each execute. If the instance is reused before an earlier reply arrives, that
     * reply goes to the newer receiver.
     */
    private Callback callback;

    public interface Callback {
        void onDataReady(ForumMessage[] fetchedForumMessages);
        void onError(String errorMessage);
    }

    /**
     * Fetches the child messages of a forum message.
     * @param fromReqQueue the volley queue to send the request with
     * @param fromParentMessageId id of the parent message
     * @param receiver notified with the fetched messages or with an error
     */
    public void execute(RequestQueue fromReqQueue, int fromParentMessageId, Callback receiver) {
        callback = receiver;
        // A null queue is reported synchronously through onError instead of throwing. A null
        // receiver is allowed on every path and simply gets no call.
        if(fromReqQueue == null) {
            Log.e(TAG, "Cannot execute without a volley req queue");
            if(callback != null) {
                callback.onError("No volley req queue");
            }
        }else {
            // Locale.ENGLISH keeps the id in ASCII digits whatever the device locale; id 1234
            // yields a query ending in &id=1234.
            String preparedTargetUrl = CompatUtils.urlFormatByPlatform(
                    String.format(Locale.ENGLISH, SERVICE_URL_TO_FORMAT, fromParentMessageId));
            Log.d(TAG, "Fetching data using url: " + preparedTargetUrl);
            GsonRequest<ForumMessage[]> fetchDataReq =
                    new GsonRequest<ForumMessage[]>(
                            preparedTargetUrl,
                            ForumMessage[].class,
                            new com.android.volley.Response.Listener<ForumMessage[]>() {
                                @Override
                                public void onResponse(ForumMessage[] responseData) {
                                    Log.d(TAG, "We got a response from server");
                                    if(callback != null) {
                                        callback.onDataReady(responseData);
                                    }
                                }
                            },
                            new com.android.volley.Response.
                                    ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.w(TAG, "We got an error");
                                    if(callback != null) {
                                        // Only Volley's error message is forwarded, and it can be
                                        // null when the error carries no message.
                                        callback.onError(error.getMessage());
                                    }
                                }
                            }
                    );
            fromReqQueue.add(fetchDataReq);
        }
    }
}
