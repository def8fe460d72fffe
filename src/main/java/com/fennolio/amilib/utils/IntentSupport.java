package com.fennolio.amilib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentSupport {

    /**
     * @return true when at least one activity can handle the given intent
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // Only activities in the default category count, which are the ones an implicit
        // startActivity can reach.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
