package com.quatatra.dafyomi.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.data.Day;
import com.quatatra.dafyomi.listeners.DateListener;

import java.util.Calendar;

/**
 * Date picker dialog that opens on a given day, or on today, and passes the chosen date to a
 * DateListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateListener listener;
    private Day currentlyEditedDay;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system has no listener set, so its host is the listener.
        if (listener == null && getActivity() instanceof DateListener) {
            listener = (DateListener) getActivity();
        }
        // Use the edited day if set, otherwise the current date
        int year, month, day;

        final Calendar c = Calendar.getInstance();
        if (currentlyEditedDay != null) {
            // Day fields are parsed as numbers; monthId is passed to the picker as given, and the
            // picker counts months from 0.
            year = Integer.parseInt(currentlyEditedDay.yearId);
            month = Integer.parseInt(currentlyEditedDay.monthId);
            day = Integer.parseInt(currentlyEditedDay.engDay);
        } else {

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // limit date picker to 200 years ahead
        c.add(Calendar.YEAR, 200);
        // The limit is 200 years from the current date, not from the day being edited, since c
        // holds today in both branches.
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the chosen date is dropped.
        if (listener != null) {
            listener.onDateSet(year, month, day);
        }

    }

    public void setListener(DateListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the dialog is created, or the picker opens on today.
     */
    public void setInitialDate(Day theDay) {
        currentlyEditedDay = theDay;
    }
}
