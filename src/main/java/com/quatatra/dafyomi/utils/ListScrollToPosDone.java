/*
 * Scroll listener that tells its Listener once, on the first scroll callback that shows the list
 * has reached targetPos; setListener must be called before the list reports any scroll.
 */
package com.quatatra.dafyomi.utils;

import android.widget.AbsListView;

import java.lang.ref.WeakReference;

public class ListScrollToPosDone implements AbsListView.OnScrollListener {

    public interface Listener{
        void onScrollToPosDone();
    }


    private int targetPos;
    /**
     * Held weakly so this object does not keep the listener alive; if it has been collected,
     * nothing fires.
     */
    private WeakReference<Listener> listenerWeakRef;


    public ListScrollToPosDone(int targetPos) {
        this.targetPos = targetPos;
    }

    public void setListener(Listener listener) {
        this.listenerWeakRef = new WeakReference<>(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when targetPos is no later than the last visible position: first 10 with 5 visible
        // covers 10 to 14, and 15 > 12 fires for target 12.
        if (firstVisibleItem + visibleItemCount > targetPos) {
            Listener listener = listenerWeakRef.get();
            if (listener != null){
                listener.onScrollToPosDone();
                // Clearing makes later get() calls return null, so the callback runs only once.
                listenerWeakRef.clear();
            }
        }
    }
}
