/*
 * Tests posting to the forum: a new message on a chosen masechet and amud, a message with only a
 * masechet, a reply inside a thread, and a post refused for an unknown session token. Each test
 * logs in, fills PostForumMessageActivity and sends, then reopens the forum list or thread to find
 * its message by a title made unique with System.nanoTime(). Two private helpers do the shared
 * steps: choose picks a row in the masechet or page pick dialog, and openThread sorts the forum
 * list by date and opens the thread of a given subject. ForumReadTest.loaded waits for the forum
 * list before anything on it is read or touched.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.ForumTesting.app;
import static com.quatatra.dafyomi.fragments.ForumTesting.dialogMessage;
import static com.quatatra.dafyomi.fragments.ForumTesting.logIn;
import static com.quatatra.dafyomi.fragments.ForumTesting.open;
import static com.quatatra.dafyomi.fragments.ForumTesting.openNext;
import static com.quatatra.dafyomi.fragments.ForumTesting.row;
import static com.quatatra.dafyomi.fragments.ForumTesting.rows;
import static com.quatatra.dafyomi.fragments.ForumTesting.saveSession;
import static com.quatatra.dafyomi.fragments.ForumTesting.select;
import static com.quatatra.dafyomi.fragments.ForumTesting.text;
import static com.quatatra.dafyomi.fragments.ForumTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Posting a forum message on a masechet and amud, and a reply. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostTest {

    @Test
    public void aNewMessageOnAMasechetAndAmudIsFirstInTheList() {
        // Logs in and opens the forum first, so the post screen is reached from the forum's own
        // add-message menu item and returns there afterward.
        logIn("chaim_k", "amud613");
        ForumMainActivty main = open(ForumMainActivty.class);
        ForumReadTest.loaded(main, 20);
        ForumTesting.selectTitled(main, R.string.forum_action_add_msg);
        PostForumMessageActivity post = openNext(main, PostForumMessageActivity.class);

        post.findViewById(R.id.post_forum_msg_activity_choose_masehet).performClick();
        choose(post, "PostForumMessageActivity.CHOOSE_MASEHET_TAG", 3); // after "general": Berakhot, Shabbat, Eruvin
        post.findViewById(R.id.post_forum_msg_activity_choose_page).performClick();
        // Pages run 2a, 2b, 3a, 3b and so on from position 0, so position 5 is 4b: the row below
        // expects the masechet name, two spaces, then daf 4 side b in Hebrew.
        choose(post, "PostForumMessageActivity.CHOOSE_PAGE_TAG", 5); // 2a 2b 3a 3b 4a 4b
        String title = "עירוב בחצר משותפת " + System.nanoTime();
        type(post, R.id.post_forum_msg_activity_msg_title, title);
        type(post, R.id.post_forum_msg_activity_msg_content, "מה הדין כשאחד השכנים שכח לערב?");
        post.findViewById(R.id.post_forum_msg_activity_send_btn).performClick();
        // Sending disables the button at once, so a second click cannot post the message twice.
        assertFalse(post.findViewById(R.id.post_forum_msg_activity_send_btn).isEnabled()); // no second post
        // The success dialog's neutral button leads back to the forum list.
        assertEquals(post.getString(R.string.msg_successfully_added), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_NEUTRAL).performClick();

        ForumMainActivty back = openNext(post, ForumMainActivty.class);
        RecyclerView list = ForumReadTest.loaded(back, 20);
        View first = row(list, 0).itemView;
        // The unique title proves that the first row is this message; the user name shows who
        // posted it.
        assertEquals(title, text(first, R.id.forum_msg_item_subject));
        assertEquals("עירובין  ד ע\"ב", text(first, R.id.forum_msg_item_masechet));
        assertEquals("chaim_k", text(first, R.id.forum_msg_item_username));
    }

    @Test
    public void aMasechetChosenWithoutAnAmudIsPostedWithoutOne() {
        logIn("chaim_k", "amud613");
        // Opened directly; the screen starts with today's daf filled in.
        PostForumMessageActivity post = open(PostForumMessageActivity.class); // today's daf is filled in
        post.findViewById(R.id.post_forum_msg_activity_choose_masehet).performClick();
        // Choosing a masechet drops the pre-filled amud, so the list row shows only the masechet
        // name.
        choose(post, "PostForumMessageActivity.CHOOSE_MASEHET_TAG", 3);
        String title = "שאלה כללית בעירובין " + System.nanoTime();
        type(post, R.id.post_forum_msg_activity_msg_title, title);
        type(post, R.id.post_forum_msg_activity_msg_content, "איזה פרק כדאי ללמוד ראשון?");
        post.findViewById(R.id.post_forum_msg_activity_send_btn).performClick();
        assertEquals(post.getString(R.string.msg_successfully_added), dialogMessage());

        View first = row(ForumReadTest.loaded(open(ForumMainActivty.class), 20), 0).itemView;
        assertEquals(title, text(first, R.id.forum_msg_item_subject));
        assertEquals("עירובין", text(first, R.id.forum_msg_item_masechet));
    }

    @Test
    public void aReplyIsShownUnderItsMessage() {
        logIn("yosef_l", "daf2711");
        // The thread is found by its root message's subject.
        ForumClusterActivity thread = openThread("תרומת הלשכה");
        ForumTesting.selectTitled(thread, R.string.forum_action_add_response);
        PostForumMessageActivity reply = openNext(thread, PostForumMessageActivity.class);
        // A reply stays in its thread's place: the masechet chooser is hidden, and the title reads
        // "reply to:" in Hebrew followed by the root subject.
        assertEquals(View.GONE, reply.findViewById(R.id.post_forum_msg_activity_choose_masehet).getVisibility());
        assertEquals("תגובה ל: תרומת הלשכה", text(reply.getWindow().getDecorView(),
                R.id.post_forum_msg_activity_top_title));

        String title = "תשובה: באחד באדר " + System.nanoTime();
        type(reply, R.id.post_forum_msg_activity_msg_title, title);
        type(reply, R.id.post_forum_msg_activity_msg_content, "משמיעין על השקלים באחד באדר.");
        reply.findViewById(R.id.post_forum_msg_activity_send_btn).performClick();
        assertEquals(reply.getString(R.string.msg_successfully_added), dialogMessage());

        ForumClusterActivity again = openThread("תרומת הלשכה");
        RecyclerView comments = again.findViewById(R.id.forum_cluster_comments_list);
        // More than one row means the root plus at least one reply. The new reply is expected in
        // the last row, so replies are listed oldest first.
        Loopers.idleUntil(() -> comments.getAdapter().getItemCount() > 1);
        int last = comments.getAdapter().getItemCount() - 1;
        assertEquals(title, text(row(comments, last).itemView, R.id.forum_msg_item_subject));
    }

    @Test
    public void postingWithASessionTheServerDoesNotKnowShowsItsText() {
        // A session saved just now, so it is inside the 48-hour window and the login page is not
        // needed, but the server does not know its token.
        saveSession("yosef_l", "expired-token", System.currentTimeMillis());
        PostForumMessageActivity post = open(PostForumMessageActivity.class);
        type(post, R.id.post_forum_msg_activity_msg_title, "כותרת");
        type(post, R.id.post_forum_msg_activity_msg_content, "תוכן");
        post.findViewById(R.id.post_forum_msg_activity_send_btn).performClick();
        // The send is refused with the server's text, and the screen stays where it is.
        assertEquals(ForumTesting.UNKNOWN_TOKEN, dialogMessage());
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    /** Opens the forum, orders it by message date and opens the thread of the given root message. */
    private static ForumClusterActivity openThread(String subject) {
        // Waits for the list, then changes the sort spinner and waits for the progress view to go
        // GONE before reading rows.
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = ForumReadTest.loaded(main, 20);
        select(main, R.id.forum_sort);
        Loopers.idleUntil(() -> main.findViewById(R.id.forum_wait_progress).getVisibility() == View.GONE);
        // The subject may only appear after the reload, so the test waits for it before taking its
        // index.
        Loopers.idleUntil(() -> rows(list, R.id.forum_msg_item_subject).contains(subject));
        int position = rows(list, R.id.forum_msg_item_subject).indexOf(subject);
        // Row views exist only for visible positions, so the list is scrolled there and the holder
        // is awaited before its card is clicked.
        list.scrollToPosition(position);
        Loopers.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.forum_msg_item_cardview).performClick();
        return openNext(main, ForumClusterActivity.class);
    }

    /** Taps a row of the pick list shown under the tag, then its OK button. */
    private static void choose(PostForumMessageActivity post, String tag, int position) {
        // The pick dialog is a DialogFragment that is added asynchronously after the chooser's
        // click, so the test waits for it under its tag.
        Loopers.idleUntil(() -> post.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) post.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        RecyclerView items = dialog.findViewById(R.id.text_items_dialog_list);
        // Scrolls first, because the holder for a row that is off screen is null.
        items.scrollToPosition(position);
        Loopers.idleUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((Button) dialog.findViewById(R.id.text_items_dialog_ok_button)).performClick();
        // An always-true condition, used here to let the OK choice reach the post screen before
        // the caller goes on.
        Loopers.idleUntil(() -> true);
    }
}
