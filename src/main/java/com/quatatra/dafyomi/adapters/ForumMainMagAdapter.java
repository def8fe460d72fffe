/*
 * Shows forum messages as cards in a RecyclerView and reports which message the user tapped.
 * update replaces the whole backing list and redraws every row, and onBindViewHolder copies one
 * message's fields into a holder's cached views. A tap on a card goes from the holder, which only
 * knows its adapter position, to the adapter through ViewHolderCallback. The adapter then maps
 * that position to a ForumMessage and hands it to the Callback set with setCallback.
 */
package com.quatatra.dafyomi.adapters;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class ForumMainMagAdapter extends RecyclerView.Adapter<ForumMainMagAdapter.ForumMainMsgViewHolder> implements ViewHolderCallback {

    private static final String TAG = ForumMainMagAdapter.class.getSimpleName();

    /**
     * Backing list owned by the adapter; its indexes are the adapter positions, and update
     * replaces its contents as a whole.
     */
    private ArrayList<ForumMessage> forumMessages = new ArrayList<>();

    /**
     * Outer listener for taps; while it is null, taps are logged and dropped.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ForumMainMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_msg_item, parent, false);
        ForumMainMsgViewHolder viewHolder = new ForumMainMsgViewHolder(view);
        // The adapter registers itself, so a tap comes back as a position that onItemClicked(int)
        // can check against the current list.
        viewHolder.callback = this;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ForumMainMsgViewHolder viewHolder, int i) {
        ForumMessage forumMessage = forumMessages.get(i);
        // Only the subject is parsed as HTML, so markup in it renders as formatting; the other
        // fields are shown as plain text.
        viewHolder.subjectTextView.setText(Html.fromHtml(forumMessage.getSubject()));
        viewHolder.userNameTextView.setText(forumMessage.getUserName());
        viewHolder.dateTextView.setText(forumMessage.getDate());
        viewHolder.timeTextView.setText(forumMessage.getTime());
        viewHolder.masechetTextView.setText(forumMessage.getMasechetNameAndPage());
        // setText first replaces any text left over from a recycled row, and then the label is
        // appended, so a count of 3 becomes the number, a space and the comments string resource.
        viewHolder.numOfCommentsTextView.setText(String.valueOf(forumMessage.getNumOfComments()));
        viewHolder.numOfCommentsTextView.append(" ");
        viewHolder.numOfCommentsTextView.append(viewHolder.cardView.getResources().getText(R.string.comments));
    }

    @Override
    public int getItemCount() {
        return forumMessages.size();
    }

    @Override
    public void onItemClicked(int position) {
        // getAdapterPosition() can return NO_POSITION (-1) while a layout is pending, so both
        // bounds are checked before the get below.
        if (position >= 0 && position < forumMessages.size()) {
            if (callback != null) {
                callback.onItemClicked(forumMessages.get(position));
            } else {
                Log.e(TAG, "No callback to serve to");
            }
        } else {
            Log.e(TAG, "No message to serve for item click on position: " + position);
        }
    }

    /**
     * Clears before adding, so the list holds exactly the given array; a null array throws from
     * Arrays.asList after the old rows are already gone.
     */
    public void update(ForumMessage[] messages) {
        forumMessages.clear();
        forumMessages.addAll(Arrays.asList(messages));
        notifyDataSetChanged();
    }

    static final class ForumMainMsgViewHolder extends RecyclerView.ViewHolder {

        private TextView subjectTextView;
        private TextView userNameTextView;
        private TextView dateTextView;
        private TextView timeTextView;
        private TextView masechetTextView;
        private TextView numOfCommentsTextView;

        private CardView cardView;

        /**
         * Set by onCreateViewHolder right after construction; a tap before that does nothing.
         */
        private ViewHolderCallback callback;

        ForumMainMsgViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.forum_msg_item_cardview);
            subjectTextView = v.findViewById(R.id.forum_msg_item_subject);
            userNameTextView = v.findViewById(R.id.forum_msg_item_username);
            dateTextView = v.findViewById(R.id.forum_msg_item_date);
            timeTextView = v.findViewById(R.id.forum_msg_item_time);
            masechetTextView = v.findViewById(R.id.forum_msg_item_masechet);
            numOfCommentsTextView = v.findViewById(R.id.forum_msg_item_comments);

            // Hides the views with ids forum_msg_item_exp_btm and forum_msg_item_btm_section, so
            // only the fields bound in onBindViewHolder are visible.
            v.findViewById(R.id.forum_msg_item_exp_btm).setVisibility(View.GONE);
            v.findViewById(R.id.forum_msg_item_btm_section).setVisibility(View.GONE);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Message got clicked");
                    if (callback != null) {
                        callback.onItemClicked(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Receives the tapped message itself rather than its position.
     */
    public interface Callback {
        void onItemClicked(ForumMessage forumMessage);
    }
}
