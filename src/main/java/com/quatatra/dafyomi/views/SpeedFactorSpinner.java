/*
 * A spinner of playback speeds read from a string-array resource that keeps a PlaySpeed object in
 * step with its selection. A user selection updates PlaySpeed and notifies the callback only when
 * the row gives a different factor. updateByNewSpeed and prepare push a speed from outside into
 * the spinner by selecting the matching row. PlaySpeed is updated before setSelection, so the
 * selection event that follows is checked against the value already stored.
 */
package com.quatatra.dafyomi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.PlaySpeed;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SpeedFactorSpinner extends AppCompatSpinner {

    private static final String TAG = SpeedFactorSpinner.class.getSimpleName();
    private PlaySpeed playSpeed;
    private WeakReference<Callback> callbackWeakRef;

    public SpeedFactorSpinner(Context context) {
        super(context);
        init();
    }

    public SpeedFactorSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        playSpeed = new PlaySpeed();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.player_speed_list, R.layout.spinner_centrelized_text_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);

        // Starts on the default factor's row; selection events, including this first one, go
        // through the same isNewSpeedFactor check.
        setSelection(PlaySpeed.indexOfDefaultFactor());
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (playSpeed.isNewSpeedFactor(position)) {
                    playSpeed.updateByIndex(position);
                    float newSpeed = playSpeed.getSpeedFactor();
                    Log.d(TAG, "User wants to change player speed into: " + newSpeed);
                    if (callbackWeakRef != null) {
                        Callback callback = callbackWeakRef.get();
                        if (callback != null) {
                            Log.d(TAG, "Notifying listener about new selected speed factor");
                            callback.onSpeedFactorSelected(newSpeed);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // User changed his mind, do nothing
                Log.d(TAG, "User canceled speed change, do nothing");
            }
        });
    }

    /**
     * Kept only weakly, so the caller must hold the callback elsewhere; each call replaces the
     * previous one.
     */
    public void setCallback(Callback callback) {
        Log.d(TAG, "Setting callback object as: " + callback);
        callbackWeakRef = new WeakReference<>(callback);
    }

    /**
     * Re-selects the row for the stored factor; the formatted string is used only for logging.
     */
    public void prepare() {
        String speedStr = String.format(Locale.ENGLISH, "x%.2f", playSpeed.getSpeedFactor());
        Log.d(TAG, "show speed button by: " + speedStr);
        setSelection(playSpeed.getSpeedFactorIndex());
    }

    /**
     * Zero or negative speeds are ignored. E.g. 1.5 while 1.0 is stored updates PlaySpeed and
     * moves the selection, while the stored value again only logs.
     */
    public void updateByNewSpeed(float speed) {
        if (speed > 0) {
            String speedStr = String.format(Locale.ENGLISH, "x%.2f", speed);
            if (playSpeed.isNewSpeedFactor(speed)) {
                playSpeed.updateBySpeed(speed);
                Log.d(TAG, "change speed button by: " + speedStr);
                setSelection(playSpeed.getSpeedFactorIndex());
            } else {
                Log.d(TAG, "No need to update, already set to " + speedStr);
            }
        }
    }


    /**
     * Reflects the last user selection or the last accepted updateByNewSpeed call.
     */
    public float getCurrentSpeedFactor() {
        return playSpeed.getSpeedFactor();
    }

    public interface Callback {
        void onSpeedFactorSelected(float speed);
    }
}
