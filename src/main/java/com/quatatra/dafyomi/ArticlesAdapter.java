/*
 * Adapts an array of content items to a list view using the platform's two-line row, one row per
 * array element in array order.
 */
package com.quatatra.dafyomi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatatra.dafyomi.data.ContentItem;

/**
 * Rows of the content list: the item's title, and its publisher below it.
 */
public class ArticlesAdapter extends BaseAdapter {

    private final Context context;
    private final ContentItem[] items;

    public ArticlesAdapter(Context context, ContentItem[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public ContentItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, so the id argument of a click listener identifies the
        // content item rather than its position.
        return items[position].id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The platform layout simple_list_item_2 provides the text1 and text2 views filled
            // below, and a recycled row keeps that layout.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ContentItem item = items[position];
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.publisher);
        return view;
    }
}
