/*
 * Wraps an AlertDialog built from a custom layout that holds a short message, a progress bar with
 * range 0–100 and a percentage label. Callers build it with an optional cancel listener, call
 * show(), and then push values through setProgressPercentages. A value of 100 or more schedules
 * the dialog to close by itself one second later.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quatatra.dafyomi.R;

import java.util.Locale;

public class CustomProgressDialog {
    private static final String TAG = CustomProgressDialog.class.getSimpleName();

    private TextView msgTextView;
    private ProgressBar progressBar;
    private TextView percentageTextView;
    private AlertDialog alertDialog;

    public CustomProgressDialog(Context context, DialogInterface.OnCancelListener onCancelListener) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed to the dialog builder, which attaches
        // it.
        View progressView = inflater.inflate(R.layout.dialog_ongoing_progress,null);

        msgTextView = progressView.findViewById(R.id.dialog_ongoing_progress_short_msg);
        msgTextView.setText("");

        progressBar = progressView.findViewById(R.id.dialog_ongoing_progress_bar);
        progressBar.setMax(100);

        percentageTextView = progressView.findViewById(R.id.dialog_ongoing_progress_percentages);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(progressView);
        alertDialog = builder.create();

        if (onCancelListener != null) {
            alertDialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * Upper-cases only the first character, so "loading" becomes "Loading". A message of length 0
     * or 1 leaves the previous text on screen.
     */
    public void setShortMsg(int msgId) {
        String msg = msgTextView.getContext().getString(msgId);

        // Capitalize first char
        if (msg.length() > 1) {
            msgTextView.setText(msg.substring(0, 1).toUpperCase());
            msgTextView.append(msg.substring(1));
        }
    }

    public void resetProgress() {
        progressBar.setProgress(0);
        percentageTextView.setText("0%");
    }

    public void show() {
        Log.d(TAG,"asked to show");

        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    public void dismiss() {
        Log.d(TAG,"asked to dismiss");

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void setProgressPercentages(int value) {
        Log.d(TAG,"update progress state to " + value + " %");

        progressBar.setProgress(value);
        // Locale.ENGLISH keeps the digits Western regardless of device locale, so 42 shows as
        // "42%".
        percentageTextView.setText(String.format(Locale.ENGLISH, "%d%%", value));

        if (value >= 100) {
            // Posting on the bar's view delays the dismissal by 1000 ms so the full bar is visible
            // briefly. Each call with a value of 100 or more posts another dismissal.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomProgressDialog.this.dismiss();
                }
            }, 1000);
        }
    }
}
