/*
 * A static wrapper around one private SharedPreferences file for reading and writing single values
 * by key. init must be called with a context before any other method, because every accessor uses
 * the static sPref field, which is null until then. Writes use apply, so the in-memory values
 * change immediately and are saved to disk asynchronously.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class Pref {
    private static final String PREF_NAME = "com.binj";

    private static SharedPreferences sPref;
    private static final String TAG = Pref.class.getSimpleName();

    public static void init(Context applicationContext) {
        sPref = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setPrefString(String key, String value) {
        // Every key and value written is logged at debug level.
        Log.d(TAG, String.format(Locale.ENGLISH, "setPrefString %s = %s", key, value));
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setPrefBoolean(String key, boolean value) {

        Log.d(TAG, String.format(Locale.ENGLISH, "setPrefBoolean %s = %s", key, value));

        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setPrefInt(String key, int value) {
        Log.d(TAG, String.format(Locale.ENGLISH, "setPrefInt %s = %s", key, value));
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public static void setPrefFloat(String key, float value) {
        Log.d(TAG, String.format(Locale.ENGLISH, "setPrefFloat %s = %s", key, value));
        SharedPreferences.Editor editor = sPref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Missing keys return null here, false from the one-argument getPrefBoolean, -1 from
     * getPrefInt and 0 from getPrefFloat. A caller that stores these same values cannot tell them
     * apart from a missing key without calling contains.
     */
    public static String getPrefString(String key) {
        return sPref.getString(key, null);
    }

    public static boolean contains(String key){return sPref.contains(key);}

    public static boolean getPrefBoolean(String key) {
        return sPref.getBoolean(key, false);
    }

    public static boolean getPrefBoolean(String key, boolean defValue) {
        return sPref.getBoolean(key, defValue);
    }

    public static int getPrefInt(String key) {
        return sPref.getInt(key, -1);
    }

    public static float getPrefFloat(String key) {
        return sPref.getFloat(key, 0);
    }

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public static void remove(String key){
        SharedPreferences.Editor editor = sPref.edit();

        editor.remove(key);
        editor.apply();
    }


    public static final class User {

    }
}
