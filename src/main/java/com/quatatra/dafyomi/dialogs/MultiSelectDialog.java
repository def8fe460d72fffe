/*
 * Shows a fixed-size dialog that lists text labels as checkable items and returns the chosen
 * values to a Listener, along with the fragment's tag. Title, labels and values live in the
 * argument bundle so they survive recreation. The listener is held weakly and, if missing, taken
 * from the host activity when the dialog is built. The set button reports the adapter's items and
 * the cancel button reports null, so a listener can tell them apart; both buttons then dismiss.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.CheckedItemsListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MultiSelectDialog<T> extends DialogFragment {
    public interface Listener<T> {
        void onValuesSelected(String fromTag, ArrayList<T> selectedValues);
    }

    private final static String ARG_TITLE_KEY = "MultiSelectDialog.ARG_TITLE_KEY";
    private final static String ARG_TEXTLABELS_KEY = "MultiSelectDialog.ARG_TEXTLABELS_KEY";
    private final static String ARG_VALUES_KEY = "MultiSelectDialog.ARG_VALUES_KEY";

    private final static String TAG = MultiSelectDialog.class.getSimpleName();

    private WeakReference<Listener<T>> listenerWeakRef;

    private CheckedItemsListAdapter checkedItemsListAdapter;

    /**
     * Labels and values are parallel arrays. Values are stored with putSerializable, so each value
     * must be Serializable when the bundle is saved.
     */
    public static <T> MultiSelectDialog<T> newInstance(String title, String [] textLabels, T [] values) {
        MultiSelectDialog<T> dialog = new MultiSelectDialog<T>();
        Bundle args = new Bundle();
        args.putString(MultiSelectDialog.ARG_TITLE_KEY, title);
        args.putStringArray(MultiSelectDialog.ARG_TEXTLABELS_KEY, textLabels);
        args.putSerializable(MultiSelectDialog.ARG_VALUES_KEY, values);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A public no-arg constructor lets the framework rebuild this fragment after process death;
     * use newInstance() to create it.
     */
    public MultiSelectDialog() {
        this.listenerWeakRef = new WeakReference<>(null);
        this.checkedItemsListAdapter = null;
    }

    /**
     * Held weakly and not kept in the arguments; after recreation the host activity is the
     * listener.
     */
    public void setListener(Listener<T> listener) {
        this.listenerWeakRef = new WeakReference<>(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the size is applied again after the window is recreated.
        ViewGroup.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

        // Set a fixed dialog size, converting dp to px
        layoutParams.width = DisplayUtils.dpToPx(300);
        // 300 by 450 dp, converted to pixels for the current screen density.
        layoutParams.height = DisplayUtils.dpToPx(450);
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system has no listener set, so its host is the listener.
        if (listenerWeakRef.get() == null && getActivity() instanceof Listener) {
            listenerWeakRef = new WeakReference<>((Listener<T>) getActivity());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(this.getContentView());
        return builder.create();
    }

    private View getContentView() {

        // Stays null when the fragment has no activity, leaving the builder with a null view.
        View contentView = null;
        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater)this.getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.multi_select_dialog_layout, null);
            initView(contentView);
        }
        return contentView;
    }

    private void initView(View contentView) {

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString(MultiSelectDialog.ARG_TITLE_KEY);
            if (title != null) {
                TextView textView = contentView.findViewById(R.id.multi_select_dialog_layout_title);
                textView.setText(title);
            }
            String [] textLabels = args.getStringArray(MultiSelectDialog.ARG_TEXTLABELS_KEY);
            // Unchecked cast back to the array type that newInstance stored.
            T [] values = (T[])args.getSerializable(MultiSelectDialog.ARG_VALUES_KEY);
            // Without both arrays, no list or set-button handler is wired, leaving only cancel.
            if (textLabels != null && values != null) {
                checkedItemsListAdapter = new CheckedItemsListAdapter<T>(textLabels, values);
                ListView listView = contentView.findViewById(R.id.multi_select_dialog_layout_list);
                listView.setAdapter(checkedItemsListAdapter);
                View setBtn = contentView.findViewById(R.id.multi_select_dialog_layout_set_btn);
                setBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stays null when there is no listener; in that case the dialog just
                        // closes.
                        ArrayList<T> selectedValues = null;
                        Listener<T> listener = listenerWeakRef.get();
                        if (listener != null && checkedItemsListAdapter != null) {
                            selectedValues = checkedItemsListAdapter.getAllItems();
                            // getTag is the tag given when the dialog was shown, which lets one
                            // listener serve several dialogs.
                            listener.onValuesSelected(getTag(), selectedValues);
                        }
                        dismiss();
                    }
                });
            }
            View cancelBtn = contentView.findViewById(R.id.multi_select_dialog_layout_cancel_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Listener<T> listener = listenerWeakRef.get();
                    if (listener != null)
                        listener.onValuesSelected(getTag(), null);
                    dismiss();
                }
            });
        }
    }
}
