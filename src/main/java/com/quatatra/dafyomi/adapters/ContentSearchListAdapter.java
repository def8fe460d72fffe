/*
 * Holds search results in one growing list: each page of results is appended with a range-insert
 * notice, and clear empties it with a full refresh. Each row shows the item's title, masehet and
 * page, and publisher, and its click listener captures that item. A click with a link calls
 * openContent, which picks between an ACTION_VIEW intent and the app's web view screen.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ContentListItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Results of the content search, page after page. A tap opens the item's link: documents in an
 * external viewer, anything else in the app's web view, as the content list does.
 */
public class ContentSearchListAdapter extends RecyclerView.Adapter<ContentSearchListAdapter.ViewHolder> {

    private static final String TAG = ContentSearchListAdapter.class.getSimpleName();

    private final ArrayList<ContentListItem> items = new ArrayList<>();

    public void addItems(ContentListItem[] newItems) {
        // Example: with 20 items shown and 10 new ones, the notice covers 10 items from position
        // 20.
        int start = items.size();
        items.addAll(Arrays.asList(newItems));
        notifyItemRangeInserted(start, newItems.length);
    }

    public void clear() {
        items.clear();
        // The whole list changed, so no ranges are reported.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_search_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Same choice as ContentListFragment.onContentChosen: PDF, Word and hebrewbooks pdfpager links
     * go to an external viewer, other links to BaseWebViewActivity with sharing on.
     */
    private static void openContent(Context context, String title, String link) {
        // && binds tighter than ||, so a hebrewbooks link counts only when it also contains
        // pdfpager. The .pdf test matches case exactly, while the Word tests ignore case.
        if (link.endsWith(".pdf") || link.contains("hebrewbooks") && link.contains("pdfpager") || link.toLowerCase().endsWith(".doc") || link.toLowerCase().endsWith(".docx")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only links ending in pdf get an explicit type. For the rest, such as a pdfpager link
            // or a .docx file, the viewer is chosen from the URI alone.
            if (link.endsWith("pdf"))
                intent.setDataAndType(Uri.parse(link), "application/pdf");
            else
                intent.setData(Uri.parse(link));
            // With no matching app, startActivity would throw ActivityNotFoundException, so the
            // user gets an error toast instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Log.e(TAG, "No activity to handle view event for the chosen content");
                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_SHORT).show();
            }
        } else {
            // These extra names are the ones BaseWebViewActivity reads for its title, page and
            // share action.
            Intent intent = new Intent(context, BaseWebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", link);
            intent.putExtra("shouldshare", true);
            context.startActivity(intent);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTV;
        private final TextView masehetAndPageTV;
        private final TextView publisherTV;

        ViewHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.content_search_list_item_title);
            masehetAndPageTV = itemView.findViewById(R.id.content_search_list_item_masehet_page);
            publisherTV = itemView.findViewById(R.id.content_search_list_item_publisher);
        }

        void bind(final ContentListItem item) {
            // The title is turned into a String once and captured, so the click uses the same text
            // the row shows.
            final String title = item.getTitle().toString();
            titleTV.setText(title);
            masehetAndPageTV.setText(item.getMasehetAndPage());
            publisherTV.setText(item.getPublisher());
            // Set again on each bind, so a recycled holder opens the item it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getItemLink gives null when the title holds no link; such a row opens nothing
                    String link = item.getItemLink();
                    if (!TextUtils.isEmpty(link)) {
                        openContent(view.getContext(), title, link);
                    }
                }
            });
        }
    }
}
