/*
 * Sends a password-recovery request for an email or a user name to the forum JSON service through
 * the app's shared Volley queue. The outcome is reported through a weakly held callback. The
 * request tag is built from the same identifier that goes into the body, so cancel can find
 * exactly this request and also silence any late reply.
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

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A task can be executed to send request to service to do user recovery from the email/username
 * received. This task will construct the request and also notify through a callback.
 */
public class ForgotPassTask {

    private static final String TAG = ForgotPassTask.class.getSimpleName();
    private static final String URL = "https://app.daf-yomi.com/mobile/jsonservice.ashx?forgotpassword=1";
    private String email;
    private String userName;
    /**
     * Starts as an empty reference so execute and the listeners can call get() without a null
     * check; setCallback replaces it.
     */
    private WeakReference<Callback> callbackWeakRef;

    public interface Callback {
        public void onFogPassSucceeded(String forEmail, String forUsername);
        public void onForgPassError(String forEmail, String forUsername, String specError);
    }

    public ForgotPassTask(String username, String email) {
        this.userName = username;
        this.email = email;
        callbackWeakRef = new WeakReference<Callback>(null);
    }

    public void setCallback(Callback newCallback) {
        callbackWeakRef = new WeakReference<Callback>(newCallback);
    }

    public void execute(Context byContext) {
        // Resolved up front while the context is at hand, since the response listeners run later
        // and capture only this string.
        final String generalErrMSg = byContext.getString(R.string.general_error);
        // When both are absent, the error is reported synchronously, before execute returns;
        // either one alone is enough to send.
        if(userName == null && email == null) {
            Log.e(TAG, "No valid data provided for executing task");
            Callback currCallback = callbackWeakRef.get();
            if(currCallback != null) {
                currCallback.onForgPassError(email, userName, generalErrMSg);
            }
        }else {
            RequestQueue volleyReqQueue = ((DYApp)byContext.getApplicationContext()).getVolleyReqQueue();
            StringForGsonSentRequest reqToServ = new StringForGsonSentRequest(
                    URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String reponse) {
                    Log.d(TAG, "Got response: " + reponse);
                    Callback currCallback = callbackWeakRef.get();
                    if(currCallback != null) {
                        // The service answers the literal 1 on success. Any other non-empty body
                        // is passed on as the error text, and an empty body becomes the general
                        // error message.
                        if(reponse.equals("1")) {
                            currCallback.onFogPassSucceeded(email, userName);
                        }else {//error
                            final String actualErr =
                                    reponse.length() > 0 ? reponse : generalErrMSg;
                            currCallback.onForgPassError(email, userName, actualErr);
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, "Got error of: " + volleyError.getMessage());
                    Callback currCallback = callbackWeakRef.get();
                    if(currCallback != null) {
                        currCallback.onForgPassError(
                                email, userName, volleyError.getMessage());
                    }
                }
            });
            HashMap<String, String> parmsForJson = new HashMap<String, String>();
            if(email != null) {
                parmsForJson.put("email", email);
            }else {
                if(userName != null) {
                    parmsForJson.put("username", userName);
                }
            }
            reqToServ.addToJson(parmsForJson);
            reqToServ.setTag(getTag());
            // Uses a 6 second timeout with up to 2 retries; a backoff multiplier of 1.0 makes
            // Volley double the timeout on each retry, giving 6, 12 and then 24 seconds.
            reqToServ.setRetryPolicy(new DefaultRetryPolicy(6000, 2, 1.0f));
            reqToServ.setShouldCache(false);
            volleyReqQueue.add(reqToServ);
        }
    }

    private String getTag() {
        return (email!=null ? TAG+email : TAG+userName);
    }

    public void cancel(Context byContext) {
        // Clearing first means a reply already in flight is dropped even if cancelAll comes too
        // late to stop its delivery.
        callbackWeakRef.clear();
        RequestQueue volleyReqQueue = ((DYApp)byContext.getApplicationContext()).getVolleyReqQueue();
        // Finds the request by the same email-or-username rule used in execute, so it must be
        // called on the same instance with unchanged fields.
        volleyReqQueue.cancelAll(getTag());
    }
}
