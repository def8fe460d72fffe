/*
 * Rewrites "https:" to "http:" in a URL on devices below API 24 and returns it unchanged
 * otherwise.
 */
package com.quatatra.dafyomi.utils;

import android.os.Build;

public class CompatUtils {
    public static String urlFormatByPlatform(String urlStr) {
        if (Build.VERSION.SDK_INT < 24) {
            return urlStr.replace("https:","http:");
        } else {
            return urlStr;
        }
    }
}
