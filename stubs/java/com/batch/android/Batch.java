// Stand-in for the Batch push SDK's com.batch.android.Batch (the SDK is not served by any registry
// reachable here). It sends and receives no pushes; it keeps the configuration it is given and
// records the user's opt-in / opt-out in the SharedPreferences file "batch_stand_in" (boolean key
// "opted_out"), so the notifications setting can be observed.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class Batch {

    static final String PREFS_NAME = "batch_stand_in";
    static final String PREF_OPTED_OUT = "opted_out";

    private static Config config;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    /**
     * Empty in this stub, while the real Batch.onStart starts the SDK for this activity.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void optIn(Context context) {
        setOptedOut(context, false);
    }

    public static void optOut(Context context) {
        setOptedOut(context, true);
    }

    private static void setOptedOut(Context context, boolean optedOut) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_OPTED_OUT, optedOut)
                .apply();
    }

    public static final class Push {

        private static int smallIconResourceId;

        private Push() {
        }

        public static void setSmallIconResourceId(int resId) {
            smallIconResourceId = resId;
        }
    }
}
