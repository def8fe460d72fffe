/*
 * Shows a single-choice list of arbitrary objects, with each row showing the object's toString
 * text. It reports the chosen object, or a cancel, to a Callback. setData must run before the
 * dialog is shown; without it the dialog closes itself as soon as it is created. A cancel passes
 * the class of the first list item, or Void.class when the list is empty or its first item is
 * null.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.quatatra.dafyomi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SimpleObjectToStringListDialog extends DialogFragment {
    private final static String TAG = SimpleObjectToStringListDialog.class.getSimpleName();

    public interface Callback{
        void onObjectChosen(Object object);

        /**
         * Receives the first item's class, for example String.class for a list of strings, or
         * Void.class otherwise.
         */
        void onCancel(Class emptyClass);
    }

    /**
     * Held weakly, so a host that is gone only causes a logged warning.
     */
    private WeakReference<Callback> callbackWeakReference;

    private ArrayAdapter<Object> simpleArrayAdapter;

    private String title = "";

    private String cancelBtn = "";

    /**
     * A null argument keeps the earlier value, which starts as an empty string.
     */
    public void setText(String title, String cancelBtn){
        if (title != null){
            this.title = title;
        }
        if (cancelBtn != null){
            this.cancelBtn = cancelBtn;
        }
    }

    /**
     * Each call builds a new adapter that replaces any earlier data, and adds the items in list
     * order.
     */
    public void setData(Context context, ArrayList<? extends Object> data){
        simpleArrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        for (Object object : data) {
            simpleArrayAdapter.add(object);
        }
    }

    public void setCallback(Callback callback){
        this.callbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (simpleArrayAdapter != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setIcon(R.drawable.ic_launcher);
            builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Cancel clicked - close dialog");
                    // The dialog is dismissed before the callback is told.
                    dismiss();
                    if (callbackWeakReference != null) {
                        Callback callback = callbackWeakReference.get();
                        if (callback != null) {
                            if (simpleArrayAdapter.getCount() > 0 && simpleArrayAdapter.getItem(0) != null){
                                callback.onCancel(simpleArrayAdapter.getItem(0).getClass());
                            } else {
                                callback.onCancel(Void.class);
                            }
                        } else {
                            Log.w(TAG, "No callback to notify cancel");
                        }
                    } else {
                        Log.w(TAG, "No callback to notify cancel");
                    }
                }
            });

            // AlertDialog closes a plain adapter list after an item click, so this listener does
            // not call dismiss.
            builder.setAdapter(simpleArrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, String.format("Object #%d got chosen", which));
                    if (callbackWeakReference != null) {
                        Callback callback = callbackWeakReference.get();
                        if (callback != null) {
                            // which is the adapter position, so getItem returns the same object
                            // that was passed to setData.
                            callback.onObjectChosen(simpleArrayAdapter.getItem(which));
                        } else {
                            Log.w(TAG, "No callback to dispatch choice");
                        }
                    } else {
                        Log.w(TAG, "No callback to dispatch choice");
                    }
                }
            });
            return builder.create();
        } else {
            Log.e(TAG, "No data provided, cannot build dialog");
            // A dialog recreated by the system has no data; it is closed rather than left null,
            // which would crash.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
