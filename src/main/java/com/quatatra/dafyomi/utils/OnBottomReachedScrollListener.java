/*
 * Watches a RecyclerView's scrolling and notifies an observer once each time the last item becomes
 * fully visible. It uses the observer's LinearLayoutManager to find item positions. The observer
 * is held through a WeakReference, so this listener does not keep it alive. The
 * bottomReachedNotified flag suppresses repeated notifications until the list scrolls away from
 * the bottom.
 */
package com.quatatra.dafyomi.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class OnBottomReachedScrollListener extends RecyclerView.OnScrollListener {

    public static final String TAG = OnBottomReachedScrollListener.class.getSimpleName();

    private WeakReference<ListObserved> listObserved;

    // Flag is used to ignore more than once the bottom indication
    private boolean bottomReachedNotified;

    public interface ListObserved {
        void onBottomOfListReached();
        LinearLayoutManager getLayoutManager();
    }

    public OnBottomReachedScrollListener(ListObserved listObserved) {
        this.listObserved = new WeakReference<>(listObserved);
        bottomReachedNotified = false;
    }


    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Once the observer has been garbage collected, every scroll event just logs an error.
        ListObserved listObs = listObserved.get();
        if (listObs != null) {
            LinearLayoutManager layoutManager = listObs.getLayoutManager();

            if (layoutManager != null) {
                // This returns -1 when no item is completely visible, and the check below treats
                // that case as reaching the bottom too.
                int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                // For example, with 20 items the bottom is position 19. Scroll events at 19 notify
                // once, a later event at 15 resets the flag, and returning to 19 notifies again.
                if (lastVisibleItemPosition == layoutManager.getItemCount() - 1
                        || lastVisibleItemPosition == -1) { //Empty lists has last as -1

                    if (!bottomReachedNotified) {
                        Log.d(TAG, "Can notify now about bottom reached");
                        bottomReachedNotified = true;
                        listObs.onBottomOfListReached();
                    } else {
                        Log.d(TAG, "Bottom reached already notified");
                    }
                } else {
                    if (bottomReachedNotified) {
                        bottomReachedNotified = false;
                    }
                }

            } else {
                Log.e(TAG, "List observed has no linear layout manager");
            }
        } else {
            Log.e(TAG, "On Scrolled: No list observed to work with");
        }
    }
}
