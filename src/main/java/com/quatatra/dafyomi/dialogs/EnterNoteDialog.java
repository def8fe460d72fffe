/*
 * Shows a dialog with a text field, filled from a Note when one is given, and hands the edited
 * text to a NoteListener when OK is pressed. The listener and note are static, so newInstance sets
 * them for every instance, including one the framework recreates, and the last call wins.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Note;

public class EnterNoteDialog extends DialogFragment{
    private EditText textField;
    private Button okBtn;
    private Button cancelBtn;


    /**
     * These static fields outlive the dialog and are shared; a second newInstance call replaces
     * them for any dialog already showing.
     */
    private static NoteListener mListener;
    private static Note note;
    public static EnterNoteDialog newInstance(NoteListener listener, Note note){
        EnterNoteDialog.mListener = listener;
        EnterNoteDialog.note = note;
        return new EnterNoteDialog();

    }
    public EnterNoteDialog(){//Required constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(this.getContentView());
        return builder.create();
    }
    private View getContentView(){
        LayoutInflater inflater = (LayoutInflater)this.getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View enterNoteDialogLayout = inflater.inflate(R.layout.dialog_enter_cal_note, null);
        initViews(enterNoteDialogLayout);
        return enterNoteDialogLayout;
    }

    private void initViews(View dialogLayout) {
        this.textField = dialogLayout.findViewById(R.id.textField);
        // With no note, the field starts empty.
        if (note != null) {
            textField.setText(note.text);
        }

        this.cancelBtn = dialogLayout.findViewById(R.id.button2);
        this.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without notifying the listener. dismissAllowingStateLoss also
                // works after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });

        this.okBtn= dialogLayout.findViewById(R.id.button1);
        this.okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The raw text, possibly empty, is passed on; no Note is built here.
                    mListener.onNoteChanged(textField.getText().toString());
                }
                dismissAllowingStateLoss();
            }

        });
    }
}
