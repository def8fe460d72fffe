/*
 * Shows the splash layout while an AppConfigDataTask refreshes configuration, then starts
 * HomeFragment and finishes itself. The task is created in onCreate, started in onStart with this
 * activity as its observer, and cancelled in onStop. Its onUpdateDone callback triggers the
 * hand-off, which is delayed so the splash stays up for about MAX_SPLASH_DELAY_MS from creation.
 */
package com.quatatra.dafyomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.batch.android.Batch;
import com.quatatra.dafyomi.dataTasks.AppConfigDataTask;
import com.quatatra.dafyomi.fragments.HomeFragment;

/**
 * Splash activity that shows while the app config is being updated, then opens the home page.
 *
 * @see AppConfigDataTask
 */
public class SplashScreen extends Activity implements AppConfigDataTask.ContextualObserver {

    /**
     * Target total splash time measured from onCreate, not an upper bound: a config update slower
     * than this is still waited for in full.
     */
    private static final long MAX_SPLASH_DELAY_MS = 3000;
    public static final String TAG = SplashScreen.class.getSimpleName();
    private AppConfigDataTask appConfigDataTask;
    private long configStartTimeStamp;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        configStartTimeStamp = System.currentTimeMillis();
        appConfigDataTask = new AppConfigDataTask();
    }

    private void showNext() {
        // Remaining time is 3000 minus the elapsed time. For example, an update done 1200 ms after
        // onCreate waits another 1800 ms, while one done at 3500 ms gives -500, which is clamped
        // to 0 below.
        long timeToDelaySplash = MAX_SPLASH_DELAY_MS - (System.currentTimeMillis() - configStartTimeStamp);
        Log.d(TAG, "Time left to delay splash: " + timeToDelaySplash + "(ms)");
        if (timeToDelaySplash < 0) {
            Log.w(TAG, "No negative time allowed so change to zero");
            timeToDelaySplash = 0;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent();

                Log.d(TAG, "Going to show next home page");
                mainIntent.setClass(getApplicationContext(), HomeFragment.class);
                startActivity(mainIntent);
                // Finishing removes the splash, so back navigation from home does not return to
                // it.
                finish();
            }
        }, timeToDelaySplash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);

        //start the app config update task
        appConfigDataTask.setConsumer(this);
        appConfigDataTask.execute(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        // onStart calls execute again on this same task instance each time the activity becomes
        // visible after being stopped.
        appConfigDataTask.cancel(this);
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onUpdateDone() {
        Log.d(TAG, "can show next screen by updated config");
        showNext();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
