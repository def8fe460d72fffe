package com.quatatra.dafyomi.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a saved items list. A click reports the position; a long click reports it too and
 * toggles the checked look of the row, whose background then shows the checked colour.
 */
public abstract class CheckableSavedItemViewHolder extends RecyclerView.ViewHolder {

    private static final int CHECKED_COLOR = 0xffc0c0c0;

    /**
     * While null, clicks are not reported, but a long click still toggles the row.
     */
    public XViewHolderCallback viewHolderCallback;

    private int uncheckedColor = 0xffffffff;
    /**
     * Stays with the holder when it is reused, so bind has to set it from the item's own state.
     */
    private boolean checked;

    public CheckableSavedItemViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is NO_POSITION while the row is being removed or laid out again;
                // such clicks are dropped.
                if (viewHolderCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    viewHolderCallback.onItemClicked(getAdapterPosition());
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (viewHolderCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    viewHolderCallback.onItemLongClicked(getAdapterPosition());
                }
                // The look toggles whether or not the position was reported.
                if (checked) {
                    setUncheckedState();
                } else {
                    setCheckedState();
                }
                // True consumes the long click, so no plain click follows it.
                return true;
            }
        });
    }

    public abstract void bind(Object item, boolean checked);

    protected void setCheckedState() {
        checked = true;
        itemView.setBackgroundColor(CHECKED_COLOR);
    }

    protected void setUncheckedState() {
        checked = false;
        itemView.setBackgroundColor(uncheckedColor);
    }

    /**
     * Background colour of the row while it is not checked.
     */
    protected void setUncheckedColor(int color) {
        uncheckedColor = color;
        // A checked row keeps the checked colour; the new colour shows once it is unchecked.
        if (!checked) {
            itemView.setBackgroundColor(color);
        }
    }
}
