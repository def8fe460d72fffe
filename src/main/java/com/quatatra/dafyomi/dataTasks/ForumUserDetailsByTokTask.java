/*
 * Fetches a forum user's details by posting the user's token, and reports the outcome through a
 * Callback held only by weak reference. execute builds the JSON body from the token, tags the
 * request with TAG plus that token and adds it to the application's shared Volley queue; cancel
 * clears the callback and cancels by the same tag. The response listener treats a reply wrapped in
 * braces as JSON for a new ForumUser that keeps the original token and id, and reports any other
 * reply through one of three error types.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.ForumUser;
import com.quatatra.dafyomi.utils.PostStringVolleyReq;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ForumUserDetailsByTokTask {

    private static final String TAG = ForumUserDetailsByTokTask.class.getSimpleName();
    private static final String URL = "https://app.daf-yomi.com/mobile/jsonservice.ashx?forumuserdetailstoken=1";

    /**
     * Error codes passed to onForumUserDetailsError: 70 for a Volley failure, 71 for an empty or
     * unparsable reply, 72 for a non-JSON reply, whose text becomes the message.
     */
    public static final int ERROR_TYPE_BAD_HTTP = 70;
    public static final int ERROR_TYPE_NO_VALID_DATA = 71;
    public static final int ERROR_TYPE_MSG_IN_REPLY = 72;

    public interface Callback {
        void onForumUserDetailsSuccess(ForumUser user);
        void onForumUserDetailsError(ForumUser user, int errorType, String msg);
    }

    private ForumUser forumUser;
    /**
     * Weak so a pending request does not keep the callback alive; it starts empty, so results
     * arriving before setCallback are dropped.
     */
    private WeakReference<Callback> callbackWeakRef;

    public ForumUserDetailsByTokTask(ForumUser forumUser) {
        this.forumUser = forumUser;
        this.callbackWeakRef = new WeakReference<>(null);
    }

    public void setCallback(Callback callback) {
        callbackWeakRef = new WeakReference<>(callback);
    }

    public void execute(Context context) {
        // Without a token there is nothing to post, so no request is sent and no callback is made.
        if (forumUser == null || forumUser.getToken() == null) {
            Log.d(TAG, "No user data provided for the request");
            return;
        }

        // Assumes the application context is a DYApp that owns the shared queue.
        RequestQueue reqQueue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        PostStringVolleyReq req = new PostStringVolleyReq(URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.d(TAG, "Got response: " + strResponse);

                Callback callback = callbackWeakRef.get();

                // If the callback was cleared or collected, the response is only logged.
                if (callback != null) {
                    if (strResponse.length() > 0) {
                        // Only a reply starting with { and ending with } is parsed; a plain text
                        // reply goes to error type 72 with the text itself.
                        if (strResponse.startsWith("{") && strResponse.endsWith("}")) {
                            // we got a json message! we're probably good!
                            try {
                                ForumUser updateForumUser = (new Gson()).fromJson(strResponse, ForumUser.class);
                                // Token and id are copied from the requesting user, overriding
                                // whatever the parsed reply held.
                                updateForumUser.setToken(forumUser.getToken());
                                updateForumUser.setId(forumUser.getId());
                                callback.onForumUserDetailsSuccess(updateForumUser);
                            } catch (Exception e) {
                                Log.e(TAG, "Could not parse response properly due to: " + e.getMessage());
                                // Any parse failure is reported as type 71 with the original user
                                // and the exception message.
                                callback.onForumUserDetailsError(forumUser, ERROR_TYPE_NO_VALID_DATA, e.getMessage());
                            }
                        } else {
                            callback.onForumUserDetailsError(forumUser, ERROR_TYPE_MSG_IN_REPLY, strResponse);
                        }
                    } else {
                        // we expect to get something. no result is an error!
                        callback.onForumUserDetailsError(forumUser, ERROR_TYPE_NO_VALID_DATA, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Got error of: " + error.getMessage());
                Callback callback = callbackWeakRef.get();
                if (callback != null) {
                    callback.onForumUserDetailsError(forumUser, ERROR_TYPE_BAD_HTTP, error.getMessage());
                }
            }
        });

        req.setBody(String.format(Locale.ENGLISH, "{\"token\":\"%s\"}", forumUser.getToken()));
        // The token in the tag lets cancel rebuild the same tag and stop only this user's request.
        req.setTag(TAG + forumUser.getToken());
        req.setRetryPolicy(new DefaultRetryPolicy(6000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are kept out of Volley's cache.
        req.setShouldCache(false);
        reqQueue.add(req);
    }

    public void cancel(Context context) {
        callbackWeakRef.clear();
        RequestQueue reqQueue = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        // With no user the tag is TAG plus an empty string, which no request from execute carries,
        // since execute sends nothing without a token.
        String token = forumUser != null ? forumUser.getToken() : "";
        reqQueue.cancelAll(TAG + token);
    }
}
