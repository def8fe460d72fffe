/*
 * Base class for a one-shot network request about a ForumUser. A subclass builds the
 * StringRequest, supplies the tag and checks the data. execute validates, tags and queues the
 * request on the app's shared Volley queue. Results go back through notifySuccess or notifyError
 * to a weakly held Callback, so the task never keeps the listener alive. cancel clears that
 * callback and cancels by the same tag plus user name, so it matches only requests queued for that
 * user.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.ForumUser;

import java.lang.ref.WeakReference;

public abstract class AForumUserEntryTask {
    /**
     * Error codes passed to onEntryError. execute itself only sends ERROR_TYPE_NO_VALID_DATA, and
     * always with a null message.
     */
    public static final int ERROR_TYPE_BAD_HTTP=50;
    public static final int ERROR_TYPE_NO_VALID_DATA = 51;
    public static final int ERROR_TYPE_MSG_IN_REPLY = 52;


    public interface Callback{
        void onEntrySucceed(ForumUser user);
        void onEntryError(ForumUser user, int errorType, String errorMsg);
    }

    private WeakReference<Callback> callbackWeakRef;
    private ForumUser forumUser; // extending class will use this data to make required request

    public AForumUserEntryTask(ForumUser user){
        this.forumUser = user;
        // Starts with an empty reference so the notify methods can call get() before setCallback
        // without a null check.
        callbackWeakRef = new WeakReference<Callback>(null);
    }

    public void setCallback(Callback callback){
        callbackWeakRef = new WeakReference<>(callback);
    }

    public void execute(Context context){

        if (isDataValidToExecute()){
            RequestQueue que = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
            StringRequest request = getForumUserEntryRequest();
            // cancel rebuilds this same tag from getTag() and the user name, so neither may change
            // between execute and cancel or the request will not be found.
            request.setTag(getTag() + forumUser.getUsername());
            // Uses a 6000 ms timeout and 2 retries. With the default multiplier of 1 the timeout
            // doubles on each retry, so the three attempts wait 6, 12 and 24 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(
                            6000,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );
            que.add(request);
        }
        else{
            Log.e(getTag(), "No user data provided for the request");
            // Failed validation is reported through the same callback path as a network error, so
            // callers handle both in onEntryError.
            notifyError(forumUser, ERROR_TYPE_NO_VALID_DATA, null);
        }

    }

    abstract StringRequest getForumUserEntryRequest();

    abstract String getTag();

    abstract boolean isDataValidToExecute();

    protected void notifySuccess(ForumUser forumUser){
        Callback callback = callbackWeakRef.get();
        if (callback != null){
            callback.onEntrySucceed(forumUser);
        }
        else{
            Log.w(getTag(), "No callback to notify success");
        }
    }

    protected void notifyError(ForumUser forumUser, int errorType, String errorMsg){
        Callback callback = callbackWeakRef.get();
        if (callback != null){
            callback.onEntryError(forumUser, errorType, errorMsg);
        }
        else{
            Log.w(getTag(), "No callback to notify error");
        }
    }

    protected ForumUser getForumUser(){
        return forumUser;
    }

    public void cancel(Context context){
        callbackWeakRef.clear();
        RequestQueue que = ((DYApp)context.getApplicationContext()).getVolleyReqQueue();
        String forumUserName = (forumUser != null ? forumUser.getUsername() : "");
        que.cancelAll(getTag() + forumUserName);
    }

}
