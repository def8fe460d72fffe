/*
 * Sends a forum user's details and a token as a POST to a fixed JSON service through the
 * application's shared Volley queue, then reports the result through a weakly held Callback. The
 * caller builds the task with a ForumUser, calls setTok and optionally setCallback, then calls
 * execute. cancel clears the callback and cancels the queued request by a tag built from the
 * username. Each path through execute, including a missing token, ends in a single
 * onUpdateSucceeded or onUpdateFailed call if a callback is still reachable.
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
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UpdateForumUserDetailsTask {

    private final static String TAG = UpdateForumUserDetailsTask.class.getSimpleName();

    private final static String URL = "https://app.studyportal.example/mobile/jsonservice.ashx?forumregistertoken=1";

    private ForumUser forumUser;
    /**
     * Starts as a reference to null, so get() returns null rather than failing before setCallback
     * is called. Because it is held weakly, a callback that has been collected just receives
     * nothing.
     */
    private WeakReference<Callback> callbackWeakRef;

    /**
     * Must be non-empty when execute runs, or no request is sent.
     */
    private String tok;

    public interface Callback {
        void onUpdateSucceeded(ForumUser forumUser);
        void onUpdateFailed(ForumUser forumUser, String errMsg);
    }

    public UpdateForumUserDetailsTask(ForumUser forumUser) {
        this.forumUser = forumUser;
        this.callbackWeakRef = new WeakReference<>(null);
        this.tok = null;
    }

    public void setCallback(Callback callback) {
        this.callbackWeakRef = new WeakReference<>(callback);
    }

    public void setTok(String tok) {
        this.tok = tok;
    }

    public void execute(final Context ctx) {

        // Resolved here from the context, before any async work, so both listeners can use this
        // final string later without touching the context.
        final String generalErrMsg = ctx.getString(R.string.general_error);

        // A null or empty token fails at once: the callback fires synchronously inside execute and
        // nothing is queued.
        if (tok != null && tok.length() > 0) {

            RequestQueue queue = ((DYApp) ctx.getApplicationContext()).getVolleyReqQueue();

            Response.Listener<String> respListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d(TAG, "We got in response: " + response);

                    // On success service should return "1" - so check for this
                    if ("1".equals(response)) {

                        Log.d(TAG, "done successfully");
                        Callback callback = callbackWeakRef.get();
                        if (callback != null) {
                            callback.onUpdateSucceeded(forumUser);
                        }
                    } else if (response != null && response.length() > 0) {

                        // Any other non-empty reply is taken as the server's own error text and
                        // passed on unchanged, so a reply of "0" reaches onUpdateFailed as "0".
                        Callback callback = callbackWeakRef.get();
                        if (callback != null) {
                            callback.onUpdateFailed(forumUser, response);
                        }
                    } else {

                        // A null or empty body falls back to the generic error string.
                        Callback callback = callbackWeakRef.get();
                        if (callback != null) {
                            callback.onUpdateFailed(forumUser, generalErrMsg);
                        }
                    }
                }
            };

            Response.ErrorListener errListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "Got error of: " + error.getMessage());
                    // Network errors, and timeouts after the retries run out, report only the
                    // generic message; the error detail goes to the log.
                    Callback callback = callbackWeakRef.get();
                    if (callback != null) {
                        callback.onUpdateFailed(forumUser, generalErrMsg);
                    }
                }
            };

            // Request a string response from the provided URL.
            StringForGsonSentRequest strReq =
                    new StringForGsonSentRequest(URL,
                            respListener,
                            errListener);
            strReq.setJsonDataToPost(forumUser);

            // Add needed token data
            HashMap<String, String> otherMustJsonData = new HashMap<>();
            // The token is handed to the request under the key "token", in addition to the
            // ForumUser set as the posted data.
            otherMustJsonData.put("token", tok);
            strReq.addToJson(otherMustJsonData);
            // The tag ties this request to its user; cancel rebuilds the same string, so it only
            // cancels requests for that username.
            strReq.setTag(TAG + forumUser.getUsername());
            // Initial timeout of 6000 ms with 2 retries; Volley grows the timeout by the 1.0
            // multiplier on each retry, so the attempts wait 6 s, 12 s and 24 s before the error
            // listener runs.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    6000,
                    2,
                    1.0f));
            // Don't cache responses
            strReq.setShouldCache(false);
            // Add the request to the RequestQueue.
            queue.add(strReq);
        } else {

            Log.e(TAG, "Needed tok data is missing");
            Callback callback = callbackWeakRef.get();
            if (callback != null) {
                callback.onUpdateFailed(forumUser, generalErrMsg);
            }
        }
    }

    public void cancel(Context ctx)
    {
        // Clearing the reference means no callback runs after cancel, whether or not the queue
        // still delivers a response.
        callbackWeakRef.clear();
        RequestQueue queue = ((DYApp) ctx.getApplicationContext()).getVolleyReqQueue();
        // A null user gives a tag of TAG alone, so only a request tagged with the bare class name
        // would match.
        String username = this.forumUser != null ? forumUser.getUsername() : "";
        queue.cancelAll(TAG + username);
    }
}
