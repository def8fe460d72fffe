/*
 * Shows a title and message with a positive button, an optional negative button and an optional
 * do-not-show-again checkbox, and reports which button was clicked to a Callback. The texts and
 * the checkbox option must be set before the dialog is shown, because onCreateDialog reads them.
 * They are saved with the instance state and read back when the system recreates the dialog.
 * Ticking the checkbox disables the positive button, and the checkbox state is passed to
 * onNegBtnClicked. onStart stores the positive button that the checkbox listener enables and
 * disables.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.content.res.ResourcesCompat;

import com.quatatra.dafyomi.R;

import java.lang.ref.WeakReference;

public class PositiveNegativeDialog extends DialogFragment {
    private final static String TAG = PositiveNegativeDialog.class.getSimpleName();

    public interface Callback{
        //call after action
        void onPosBtnClicked();
        /**
         * Receives whether the checkbox was ticked at the moment of the click; this is false when
         * the checkbox is not shown.
         */
        void onNegBtnClicked(boolean permanentdecline);
    }

    /**
     * Held weakly so the dialog does not keep its host alive. If the host is gone, clicks only log
     * a warning.
     */
    private WeakReference<Callback> callback = null;

    /**
     * msg has no default and stays null until setText runs.
     */
    private String title = "", msg, positiveBtnText = "", negativeBtnText = "";
    private boolean showDoNotShow = false;
    private Button posBtn;
    private boolean permanentNo = false;

    public void setCallback(Callback callback){
        this.callback = new WeakReference<>(callback);
    }

    public void setText(String title, String msg, String positiveBtnText, String negativeBtnText){
        this.title = title;
        this.msg = msg;
        this.positiveBtnText = positiveBtnText;
        this.negativeBtnText = negativeBtnText;
    }

    public void enableDoNotShowOption(){
        showDoNotShow = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The texts are stored in the order title, message, positive, negative. The restore in
        // onCreateDialog reads the same indexes, so both places must change together.
        outState.putStringArray(TAG, new String[] {title, msg, positiveBtnText, negativeBtnText});
        outState.putBoolean(TAG + ".showDoNotShow", showDoNotShow);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets its texts back from the saved state, and its host
        // as the callback.
        if (savedInstanceState != null && savedInstanceState.getStringArray(TAG) != null) {
            String[] texts = savedInstanceState.getStringArray(TAG);
            setText(texts[0], texts[1], texts[2], texts[3]);
            showDoNotShow = savedInstanceState.getBoolean(TAG + ".showDoNotShow");
        }
        if (callback == null && getActivity() instanceof Callback) {
            setCallback((Callback) getActivity());
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(msg)
                .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Positive button clicked");
                        if (callback != null){
                            Callback back = callback.get();
                            if (back != null){
                                back.onPosBtnClicked();
                            } else {
                                Log.w(TAG, "No callback to notify");
                            }
                        } else {
                            Log.w(TAG, "No callback to notify");
                        }
                        // The callback runs before the dialog is dismissed.
                        PositiveNegativeDialog.this.dismiss();
                    }

                });
        // A null or empty negative text gives a one-button dialog, in which no click can reach
        // onNegBtnClicked.
        if (negativeBtnText != null && negativeBtnText.length() > 0){
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Negative button clicked");
                        if (callback != null){
                            Callback back = callback.get();
                            if (back != null){
                                back.onNegBtnClicked(permanentNo);
                            } else {
                                Log.w(TAG, "No callback to notify");
                            }
                        } else {
                            Log.w(TAG, "No callback to notify");
                        }
                        PositiveNegativeDialog.this.dismiss();
                    }
                });
        }

        if (showDoNotShow){ //add permanent checkbox
            final View permanentDeclineContainer = LayoutInflater.from(getActivity()).inflate(R.layout.do_not_show_again_cb, null);
            CheckBox checkBox = permanentDeclineContainer.findViewById(R.id.do_not_show_again_cb_checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    permanentNo = isChecked;
                    // posBtn is set in onStart, which runs before the user can reach the checkbox.
                    posBtn.setEnabled(!isChecked);
                }
            });
            builder.setView(permanentDeclineContainer);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Without a dialog there are no buttons to look up.
        if(getDialog()==null) {
            return;
        }

        // keep a reference to the positive button and apply its text colors
        posBtn = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        // A color state list lets the text color follow the enabled state that the checkbox sets.
        posBtn.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.posnegdialog_pos_text_colors, null));
    }
}
