/*
 * Shows search results in a RecyclerView and turns a tapped row into a page request for the
 * outside listener. update replaces the adapter's own list and redraws it. onBindViewHolder writes
 * each item's title, a dash, its source and its quote into the row. Each view holder reports taps
 * back to this adapter through a weak ViewHolderCallback reference. onItemClicked then looks up
 * the item by position and forwards its page id and Hebrew name to the Listener, which is also
 * held weakly, so neither link keeps the other side alive.
 */
package com.quatatra.dafyomi.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.dataTasks.SearchMasehetTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchShasResultsAdapter extends RecyclerView.Adapter<SearchShasResultsAdapter.SearchResultViewHolder> implements ViewHolderCallback {

    public interface Listener {
        void onItemClickedWithUrlForPage(int pageId, String masehetHebName);
    }

    public static final String TAG = SearchShasResultsAdapter.class.getSimpleName();

    /**
     * This list is only cleared and refilled, never replaced or set to null, so getItemCount and
     * position lookups always work on the same list.
     */
    private ArrayList<SearchMasehetTask.ResultItem> resultItems;
    /**
     * Held weakly so the adapter does not keep the listener alive; once the listener is collected,
     * taps are dropped.
     */
    private WeakReference<Listener> listenerWR;

    public SearchShasResultsAdapter(Listener listener) {
        this.listenerWR = new WeakReference<>(listener);
        resultItems = new ArrayList<>();
    }

    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.shas_search_result_item, viewGroup, false);
        SearchResultViewHolder searchResultViewHolder = new SearchResultViewHolder(view);
        searchResultViewHolder.setCallback(this);
        return searchResultViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder searchResultViewHolder, int i) {
        SearchMasehetTask.ResultItem resultItem = resultItems.get(i);
        searchResultViewHolder.pageSrcTV.setText(resultItem.getPageTitle());
        // The row header is built as title, dash, source; for example, title "A" with source "B"
        // shows as "A-B".
        searchResultViewHolder.pageSrcTV.append("-");
        String whereWasTheSearch = resultItem.getWhereWasTheSearch();
        // A missing source falls back to the Talmud source string from resources.
        if (whereWasTheSearch == null ) {
            whereWasTheSearch = searchResultViewHolder.itemView.getContext().getString(R.string.source_talmud);
        }
        searchResultViewHolder.pageSrcTV.append(whereWasTheSearch);
        searchResultViewHolder.resultTextTV.setText(resultItem.getQuoteWithSearchPhrase());
    }

    @Override
    public int getItemCount() {
        return resultItems.size();
    }

    /**
     * A null list leaves the adapter empty; otherwise the entries are copied into the adapter's
     * own list, so the caller's list is not shared.
     */
    public void update(ArrayList<SearchMasehetTask.ResultItem> resultItems) {
        this.resultItems.clear();
        if (resultItems != null) {
            this.resultItems.addAll(resultItems);
        }
        // Every row is redrawn because no per-item change is computed.
        notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int adapterPosition) {
        // The position comes from getAdapterPosition, which can be NO_POSITION while the row is
        // being removed; such a click is ignored.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        SearchMasehetTask.ResultItem currentResItem = this.resultItems.get(adapterPosition);
        if (currentResItem != null) {
            Log.d(TAG, String.format("Got item clicked in position %d, look for listener to notify", adapterPosition));
            if (this.listenerWR.get() != null) {
                this.listenerWR.get().onItemClickedWithUrlForPage(currentResItem.getPageId(), currentResItem.getMasehetHebName());
            }
        }
    }

    static final class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private TextView pageSrcTV;
        private TextView resultTextTV;
        /**
         * Null until setCallback runs; a tap before then is ignored.
         */
        private WeakReference<ViewHolderCallback> callbackWR;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            pageSrcTV = itemView.findViewById(R.id.shas_search_result_item_page_src);
            resultTextTV = itemView.findViewById(R.id.shas_search_result_item_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbackWR != null && callbackWR.get() != null) {
                        callbackWR.get().onItemClicked(getAdapterPosition());
                    }
                }
            });

        }

        public void setCallback(ViewHolderCallback callback) {
            this.callbackWR = new WeakReference<>(callback);
        }
    }

}
