package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quatatra.dafyomi.data.ForumUser;

import java.lang.ref.WeakReference;

/**
 * This little beckster is used to get full details of a ForumUser instance based on the user name
 * and password provided.
 * After getting the details is will make a callback using {@link Callback} and will also cancel
 * back on it own. So after executing the task you can leave it be and it will make the callback or
 * error and terminate its thread and handlers.<br>
 * But - BUT! If while this task still runs the execution environment of which method
 * {@link #execute(Context)} was called exits or alive, i.e. on the backgroud - before the callback
 * would be made this tasks SHOULD be cancel by you using {@link #cancel(Context)}
 */
public class AuthForumUserForDetailsTask extends HandlerThread
        implements AForumUserEntryTask.Callback, ForumUserDetailsByTokTask.Callback {

    /**
     * Adds no methods, so a caller implements exactly the success and error callbacks of the
     * details-by-token step and receives both outcomes, including mapped entry errors, through
     * them.
     */
    public static interface Callback extends ForumUserDetailsByTokTask.Callback {
    }

    private static final String TAG = AuthForumUserForDetailsTask.class.getSimpleName();

    /**
     * Bound to this thread's looper, so both stages, login or register then details by token, run
     * off the main thread in the order they are posted.
     */
    private Handler handler;
    /**
     * Bound to the main looper, so the caller's callback always runs on the main thread whatever
     * thread reported the result.
     */
    private Handler callbackHandler;

    private AForumUserEntryTask forumUserEntryTask;
    private ForumUserDetailsByTokTask forumUserDetailsByTokTask = null;

    /**
     * Weak references so a pending task does not keep an activity or its context alive; both start
     * empty and stay empty until set.
     */
    private WeakReference<Callback> callbackWeakRef = new WeakReference<Callback>(null);
    private WeakReference<Context> contextWeakRef = new WeakReference<Context>(null);

    private static final int WHAT_STATE_AUTH_USER_FOR_TOKEN = 1;
    private static final int WHAT_STATE_USER_DETAILS_BY_TOKEN = 2;

    private static final int CALLBACK_WHAT_ERROR_ARG1_TYPE_OBJ_USER = 2424;
    private static final int CALLBACK_WHAT_SUCCESS_OBJ_USER = 4242;
    private static final String CALLBACK_ERROR_EXTRA_INFO_BUNDLE_KEY =
            "AuthForumUserForDetailsTask.CALLBACK_ERROR_EXTRA_INFO_BUNDLE_KEY";

    /**
     *
     * @param forumUserForAuth ForumUser containing the details needed for authentication process
     * @param isToRegisterNotLogin if authentication is for a newly registered user
     *                             then setting this to true will make the attempt to get the
     *                             details using the registration process and not the login one
     */
    public AuthForumUserForDetailsTask(ForumUser forumUserForAuth, boolean isToRegisterNotLogin) {
        // The second argument is the thread priority handed to HandlerThread, lower than the
        // default.
        super(TAG, 10);
        if(isToRegisterNotLogin) {
            forumUserEntryTask = new RegisterForumUserTask(forumUserForAuth);
        }else {
            forumUserEntryTask = new LoginForumUserTask(forumUserForAuth);
        }
    }


    @Override
    protected void onLooperPrepared() {
        // Created here rather than in the constructor because the looper only exists once the
        // thread has started.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(WHAT_STATE_AUTH_USER_FOR_TOKEN == msg.what) {
                    Log.d(TAG, "Got auth user message");
                    handleAuthUserForToken();
                }else if(WHAT_STATE_USER_DETAILS_BY_TOKEN == msg.what) {
                    Log.d(TAG, "Got fetch user details message");
                    ForumUser forumUser = (ForumUser) msg.obj;
                    handleFetchUserDetailsByToken(forumUser);
                }else {
                    Log.e(TAG, "Got unknown message for self handler: " + msg.what);
                }
            }
        };
        callbackHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(CALLBACK_WHAT_ERROR_ARG1_TYPE_OBJ_USER == msg.what) {
                    AuthForumUserForDetailsTask.Callback callback = callbackWeakRef.get();
                    if(callback!= null) {
                        ForumUser outUser = (ForumUser)msg.obj;
                        Bundle msgBundle = msg.getData();
                        String errExMessage =
                                msgBundle.getString(CALLBACK_ERROR_EXTRA_INFO_BUNDLE_KEY);
                        callback.onForumUserDetailsError(outUser, msg.arg1, errExMessage);
                    }else {
                        Log.w(TAG, "No valid callback to notify error");
                    }
                }else if(CALLBACK_WHAT_SUCCESS_OBJ_USER == msg.what) {
                    AuthForumUserForDetailsTask.Callback callback = callbackWeakRef.get();
                    if(callback != null) {
                        callback.onForumUserDetailsSuccess((ForumUser)msg.obj);
                    }else {
                        Log.w(TAG, "No valid callback to notify success");
                    }
                }else {
                    Log.e(TAG, "Got unknown message for callback handler: " + msg.what);
                }
            }
        };
        // Kicks off the first stage only after both handlers exist, since the entry task's
        // callback posts to them.
        handler.sendEmptyMessage(WHAT_STATE_AUTH_USER_FOR_TOKEN);
    }

    private void handleAuthUserForToken() {
        Context currContext = contextWeakRef.get();
        // If the context was collected or cleared by cancel, nothing runs and no callback is ever
        // sent, so the caller gets no error either.
        if(currContext != null) {
            forumUserEntryTask.setCallback(this);
            forumUserEntryTask.execute(currContext);
        }else {
            Log.e(TAG, "No context - cannot run auth");
        }
    }

    /**
     * Receives the user returned by the entry stage, which is expected to carry the token needed
     * here.
     */
    private void handleFetchUserDetailsByToken(ForumUser forUser) {
        Context currContext = contextWeakRef.get();
        if(currContext != null) {
            forumUserDetailsByTokTask = new ForumUserDetailsByTokTask(forUser);
            forumUserDetailsByTokTask.setCallback(this);
            forumUserDetailsByTokTask.execute(currContext);
        }else {
            Log.e(TAG, "No context - cannot rum fetch user details");
        }
    }

    public void setCallback(Callback newCallback) {
        callbackWeakRef = new WeakReference<Callback>(newCallback);
    }

    /**
     * Call at most once: start() throws if the thread was already started, so the task is not
     * reusable.
     */
    public void execute(Context execContext) {
        contextWeakRef = new WeakReference<Context>(execContext);
        start();
    }

    /**
     * Clears the callback first so a result already queued on the main handler is dropped and only
     * logged.
     */
    public void cancel(Context cancelContext) {
        callbackWeakRef.clear();
        contextWeakRef.clear();
        // Null until the second stage has begun, so only the entry task is cancelled when
        // cancelling early.
        if(forumUserDetailsByTokTask != null) {
            forumUserDetailsByTokTask.cancel(cancelContext);
        }
        forumUserEntryTask.cancel(cancelContext);
        quit();
    }

    @Override
    public void onEntrySucceed(ForumUser outUser) {
        Log.d(TAG, "Got user data with token so continue");
        // Hands off to this task's own thread instead of running the second stage inside the entry
        // task's callback.
        handler.sendMessage(handler.obtainMessage(WHAT_STATE_USER_DETAILS_BY_TOKEN, outUser));
    }

    @Override
    public void onEntryError(ForumUser tryUser, int errCode, String errMsg) {
        Log.d(TAG, "Got user details error so forward and quit");
        Bundle errorBundle = new Bundle();
        errorBundle.putString(CALLBACK_ERROR_EXTRA_INFO_BUNDLE_KEY, errMsg);
        // map the entry task error codes to the user details error codes
        final int actualErrorCodeToUse;
        // Entry codes 50, 51 and 52 become 70, 71 and 72, for example 51 is reported as 71; any
        // other code becomes -1.
        switch (errCode) {
            case 50:
                actualErrorCodeToUse = 70;
                break;
            case 51:
                actualErrorCodeToUse = 71;
                break;
            case 52:
                actualErrorCodeToUse = 72;
                break;
            default:
                actualErrorCodeToUse = -1;
        }
        Message errCallbackMsg = callbackHandler.
                obtainMessage(CALLBACK_WHAT_ERROR_ARG1_TYPE_OBJ_USER, actualErrorCodeToUse, 0, tryUser);
        errCallbackMsg.setData(errorBundle);
        callbackHandler.sendMessage(errCallbackMsg);
        // quit() drops messages still pending on this thread, but the error was posted to the main
        // looper so it is still delivered.
        quit();
    }

    @Override
    public void onForumUserDetailsSuccess(ForumUser normUser) {
        Log.d(TAG, "Successfully got user details so notify and quit");
        callbackHandler.sendMessage(callbackHandler.obtainMessage(CALLBACK_WHAT_SUCCESS_OBJ_USER, normUser));
        quit();
    }

    @Override
    public void onForumUserDetailsError(ForumUser tryUser, int errCode, String additionInfo) {
        Log.d(TAG, "Got user details error so forward and quit");
        Bundle errorBundle = new Bundle();
        errorBundle.putString(CALLBACK_ERROR_EXTRA_INFO_BUNDLE_KEY, additionInfo);
        Message errCallbackMsg = callbackHandler.
                obtainMessage(CALLBACK_WHAT_ERROR_ARG1_TYPE_OBJ_USER, errCode, 0, tryUser);
        errCallbackMsg.setData(errorBundle);
        callbackHandler.sendMessage(errCallbackMsg);
        quit();
    }
}
