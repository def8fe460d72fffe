/*
 * Shows a forum thread in a RecyclerView: position 0 holds the root message in its own card with
 * share and report buttons, and each later position holds a reply in a comment card. The thread is
 * filled in two steps, updateRootMsg first and then updateComments, which keeps the root and
 * replaces everything after it. Comment holders report taps on their top section back to this
 * adapter through ViewHolderCallback, and the adapter turns the position into a message for its
 * own Callback. Share, report and attachment taps reach the same Callback, and each use first
 * checks that one is set.
 */
package com.quatatra.dafyomi.adapters;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumMessage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ViewHolderCallback so comment holders can pass click positions here without holding
 * the message list.
 */
public class ForumClusterAdapter extends RecyclerView.Adapter<ForumClusterAdapter.ForumMsgViewHolder>
        implements ViewHolderCallback {
    private static final String TAG = ForumClusterAdapter.class.getSimpleName();

    /**
     * Serves both as the list index of the root message and as its view type, since view types
     * equal positions.
     */
    private static final int ROOT_MSG_INDEX = 0;

    /**
     * Holds the root message at index 0, followed by the replies in the order passed to
     * updateComments.
     */
    private ArrayList<ForumMessage> forumMessages;
    /**
     * May stay null; every use checks it and either drops or logs the event.
     */
    private Callback callback;

    public ForumClusterAdapter() {
        forumMessages = new ArrayList<>();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public ForumMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position (see getItemViewType), so only position 0 gets the root
        // layout. Comment holders also receive this adapter as their click callback.
        return viewType == ROOT_MSG_INDEX ? getRootMsgViewHolder(parent) : getCommentMsgViewHolder(parent);
    }

    private ForumRootMsgViewHolder getRootMsgViewHolder(ViewGroup parent) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_cluster_root_item, parent, false);
        return new ForumRootMsgViewHolder(layout);
    }

    private ForumCommentViewHolder getCommentMsgViewHolder(ViewGroup parent) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_msg_item, parent, false);
        ForumCommentViewHolder holder = new ForumCommentViewHolder(layout);
        holder.callback = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(ForumMsgViewHolder holder, int position) {
        ForumMessage forumMessage = forumMessages.get(position);

        if (position == ROOT_MSG_INDEX) {
            bindRootMsgViewHolder((ForumRootMsgViewHolder) holder, forumMessage);
        } else {
            bindCommentMsgViewHolder((ForumCommentViewHolder) holder, forumMessage);
        }
    }

    /**
     * Receiving the root message, so not need the option to enter into the inner messages
     *
     * @param holder  the root view holder
     * @param message the root message
     */
    private void bindRootMsgViewHolder(ForumRootMsgViewHolder holder, ForumMessage message) {
        holder.subjectTextView.setText(Html.fromHtml(message.getSubject()));

        String htmlBody = message.getContent();

        // Content containing "href" is shown as HTML so its links stay clickable. Other content is
        // reduced to plain text, and any remaining "<img ...>" text, matched case-insensitively up
        // to the first '>', is removed.
        if (htmlBody.contains("href")) {
            holder.contentTextView.setText(Html.fromHtml(htmlBody));
        } else {
            holder.contentTextView.setText(Html.fromHtml(htmlBody).toString().replaceAll("(?i)<img.*?>", ""));
        }

        holder.dateTextView.setText(message.getDate());
        holder.timeTextView.setText(message.getTime());
        holder.masechetTextView.setText(message.getMasechetNameAndPage());
        holder.userNameTextView.setText(message.getUserName());

        String attachmentLink = message.getAttachmentUrl();
        // A null attachment URL hides the attachment view; when extra attachments are present, the
        // view becomes a numbered list of links.
        if (attachmentLink != null) {
            holder.attachmentTextView.setVisibility(View.VISIBLE);
            holder.attachmentTextView.setLinksClickable(true);

            String[] moreAttachments = message.getMoreAttachments();
            if (moreAttachments != null && moreAttachments.length > 0) {
                setMultiAttachment(holder.attachmentTextView, attachmentLink, moreAttachments);
            } else {
                setSingleAttachment(holder.attachmentTextView, attachmentLink);
            }
        } else {
            // No attachment was found, so hide the attachment text view
            holder.attachmentTextView.setVisibility(View.GONE);
        }

        // Share and report send the displayed plain text, read after binding, so HTML markup in
        // the subject and body is not passed on.
        String msgTheme = holder.subjectTextView.getText().toString();
        String msgBody = holder.contentTextView.getText().toString();

        holder.shareContentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Share content got clicked");
                if (callback != null) {
                    // Share text separates subject and body with a blank line, while the report
                    // text below uses a single newline.
                    String content = msgTheme + "\n\n" + msgBody;
                    callback.onShareContentClicked(content);
                }
            }
        });

        holder.reportBtn.setOnClickListener(v -> {
            Log.d(TAG, "Report violating content got clicked");
            // Reporting needs confirmation: only the positive button forwards the text to the
            // callback, and both buttons dismiss the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.reportBtn.getContext());
            builder.setMessage(holder.reportBtn.getContext().getString(R.string.shall_report_violating_msg) + "?")
                    .setPositiveButton(R.string.continue_action, (dialog, which) -> {
                        Log.d(TAG, "User wants to report");
                        if (callback != null) {
                            callback.onReportMsgClicked(msgTheme + "\n" + msgBody);
                        }
                        dialog.dismiss();
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        Log.d(TAG, "Report message got canceled");
                        dialog.dismiss();
                    });
            builder.show();
        });
    }

    /**
     * Numbers the main link 1 and the extras from 2 upward, separated by blank lines. Example: a
     * main link and two extras give three links labelled 1, 2 and 3, with the extra at array index
     * 0 labelled 2.
     */
    private void setMultiAttachment(TextView view, String mainLink, String[] attachments) {
        // Clears text left over from an earlier bind, because the links are appended.
        view.setText("");
        setAttachmentLinkInTextView(view, mainLink, 1);

        for (int i = 0; i < attachments.length; i++) {
            view.append("\n\n");
            setAttachmentLinkInTextView(view, attachments[i], i + 2);
        }

        // Taps on a ClickableSpan fire only when LinkMovementMethod is installed.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Appends the attachment label, a space and ix, all covered by one clickable span that sends
     * link to the callback. The span is exclusive at both ends, so text appended later does not
     * become part of the link.
     */
    private void setAttachmentLinkInTextView(TextView view, String link, int ix) {
        CharSequence text = view.getContext().getText(R.string.forum_msg_attachment);
        SpannableStringBuilder attachmentSpannable = new SpannableStringBuilder(text);
        attachmentSpannable.append(' ');
        attachmentSpannable.append(String.valueOf(ix));
        attachmentSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "Comment attachment got clicked");
                if (callback != null) {
                    callback.onAttachmentClicked(link);
                }
            }
        }, 0, attachmentSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.append(attachmentSpannable);
    }

    private void setSingleAttachment(TextView view, String link) {
        view.setText("");
        setAttachmentLinkInTextView(view, link, 1);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCommentMsgViewHolder(ForumCommentViewHolder holder, ForumMessage message) {
        // Restores the collapsed look before binding: a visible bottom section is hidden and the
        // card goes back to white.
        holder.reset();

        holder.subjectTextView.setText(Html.fromHtml(message.getSubject()));
        holder.userNameTextView.setText(message.getUserName());
        holder.dateTextView.setText(message.getDate());
        holder.timeTextView.setText(message.getTime());
        holder.masechetTextView.setText(message.getMasechetNameAndPage());

        String htmlBody = message.getContent();
        if (htmlBody.contains("href")) {
            holder.contentTextView.setText(Html.fromHtml(htmlBody));
        } else {
            holder.contentTextView.setText(Html.fromHtml(htmlBody).toString().replaceAll("(?i)<img.*?>", ""));
        }

        // Shows the count, a space and the localized word for comments; for example, 3 gives "3 "
        // followed by that word.
        int numOfReplies = message.getNumOfComments();
        holder.numOfCommentsTextView.setText(String.valueOf(numOfReplies));
        holder.numOfCommentsTextView.append(" ");
        holder.numOfCommentsTextView.append(holder.cardView.getResources().getText(R.string.comments));

        String attachmentLink = message.getAttachmentUrl();
        if (attachmentLink != null) {
            holder.attachmentTextView.setVisibility(View.VISIBLE);
            holder.attachmentTextView.setLinksClickable(true);

            String[] moreAttachments = message.getMoreAttachments();
            if (moreAttachments != null && moreAttachments.length > 0) {
                setMultiAttachment(holder.attachmentTextView, attachmentLink, moreAttachments);
            } else {
                setSingleAttachment(holder.attachmentTextView, attachmentLink);
            }
        } else {
            holder.attachmentTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return forumMessages.size();
    }

    /**
     * Called by a comment holder with its adapter position, and forwards the message at that
     * position to the callback.
     */
    @Override
    public void onItemClicked(int position) {
        // Rejects positions past the end, which can happen when a click arrives after the list has
        // shrunk, and negative positions reported by a holder that has no position yet.
        if (position >= 0 && position < forumMessages.size()) {
            Log.d(TAG, "This comment also holds comments so deliver it out");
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
     * Replaces the message at index 0, or inserts one when the list is empty, and leaves any
     * comments after it in place.
     */
    public void updateRootMsg(ForumMessage rootMsg) {
        if (forumMessages.size() > 0) {
            forumMessages.remove(ROOT_MSG_INDEX);
        }

        forumMessages.add(ROOT_MSG_INDEX, rootMsg);
        notifyDataSetChanged();
    }

    /**
     * The root must be set first, because on an empty list get(ROOT_MSG_INDEX) throws
     * IndexOutOfBoundsException. Keeps the root and replaces all comments with the given array.
     */
    public void updateComments(ForumMessage[] comments) {
        ForumMessage rootMessage = forumMessages.get(ROOT_MSG_INDEX);

        forumMessages.clear();
        forumMessages.add(rootMessage);
        forumMessages.addAll(Arrays.asList(comments));

        notifyDataSetChanged();
    }

    /**
     * Returns null until a root message has been set.
     */
    public ForumMessage getRootMessage() {
        return forumMessages.size() > 0 ? forumMessages.get(ROOT_MSG_INDEX) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so the root position maps to type 0 and a holder is
        // reused only for the same position.
        return position;
    }

    public interface Callback {
        void onItemClicked(ForumMessage message);

        void onShareContentClicked(String content);

        void onReportMsgClicked(String content);

        void onAttachmentClicked(String attachmentLink);
    }

    /**
     * Shared base that lets onBindViewHolder take either holder; each subclass sets these three
     * views in its constructor.
     */
    abstract static class ForumMsgViewHolder extends RecyclerView.ViewHolder {
        protected CardView cardView;
        protected TextView subjectTextView;
        protected TextView contentTextView;

        public ForumMsgViewHolder(View itemView) {
            super(itemView);
        }
    }

    static final class ForumCommentViewHolder extends ForumMsgViewHolder {
        private TextView userNameTextView;
        private TextView dateTextView;
        private TextView timeTextView;
        private TextView masechetTextView;
        private TextView attachmentTextView;
        private TextView numOfCommentsTextView;
        private View bottomSection;
        /**
         * Set by the adapter right after the holder is created; a top-section tap before that only
         * logs an error.
         */
        private ViewHolderCallback callback;

        /**
         * Construction that handling a comment
         *
         * @param itemView the root view with all sub-view already been inflated
         */
        public ForumCommentViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.forum_msg_item_cardview);
            subjectTextView = itemView.findViewById(R.id.forum_msg_item_subject);
            userNameTextView = itemView.findViewById(R.id.forum_msg_item_username);
            dateTextView = itemView.findViewById(R.id.forum_msg_item_date);
            timeTextView = itemView.findViewById(R.id.forum_msg_item_time);
            masechetTextView = itemView.findViewById(R.id.forum_msg_item_masechet);
            // Hidden but still taking up its space; binding still sets its text.
            masechetTextView.setVisibility(View.INVISIBLE);
            numOfCommentsTextView = itemView.findViewById(R.id.forum_msg_item_comments);
            attachmentTextView = itemView.findViewById(R.id.forum_msg_item_attachment);
            contentTextView = itemView.findViewById(R.id.forum_msg_item_content_text);
            contentTextView.setLinksClickable(true);
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            bottomSection = itemView.findViewById(R.id.forum_msg_item_btm_section);
            View topSection = cardView.findViewById(R.id.forum_msg_item_top_part);

            // Only the top section reports clicks. It sends the holder's current adapter position,
            // which is -1 when the holder has no position, and the adapter rejects that value.
            topSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Top section got clicked");
                    if (callback != null) {
                        callback.onItemClicked(getAdapterPosition());
                    } else {
                        Log.e(TAG, "No callback to deliver the event to");
                    }
                }
            });
        }

        /**
         * Acts only when the bottom section is showing, so an already collapsed card keeps its
         * background.
         */
        public void reset() {
            if (bottomSection.getVisibility() != View.GONE) {
                cardView.setCardBackgroundColor(Color.WHITE);
                bottomSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Box that holds the root message
     */
    static final class ForumRootMsgViewHolder extends ForumMsgViewHolder {

        private TextView attachmentTextView;
        private TextView dateTextView;
        private TextView timeTextView;
        private TextView masechetTextView;
        private TextView userNameTextView;
        private ImageView shareContentBtn;
        private ImageView reportBtn;

        /**
         * CTOR that handling a root message
         *
         * @param itemView the view that should conclude all the root message views
         */
        public ForumRootMsgViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.forum_cluster_root_item_cardview);
            // A fixed background color, set once because this holder is created only for position
            // 0.
            cardView.setCardBackgroundColor(0xffe7a689);

            subjectTextView = itemView.findViewById(R.id.forum_cluster_root_item_title);
            contentTextView = itemView.findViewById(R.id.forum_cluster_root_item_content);
            // These two calls let links in HTML content respond to taps.
            contentTextView.setLinksClickable(true);
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            attachmentTextView = itemView.findViewById(R.id.forum_cluster_root_item_attachment);
            dateTextView = itemView.findViewById(R.id.forum_cluster_root_item_date);
            timeTextView = itemView.findViewById(R.id.forum_cluster_root_item_time);
            masechetTextView = itemView.findViewById(R.id.forum_cluster_root_item_masechet);

            userNameTextView = itemView.findViewById(R.id.forum_cluster_root_item_username);

            // Share and report listeners are attached on every bind in bindRootMsgViewHolder.
            shareContentBtn = itemView.findViewById(R.id.forum_cluster_root_item_share_btn);
            reportBtn = itemView.findViewById(R.id.forum_cluster_root_item_report_btn);
        }
    }

}
