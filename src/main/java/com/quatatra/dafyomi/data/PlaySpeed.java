/*
 * Holds a playback speed restricted to a fixed list of seven factors, tracking both the factor and
 * its list position for a spinner. Speeds arrive from JSON, a spinner index or a float, and a
 * value not in the list never replaces the factor. The default factor is a mutable static that
 * updateDefaultByUserPref sets from shared preferences and new instances read.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatatra.dafyomi.R;

import org.json.JSONObject;

public class PlaySpeed {
    private static final String TAG = PlaySpeed.class.getSimpleName();

    /**
     * Not final: updateDefaultByUserPref overwrites it, and later new PlaySpeed() calls use the
     * new value.
     */
    public static float DEFAULT_SPEED_FACTOR = 1f;
    private static final float[] ALL_SPEED_LIST = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 1.75F, 2};

    private float speedFactor;
    private int speedFactorIndex;

    public PlaySpeed() {
        setByDefault();
    }

    private void setByDefault() {
        speedFactor = DEFAULT_SPEED_FACTOR;
        // If the default is not in the list, the index becomes -1 while the factor keeps the
        // default value.
        speedFactorIndex = indexBySpeed(speedFactor);
    }

    public PlaySpeed(float speedFactor) {
        // Fields start at 0, so an unlisted argument leaves factor 0 and index -1.
        updateBySpeed(speedFactor);
    }

    public static PlaySpeed fromJson(String jsonStr) {
        PlaySpeed newPlaySpeed = new PlaySpeed();

        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing key or bad JSON is logged and the default speed is kept.
            newPlaySpeed.updateBySpeed((float) json.getDouble("speedFactor"));
        } catch (Exception e) {
            Log.e(TAG, "Could not construct play speed from Json due to " + e);
        }

        return newPlaySpeed;
    }

    public void updateBySpeed(float speedFactor) {
        // The index is set before the check, so an unlisted speed gives index -1 while the old
        // factor stays.
        this.speedFactorIndex = indexBySpeed(speedFactor);
        if (this.speedFactorIndex != -1)
            this.speedFactor = ALL_SPEED_LIST[this.speedFactorIndex];
    }

    public void updateByIndex(int index) {
        if (index < 0 || index >= ALL_SPEED_LIST.length) return;

        this.speedFactorIndex = index;
        this.speedFactor = ALL_SPEED_LIST[index];
    }

    private int indexBySpeed(float speedFactor) {
        int index = -1;

        for (int i = 0; i < ALL_SPEED_LIST.length & i != index; ++i) {
            if (ALL_SPEED_LIST[i] == speedFactor)
                index = i;
        }

        return index;
    }

    public String toJson() {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put("speedFactor", this.speedFactor);
            result = json.toString();
        } catch (Exception e) {
            result = "{}";
            Log.e(TAG, "Could not convert play speed to Json due to " + e);
        }

        return result;
    }

    public boolean isNewSpeedFactor(float newSpeed) {
        return this.speedFactor != newSpeed;
    }

    public boolean isNewSpeedFactor(int speedSpinnerIndex) {
        // The index must lie within the list, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        return speedFactor != ALL_SPEED_LIST[speedSpinnerIndex];
    }

    public int getSpeedFactorIndex() {
        return speedFactorIndex;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public static int indexOfDefaultFactor() {
        int result = -1;
        for (int i = 0; i < PlaySpeed.ALL_SPEED_LIST.length & i != result; ++i) {
            if (PlaySpeed.ALL_SPEED_LIST[i] == DEFAULT_SPEED_FACTOR)
                result = i;
        }

        return result;
    }

    public static String[] speedFactors() {
        String[] speedFactorStrArr = new String[ALL_SPEED_LIST.length];

        for (int i = 0; i < ALL_SPEED_LIST.length; ++i) {
            // Labels for the spinner: 0.5 becomes "0.5" and 2 becomes "2.0".
            speedFactorStrArr[i] = String.valueOf(ALL_SPEED_LIST[i]);
        }

        return speedFactorStrArr;
    }

    public static void updateDefaultByUserPref(Context context, SharedPreferences prefs) {
        try {
            // A missing preference falls back to "1.0"; a non-numeric value is logged and the old
            // default stays.
            PlaySpeed.DEFAULT_SPEED_FACTOR = Float.parseFloat(prefs.getString(context.getString(R.string.settings_player_default_speed_factor_key), "1.0"));
        } catch (Exception e) {
            Log.e(TAG, "Could not update default value by user shared pref due to: " + e);
        }
    }
}
