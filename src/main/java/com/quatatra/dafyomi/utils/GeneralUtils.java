/*
 * Opens the app's store listing, first through the market scheme handled by an installed store app
 * and then, if starting that activity throws, through the web address so a browser can show the
 * same page.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class GeneralUtils {
    private final static String TAG = GeneralUtils.class.getSimpleName();
    private static final String PLAY_URL = "market://details?id=com.quatatra.dafyomi";
    private static final String PLAY_URL_FOR_BROWSER = "https://play.google.com/store/apps/details?id=com.quatatra.dafyomi";

    public static void openAppPageOnPlayStore(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);

        i.setData(Uri.parse(PLAY_URL));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "Could not open the Play app so try with browser");

            try {
                // The same intent is reused with only its data replaced; a second failure is only
                // logged, so this method never throws.
                i.setData(Uri.parse(PLAY_URL_FOR_BROWSER));
                context.startActivity(i);
            } catch (Exception ex) {
                Log.e(TAG, "Could not open app's page in browser as well");
            }
        }
    }
}
