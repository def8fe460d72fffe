/*
 * Shows a list of question-and-answer items as cards whose title is always visible and whose
 * content section expands or collapses when the title is tapped. The owner passes a new list to
 * update, which replaces the adapter's own copy and redraws every row. Each bind first resets the
 * card to collapsed, then fills in the title and content. Long-pressing the content opens a
 * copy/share menu that reports the holder's position to the ContentExposure given to the
 * constructor. Each holder keeps that ContentExposure only through a weak reference.
 * getTextForPosition returns a row's title and content as one string.
 */
package com.quatatra.dafyomi.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.QAItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class QAExpListAdapter extends RecyclerView.Adapter<QAExpListAdapter.QAItemViewHolder> {

    private static final String TAG = QAExpListAdapter.class.getSimpleName();

    /**
     * Adapter-owned list; update copies elements into it, so later changes to the caller's list do
     * not show until update is called again.
     */
    private ArrayList<QAItem> qaItems = new ArrayList<>();

    private ContentExposure contentExposure;

    public QAExpListAdapter(ContentExposure contentExposure) {
        this.contentExposure = contentExposure;
    }

    @Override
    public QAItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.qa_list_item, parent, false);
        QAItemViewHolder viewHolder = new QAItemViewHolder(view);
        viewHolder.setContentExposure(contentExposure);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(QAItemViewHolder holder, int position) {
        // Holders are recycled, so the expanded section and highlighted background left by
        // whatever row used this holder before are cleared first; without this a newly bound row
        // could appear already open.
        holder.resetView();

        QAItem qaItem = qaItems.get(position);
        // A null entry only logs a warning; the views keep the previous row's text, but the card
        // is still collapsed by the reset above.
        if (qaItem != null) {
            holder.titleTV.setText(qaItem.getTitle());
            holder.contentTV.setText(qaItem.getContentToShow());
        }
        else {
            Log.w(TAG, "No qa item data to use in position: " + position);
        }
    }

    @Override
    public int getItemCount() {
        return qaItems.size();
    }

    /**
     * Replaces the whole list and redraws every row; a null argument makes addAll throw after the
     * list has already been cleared.
     */
    public void update(ArrayList<QAItem> newQAItems) {
        qaItems.clear();
        qaItems.addAll(newQAItems);
        notifyDataSetChanged();
    }

    /**
     * Example: title "T" and content "C" give "T\n\nC", with a blank line between them; pos must
     * be inside the current list or get throws.
     */
    public String getTextForPosition(int pos) {
        QAItem item = qaItems.get(pos);
        return item.getTitle() + "\n\n" + item.getContentToShow();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever rows move or the list is
        // replaced.
        return position;
    }

    static class QAItemViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = QAItemViewHolder.class.getSimpleName();

        private TextView titleTV;
        private TextView contentTV;
        private View bottomSection;
        private CardView cardView;

        private PopupMenu popupMenu;

        private WeakReference<ContentExposure> contentExposure;


        public QAItemViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.qa_list_item_cardview);
            titleTV = itemView.findViewById(R.id.qa_list_item_title);
            bottomSection = itemView.findViewById(R.id.qa_list_item_btm_section);
            contentTV = bottomSection.findViewById(R.id.qa_list_item_content_text);

            // LinkMovementMethod makes links in the content text respond to taps instead of only
            // being drawn.
            contentTV.setLinksClickable(true);
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());

            titleTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GONE is the collapsed state set by resetView and at the end of
                    // collapsedView, so it decides which way the toggle goes.
                    if (bottomSection.getVisibility() == View.GONE)
                        expendView();
                    else collapsedView();
                }
            });

            // One menu is built per holder and reused for every row bound to it; which row it acts
            // on is resolved from the holder's position only when an item is picked.
            popupMenu = new PopupMenu(contentTV.getContext(), contentTV);
            popupMenu.inflate(R.menu.content_exposure_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.content_exposure_copy:   {
                            // The weak reference is read at click time; if the exposure is gone,
                            // the action is only logged and the click still counts as handled.
                            ContentExposure contentExposure = QAItemViewHolder.this.contentExposure.get();
                            if (contentExposure != null) {
                                contentExposure.copyContentInPos(getPosition());
                            } else {
                                Log.e(TAG, "No content exposure to copy with");
                            }
                            return true;
                        }
                        case R.id.content_exposure_share: {
                            ContentExposure contentExposure = QAItemViewHolder.this.contentExposure.get();
                            if (contentExposure != null) {
                                contentExposure.shareContentInPos(getPosition());
                            } else {
                                Log.e(TAG, "No content exposure to share with");
                            }
                            return true;
                        }
                    }
                    // Menu items other than copy and share return false, so they are not consumed.
                    return false;
                }
            });

            contentTV.setLongClickable(true);
            contentTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    popupMenu.show();
                    return true;
                }
            });
        }

        private void expendView() {
            // The section is made visible before the fade so the alpha animation from 0 to 1 is
            // seen over 1000 ms.
            bottomSection.setVisibility(View.VISIBLE);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(bottomSection, "alpha", 0f, 1f);
            fadeIn.setDuration(1000L);
            fadeIn.start();

            cardView.setCardBackgroundColor(0xffe7a689);
        }

        private void collapsedView() {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(bottomSection, "alpha", 1f, 0f);
            fadeOut.setDuration(300L);
            // Visibility goes to GONE only when the 300 ms fade ends, so the section stays on
            // screen while it fades; until then the title toggle still treats the card as
            // expanded.
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomSection.setVisibility(View.GONE);
                }
            });
            fadeOut.start();

            cardView.setCardBackgroundColor(0xffffffff);
        }

        /**
         * Collapses at once with no animation and restores the same background that collapsedView
         * sets.
         */
        void resetView() {
            bottomSection.setVisibility(View.GONE);
            cardView.setCardBackgroundColor(0xffffffff);
        }

        /**
         * Used a weak reference so the view holder won't have a reference for content exposure and will allow GC.
         */
        void setContentExposure(ContentExposure contentExposure) {
            this.contentExposure = new WeakReference<>(contentExposure);
        }
    }
}
