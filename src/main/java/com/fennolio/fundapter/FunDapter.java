/*
 * Adapts a list of items for an AdapterView. Each row inflates the given layout once; then, for
 * every string field of the dictionary, that field's text and optional colour go into its
 * TextView. The list is held as passed in, so changes to it show once the adapter is notified.
 */
package com.fennolio.fundapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennolio.fundapter.fields.StringField;

import java.util.List;

/**
 * List adapter that inflates the given item layout and fills its views as the dictionary says.
 */
public class FunDapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> items;
    private final int layoutResId;
    private final BindDictionary<T> dictionary;

    public FunDapter(Context context, List<T> items, int layoutResId, BindDictionary<T> dictionary) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.dictionary = dictionary;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row's place and not the item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; every field of the dictionary is set again below, so
        // none of them keeps an earlier item's text.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        T item = getItem(position);
        for (StringField<T> field : dictionary.getStringFields()) {
            field.bind((TextView) view.findViewById(field.viewResId), item, position);
        }
        return view;
    }
}
