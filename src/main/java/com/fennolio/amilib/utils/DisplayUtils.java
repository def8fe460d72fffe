package com.fennolio.amilib.utils;

import android.content.res.Resources;

/**
 * Conversions between dp and px by the screen density of the system resources.
 */
public class DisplayUtils {

    /**
     * Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 and gives 5 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
