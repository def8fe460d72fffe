/*
 * Keeps the checked state of each row in its own array rather than in the row views, so scrolling
 * and view recycling never lose a check. getAllItems reads that array to return the chosen values.
 */
package com.quatatra.dafyomi.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * List of labels with a check box each; a tap on a row checks or unchecks it. Labels and values
 * are matched by position.
 */
public class CheckedItemsListAdapter<T> extends BaseAdapter {

    private final String[] labels;
    private final T[] values;
    private final boolean[] checked;

    public CheckedItemsListAdapter(String[] labels, T[] values) {
        this.labels = labels;
        this.values = values;
        // One flag per label, all false at start. Values needs at least as many entries as labels
        // for the lookups below.
        this.checked = new boolean[labels.length];
    }

    /**
     * @return the values of all the checked rows, in list order
     */
    public ArrayList<T> getAllItems() {
        ArrayList<T> checkedValues = new ArrayList<>();
        // Example: flags {true, false, true} give a list of values[0] then values[2].
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                checkedValues.add(values[i]);
            }
        }
        return checkedValues;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public T getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CheckedTextView view = convertView != null ? (CheckedTextView) convertView :
                (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        view.setText(labels[position]);
        // The check mark comes from the array, not from whatever the recycled view showed before.
        view.setChecked(checked[position]);
        // The listener is set again on each bind, so a recycled view toggles the position it now
        // shows. A tap flips the flag, then the mark, e.g. row 2 from false to true.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked[position] = !checked[position];
                view.setChecked(checked[position]);
            }
        });
        return view;
    }
}
