package com.quatatra.dafyomi.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base of the saved lessons / saved pages lists: items can be checked by a long click, and a click
 * is reported to the {@link Callback} with the clicked item.
 */
public abstract class BaseSavedItemsAdapter extends RecyclerView.Adapter<CheckableSavedItemViewHolder>
        implements XViewHolderCallback {

    public interface Callback {
        /**
         * Gets the item itself, not its position.
         */
        void onItemClicked(Object item);
    }

    protected Callback callback;

    /**
     * @param callback gets the clicked items; null stops the reports
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract void setNewData(ArrayList<Object> items);

    public abstract void clear();

    public abstract boolean hasCheckedItems();

    /**
     * Only the items whose rows are checked.
     */
    public abstract ArrayList<Object> getCheckedSavedItems();
}
