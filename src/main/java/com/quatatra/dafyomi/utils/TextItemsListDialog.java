/*
 * Shows a titled, single-choice list of strings in an AlertDialog and reports the user's pick to a
 * listener. A factory method fills a private adapter with a copy of the items, the preselected
 * index and a wide-cell flag, and the adapter is the dialog's only state. onCreateDialog rebuilds
 * that adapter from the saved bundle when the system recreates the fragment, then inflates the
 * layout and wires the list and buttons. Tapping a row only moves the red highlight, and OK
 * reports the highlighted index with the fragment's tag while Cancel reports just the tag; both
 * then dismiss. onResume sizes the window by the default locale.
 */
package com.quatatra.dafyomi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.ViewHolderCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class TextItemsListDialog extends DialogFragment {

    /**
     * Bundle keys for the three adapter fields, written in onSaveInstanceState and read back in
     * onCreateDialog; the class-name prefix keeps them distinct from other keys in the same
     * bundle.
     */
    private static final String SAVED_ITEMS = "TextItemsListDialog.SAVED_ITEMS";
    private static final String SAVED_CURRENT_CHOSEN = "TextItemsListDialog.SAVED_CURRENT_CHOSEN";
    private static final String SAVED_IS_WIDE_STATE = "TextItemsListDialog.SAVED_IS_WIDE_STATE";

    private static final String TAG = TextItemsListDialog.class.getSimpleName();

    /**
     * The listener is held weakly, so a caller that has been collected is never notified. It is
     * set by the factory methods, or to the host activity when the dialog is recreated.
     */
    private WeakReference<Listener> listenerWR;

    /**
     * Holds the items, the chosen index and the wide flag, which together are all the list state;
     * it is null on a system-recreated fragment until onCreateDialog rebuilds it.
     */
    private TextItemsListAdapter adapter;

    private String title;

    /**
     * Preselects the first item, and the default locale decides the cell style: a Hebrew or
     * Yiddish language keeps normal cells, and any other language turns wide cells on. The list is
     * copied, so later changes by the caller do not reach the dialog.
     */
    public static TextItemsListDialog newInstance(String title, ArrayList<String> items, Listener l) {
        TextItemsListDialog tid = new TextItemsListDialog();
        tid.listenerWR = new WeakReference<>(l);
        tid.adapter = new TextItemsListAdapter(new ArrayList<>(items)); // Copy the list
        tid.adapter.currentChosen = 0;
        // TODO: Handle locale plus English etc...
        if (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage())) {
        } else {
            // Not Hebrew should be wide cells
            tid.adapter.setWideState();
        }
        tid.title = title;
        return tid;
    }

    /**
     * Same locale rule as the other factory, but preselects chosenItemIdx, which also sets the
     * first scroll position in initViews. No range check is made; the index is only compared with
     * row positions when rows are bound.
     */
    public static TextItemsListDialog newInstance(int chosenItemIdx, String title, ArrayList<String> items, Listener l) {
        TextItemsListDialog tid = new TextItemsListDialog();
        tid.listenerWR = new WeakReference<>(l);
        tid.adapter = new TextItemsListAdapter(new ArrayList<>(items));
        tid.adapter.currentChosen = chosenItemIdx;
        tid.title = title;
        // TODO: Handle other than not Hebrew language
        if (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
            Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage())) {
            // Hebrew, normal cell width
        } else {
            tid.adapter.setWideState();
        }
        return tid;
    }

    /**
     * Turns wide cells on whatever the locale is.
     */
    public static TextItemsListDialog newWideInstance(int chosenItemIdx, String title, ArrayList<String> items, Listener l) {
        TextItemsListDialog tid = new TextItemsListDialog();
        tid.listenerWR = new WeakReference<>(l);
        tid.adapter = new TextItemsListAdapter(new ArrayList<>(items));
        tid.adapter.setWideState();
        tid.adapter.currentChosen = chosenItemIdx;
        tid.title = title;
        return tid;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is the dialog's context here and in the view setup, so it must be
        // attached when this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A dialog recreated by the system did not go through a factory, so its host is the
        // listener.
        if (listenerWR == null && getActivity() instanceof Listener) {
            listenerWR = new WeakReference<>((Listener) getActivity());
        }
        // A null adapter means no factory ran, as when the system recreates the fragment. Saved
        // state then restores items, index and wide flag, and without saved state the list is
        // empty with index 0, so OK would report 0.
        if (adapter == null) {
            if (savedInstanceState != null) {
                ArrayList<String> items = savedInstanceState.getStringArrayList(SAVED_ITEMS);
                int currentChosen = savedInstanceState.getInt(SAVED_CURRENT_CHOSEN, 0);
                // A missing key counts as wide, so restored dialogs default to wide cells.
                boolean wide = savedInstanceState.getBoolean(SAVED_IS_WIDE_STATE, true);
                adapter = new TextItemsListAdapter(new ArrayList<>(items));
                adapter.currentChosen = currentChosen;
                if (wide) {
                    adapter.setWideState();
                }
            } else {
                adapter = new TextItemsListAdapter(new ArrayList<>());
            }
        }
        // The view is built only after the adapter exists, because initViews attaches and scrolls
        // it.
        builder.setView(getContentView());
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, after the dialog window exists, and replaces the size the
        // AlertDialog chose: the width resource depends on the default language, and the height is
        // the same for all.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Check if user language is Hebrew (or Yiddish)
            if (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
                    Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage())) {
                // Hebrew
                params.width = getResources().getDimensionPixelSize(R.dimen.text_items_dialog_width);
            } else {
                params.width = getResources().getDimensionPixelSize(R.dimen.text_items_dialog_width_not_heb);
            }
            params.height = getResources().getDimensionPixelSize(R.dimen.text_items_dialog_height);
            window.setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // The adapter's own list is saved, so the restored dialog shows the same items in the
            // same order.
            outState.putStringArrayList(SAVED_ITEMS, adapter.textItems);
            outState.putInt(SAVED_CURRENT_CHOSEN, adapter.currentChosen);
            outState.putBoolean(SAVED_IS_WIDE_STATE, adapter.wideState);
        }
    }

    private View getContentView() {
        Activity act = getActivity();
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder attaches the view through setView.
        View layout = inflater.inflate(R.layout.text_items_dialog, null);
        initViews(layout);
        return layout;
    }

    private void initViews(View v) {
        TextView tv = v.findViewById(R.id.text_items_dialog_title);
        tv.setText(title);

        RecyclerView rv = v.findViewById(R.id.text_items_dialog_list);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL);
        dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.divider_horizontal_textfield));
        rv.addItemDecoration(dividerDecoration);
        rv.setAdapter(adapter);
        // Brings the preselected row into view when the dialog opens.
        rv.scrollToPosition(adapter.currentChosen);

        Button okBut = v.findViewById(R.id.text_items_dialog_ok_button);
        Button cancelBut = v.findViewById(R.id.text_items_dialog_cancel_button);
        // Reports the highlighted index together with the fragment tag, so one listener can serve
        // several dialogs. The dialog is dismissed even when no listener is left to notify.
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "OK bottom clicked");
                if (listenerWR != null) {
                    Listener l = listenerWR.get();
                    Log.d(TAG, "Notifying ok event");
                    if (l != null) {
                        l.onItemChosen(getTag(), adapter.currentChosen);
                    }
                }
                dismiss();
            }
        });
        // Cancel sends only the tag, then dismisses the same way as OK.
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Cancel bottom clicked");
                if (listenerWR != null) {
                    Listener l = listenerWR.get();
                    Log.d(TAG, "Notifying cancel event");
                    if (l != null) {
                        l.onCancel(getTag());
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * The tag passed back is the one given when the dialog fragment was shown.
     */
    public interface Listener {
        void onItemChosen(String tag, int itemIdx);
        void onCancel(String tag);
    }

    /**
     * Rows are plain TextViews built in code. The wide flag picks the cell height resource and the
     * text size, and a row click changes only currentChosen and the highlight.
     */
    private static class TextItemsListAdapter extends RecyclerView.Adapter<TextItemViewHolder> implements ViewHolderCallback {

        ArrayList<String> textItems = null;
        int currentChosen;
        boolean wideState;

        TextItemsListAdapter(ArrayList<String> items) {
            this.textItems = items;
            this.wideState = false;
        }

        public void setWideState() {
            this.wideState = true;
        }

        @NonNull
        @Override
        public TextItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            TextView tv = new TextView(viewGroup.getContext());
            // The fixed id lets the view holder find the TextView; findViewById on the row returns
            // the row itself, since the row is that TextView.
            tv.setId(TextItemViewHolder.TEXT_VIEW_ID);
            int cellHeight;
            if (wideState) {
                cellHeight = viewGroup.getResources().getDimensionPixelSize(R.dimen.text_item_cell_wide_height);
            } else {
                cellHeight = viewGroup.getResources().getDimensionPixelSize(R.dimen.text_item_cell_height);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
            tv.setLayoutParams(params);
            // Wide cells use 18 and normal cells 22 in DIP units, so the system font scale does
            // not change these sizes.
            if (wideState) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            return new TextItemViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull TextItemViewHolder textItemViewHolder, int i) {
            String content = textItems.get(i);
            textItemViewHolder.textView.setText(content);
            // Recycled holders may still carry red from an earlier row, so every non-chosen row is
            // reset to transparent.
            if (i == currentChosen) {
                textItemViewHolder.textView.setBackgroundResource(R.color.appRed);
            } else {
                textItemViewHolder.textView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Re-set on every bind, so a recycled holder always reports to this adapter.
            textItemViewHolder.setCallback(this);
        }

        @Override
        public int getItemCount() {
            if (textItems != null) {
                return textItems.size();
            }
            return 0;
        }

        @Override
        public void onItemClicked(int position) {
            Log.d(TextItemsListAdapter.class.getSimpleName(), "Got list callback for item in position: " + position);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // notifyDataSetChanged rebinds every row, so the old row loses its red; e.g. with row
            // 2 chosen, a click on row 5 sets currentChosen to 5 and the rebind repaints rows 2
            // and 5.
            currentChosen = position;
            notifyDataSetChanged();
        }
    }

    private static class TextItemViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        /**
         * Shared by onCreateViewHolder, which assigns it, and the constructor, which looks it up.
         */
        static final int TEXT_VIEW_ID = 120;
        WeakReference<ViewHolderCallback> callback;

        public TextItemViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(TEXT_VIEW_ID);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback.get() != null) {
                        // getAdapterPosition can be NO_POSITION (-1) during a layout change; such a
                        // click is ignored.
                        callback.get().onItemClicked(getAdapterPosition());
                    }
                }
            });
        }

        /**
         * A new weak reference replaces the old one on each bind.
         */
        void setCallback(ViewHolderCallback callback) {
            this.callback = new WeakReference<>(callback);
        }
    }
}
