/*
 * Time picker dialog that opens on the current hour and minute and follows the device's 12- or
 * 24-hour setting. Results go only to a host activity that implements Callback: pressing set calls
 * onTimeChosen, and pressing close calls onTimePickerDismissed. A host that does not implement
 * Callback gets no notice at all. It extends the platform DialogFragment, so it must be shown
 * through the platform fragment manager.
 */
package com.quatatra.dafyomi.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.quatatra.dafyomi.R;

import java.util.Calendar;

/**
 * time picker fragment 
 */
public class TimePickerFragmentDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public final static String TAG = TimePickerFragmentDialog.class.getSimpleName();
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, matching what TimePickerDialog expects whatever the display
        // format.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        
        String setStr = getString(R.string.set);
        String closeStr = getString(R.string.close);
        
        // The dialog is its own positive listener, so TimePickerDialog's click handling reads the
        // picker and calls onTimeSet on this fragment.
        tpd.setButton(DialogInterface.BUTTON_POSITIVE, setStr, tpd);
        // The negative button is replaced so that closing tells the host, rather than just
        // dismissing silently.
        tpd.setButton(DialogInterface.BUTTON_NEGATIVE, closeStr, (dialog, which) -> {
            Activity a1 = getActivity();
            if (a1 instanceof Callback) {
                ((Callback)a1).onTimePickerDismissed();
            }
        });
        return tpd;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Logs zero-padded digits with no separator, for example 9:05 becomes "0905".
        Log.d(TAG, String.format("Time chosen: %02d%02d", hourOfDay, minute));
        Activity a = getActivity();
        if (a instanceof Callback) {
            ((Callback)a).onTimeChosen(hourOfDay, minute);
        }
    }
    
    /**
     * Host activities implement this to receive the picked time or the close event.
     */
    public interface Callback {
        void onTimeChosen(int hour, int minute);
        void onTimePickerDismissed();
    }
}
