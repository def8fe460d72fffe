/*
 * Posts a new forum message as JSON to the forum service through the app's shared Volley queue and
 * reports the outcome to an optional, weakly held callback. execute first checks that the post and
 * its token exist, then builds a request whose listeners turn the server reply into either a
 * numeric message id or one of three error codes, and queues it. cancel drops the callback and
 * cancels requests by a tag built from the same token, so it only reaches what execute sent for
 * this post. setCallback has to be called before the reply arrives, otherwise the outcome is only
 * logged.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.fennolio.amilib.json.StringForGsonSentRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.ForumNewPost;

import java.lang.ref.WeakReference;

/**
 *
 * Task to send a new forum message to the forum by its API:
 * 1. url: /mobile/jsonservice.ashx?forumaddmessagetoken=1
 * 2. data: JSON data of new forum message
 * 3. Response: message's id (int) as string on success or error message (string)
 *
 * Note that rather than asking for the forum user to login, user-specific data (userId, token)
 * should be present in the ForumNewPost object that is sent.
 *
 */

public class PostForumMessageTask {

    /**
     * Codes passed as errType: BAD_HTTP when Volley reports a failure, NO_VALID_DATA for missing
     * input or an empty reply, MSG_IN_REPLY when the reply is text that is not an integer id.
     */
    public static final int ERROR_TYPE_BAD_HTTP = 80;
    public static final int ERROR_TYPE_NO_VALID_DATA = 81;
    public static final int ERROR_TYPE_MSG_IN_REPLY = 82;

    private static final String URL = "https://app.daf-yomi.com/mobile/jsonservice.ashx?forumaddmessagetoken=1";
    private static final String TAG = PostForumMessageTask.class.getSimpleName();

    public interface Callback {
        void onForumMsgPostedOk(int newMsgId);
        void onPostForumMsgError(ForumNewPost forumNewPostRequested, int errType, String errMassage);
    }

    private ForumNewPost forumNewPost;
    /**
     * Held weakly so a pending request does not keep the receiver alive; once it is collected or
     * cleared, outcomes are dropped.
     */
    private WeakReference<Callback> callbackWeakRef;

    public PostForumMessageTask(ForumNewPost aForumNewPost) {
        forumNewPost = aForumNewPost;
        // Starts as a reference to null rather than null itself, so every later get() can be
        // called without checking the reference.
        callbackWeakRef = new WeakReference<>(null);
    }

    public void setCallback(Callback newCallback) {
        callbackWeakRef = new WeakReference<>(newCallback);
    }

    public void execute(Context context) {
        // The token is required because it becomes part of the request tag that cancel relies on.
        if (forumNewPost != null && forumNewPost.token != null) {

            StringForGsonSentRequest sentRequest = new StringForGsonSentRequest(URL,
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "We got in response: " + response);
                    if (response.length()  > 0) {
                        try {
                            // Integer.parseInt accepts only a plain integer, e.g. "1234" gives id
                            // 1234, while any other text throws and is forwarded below as the
                            // error message.
                            int newMsgId = Integer.parseInt(response);
                            Callback callback = callbackWeakRef.get();
                            if (callback != null) {
                                callback.onForumMsgPostedOk(newMsgId);
                            }
                        }
                        catch (Exception e) {
                            Log.d(TAG, "Could not convert response to id, probably error message");
                            Callback callback = callbackWeakRef.get();
                            if (callback != null) {
                                callback.onPostForumMsgError(forumNewPost, ERROR_TYPE_MSG_IN_REPLY, response);
                            }
                        }

                    }
                    else {
                        // Empty response, invalid data perhaps. Get out.
                        Callback callback = callbackWeakRef.get();
                        if (callback != null) {
                            // An empty reply is reported with a null message, the same way as
                            // missing input in execute.
                            callback.onPostForumMsgError(forumNewPost, ERROR_TYPE_NO_VALID_DATA, null);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Got error of: " + error.getMessage());
                    Callback callback = callbackWeakRef.get();
                    if (callback != null) {
                        callback.onPostForumMsgError(forumNewPost, ERROR_TYPE_BAD_HTTP, error.getMessage());
                    }
                }
            });
            sentRequest.setJsonDataToPost(forumNewPost);
            sentRequest.setTag(TAG + forumNewPost.token); // Allow to cancel without harming other screens
            // Each attempt times out after 6000 ms and Volley retries up to 2 more times, growing
            // the timeout by the default backoff multiplier.
            sentRequest.setRetryPolicy(new DefaultRetryPolicy(
                    6000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ((DYApp)context.getApplicationContext()).getVolleyReqQueue().add(sentRequest);
        }
        else {
            Log.e(TAG, "Needed data to execute is missing");
            Callback callback = callbackWeakRef.get();
            if (callback != null) {
                callback.onPostForumMsgError(forumNewPost, ERROR_TYPE_NO_VALID_DATA, null);
            }
        }
    }

    public void cancel(Context context) {
        // Clearing first means any reply that still arrives finds no callback and is only logged.
        callbackWeakRef.clear();
        RequestQueue queue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        // Rebuilds the tag set in execute so only this post's request is cancelled.
        queue.cancelAll(TAG + (forumNewPost != null ? forumNewPost.token : ""));
    }
}
