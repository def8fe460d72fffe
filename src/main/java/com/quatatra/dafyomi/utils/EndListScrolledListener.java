/*
 * A RecyclerView scroll listener that asks its observer for more data once the last item comes
 * into view. The observer is held weakly, so the listener does not keep it alive. Scrolls are
 * ignored while the observer reports a refresh in progress. lastTotal remembers the item count at
 * the last request, which prevents repeated requests until the list grows or shrinks.
 */
package com.quatatra.dafyomi.utils;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class EndListScrolledListener extends RecyclerView.OnScrollListener {
    public static final String TAG = EndListScrolledListener.class.getSimpleName();

    public interface ListObserved {
        LinearLayoutManager getListLayoutManager();
        void loadNewData();
        boolean isRefreshOnGoing();
    }

    private WeakReference<ListObserved> listObserved;
    private int lastTotal;

    public EndListScrolledListener(ListObserved listObserved) {
        this.listObserved = new WeakReference<>(listObserved);
        this.lastTotal = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        ListObserved observed = listObserved.get();

        if (observed == null || observed.isRefreshOnGoing()) {
            return;
        }

        LinearLayoutManager layoutManager = observed.getListLayoutManager();

        if (layoutManager == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();

        // After a request at N items, nothing more happens until the adapter's count changes. An
        // empty list is also skipped, because lastTotal starts at 0.
        if (totalItemCount == this.lastTotal) {
            return;
        }

        int visibleItemCount = layoutManager.getChildCount();
        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

        Log.d(TAG, String.format("Got total: %d visible: %d past: %d",
                                totalItemCount, visibleItemCount, pastVisibleItems));

        // Requiring the first visible position to be non-zero means the list must have scrolled.
        // For example, first visible 10 plus 5 visible reaches a total of 15 and triggers a load.
        if (pastVisibleItems != 0 && (pastVisibleItems + visibleItemCount) >= totalItemCount) {
            Log.d(TAG, "End of list reached - load new data");

            this.lastTotal = totalItemCount;
            // The reference is read again because the observer may have been collected since the
            // first check.
            observed = listObserved.get();

            if (observed != null) {
                observed.loadNewData();
            }
        }
    }
}
