/*
 * Holds the lesson a user bookmarked (the inherited lesson ids plus a media playback position) and
 * persists it as one JSON string in default shared preferences. loadAndBuildFromSharedPref
 * rebuilds an instance, or returns a fresh one when nothing is stored. storeInSharedPref and
 * resetSharedPrefValue write and remove that same key.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quatatra.dafyomi.dataTasks.LessonsDataHandlerThreadTask;

import java.util.Objects;

public class BookmarkedLessonParams extends LessonsDataHandlerThreadTask.LessonParams {

    private static final String TAG = BookmarkedLessonParams.class.getSimpleName();
    private static final String SHARED_PRE_KEY = TAG + ".SHARED_PRE_KEY";

    /**
     * Zero means both "no saved position" and "start from the beginning".
     */
    public static final long NO_POSITION = 0;

    public long mediaPosition;

    public BookmarkedLessonParams() {
        super();
        mediaPosition = NO_POSITION;
    }

    public static BookmarkedLessonParams loadAndBuildFromSharedPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonParams = prefs.getString(SHARED_PRE_KEY, null);
        BookmarkedLessonParams params;
        if (jsonParams != null) {
            Gson gson = new Gson();
            // Gson uses the no-arg constructor here, so fields absent from the stored JSON keep
            // their constructor defaults.
            params = gson.fromJson(jsonParams, BookmarkedLessonParams.class);
        } else {
            params = new BookmarkedLessonParams();
        }

        return params;
    }

    public static void resetSharedPrefValue(Context context) {
        // commit writes synchronously, unlike the apply used when storing, so the removal is on
        // disk before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SHARED_PRE_KEY).commit();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check means a subclass instance never equals this one, even when every
        // field matches.
        if (obj == null || obj.getClass() != BookmarkedLessonParams.class) {
            return false;
        }
        BookmarkedLessonParams other = (BookmarkedLessonParams) obj;
        return (super.equals(other.magidId, other.masehetId, other.page) && mediaPosition == other.mediaPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(magidId, masehetId, page, mediaPosition);
    }

    public void storeInSharedPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonStr = toJsonString();
        prefs.edit().putString(SHARED_PRE_KEY, jsonStr).apply();
    }

    public boolean isValid() {
        // A masehet id of -1 counts as no bookmarked lesson.
        return (masehetId != -1);
    }

    @Override
    public void reset() {
        super.reset();
        mediaPosition = NO_POSITION;
    }
}
