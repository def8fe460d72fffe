/*
 * Tests reading the forum under Robolectric, from the main screen's list of root messages to a
 * thread and its replies. It also checks paging, the sort toggle, refresh and an attachment link.
 * Each test opens the main screen and waits, through loaded, for a first page of 20 roots with the
 * wait indicator hidden. Rows are read by binding each adapter position afresh. The subject
 * constants name seeded roots whose relative order shows which sort is in force.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.ForumTesting.menu;
import static com.quatatra.dafyomi.fragments.ForumTesting.open;
import static com.quatatra.dafyomi.fragments.ForumTesting.openNext;
import static com.quatatra.dafyomi.fragments.ForumTesting.row;
import static com.quatatra.dafyomi.fragments.ForumTesting.rows;
import static com.quatatra.dafyomi.fragments.ForumTesting.select;
import static com.quatatra.dafyomi.fragments.ForumTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/** Reading the forum, from its main screen to a thread and its replies. */
@RunWith(RobolectricTestRunner.class)
public class ForumReadTest {

    /** Seeded roots: 5 has the latest reply; 23 is the latest root; 1 has two replies, one replied to. */
    private static final String LATEST_REPLY = "הוצאה מרשות לרשות";
    /**
     * Newest root by its own date. It comes after LATEST_REPLY when sorted by last comment, and
     * ahead of it when sorted by date.
     */
    private static final String LATEST_ROOT = "סיום מסכת בבית הכנסת";
    /**
     * Its thread shows the root and two replies, and the first reply has an answer of its own.
     */
    private static final String WITH_REPLIES = "קושיא בסוגיית קריאת שמע";
    /**
     * The second attachment link of a seeded root; the attachment test registers a viewer for this
     * exact address.
     */
    private static final String TABLE_PDF = "https://app.daf-yomi.com/Data/UploadedFiles/forum/ketubot_51a_table.pdf";

    @Test
    public void theMainScreenShowsThePageOfRootMessagesByLastComment() {
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);

        List<String> subjects = rows(list, R.id.forum_msg_item_subject);
        // The root with the latest reply ranking above the newest root shows that the default
        // order is by last comment.
        assertTrue(subjects.indexOf(LATEST_REPLY) < subjects.indexOf(LATEST_ROOT));
        View item = row(list, subjects.indexOf(LATEST_REPLY)).itemView;
        assertEquals("שבת  ד ע\"א", text(item, R.id.forum_msg_item_masechet));
        // The comments label is the count, a space and the localized word.
        assertEquals("1 " + main.getString(R.string.comments), text(item, R.id.forum_msg_item_comments));
        assertEquals("david_m", text(item, R.id.forum_msg_item_username));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);
        list.scrollToPosition(19);
        list.scrollBy(0, 10000);
        // Scrolling past the last of the 20 rows asks for the next page; the wait ends once the
        // adapter holds more than 20.
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() > 20);
        assertTrue(rows(list, R.id.forum_msg_item_subject).contains(WITH_REPLIES));
    }

    @Test
    public void theSortItemTogglesBetweenMessageDateAndLastComment() {
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);

        select(main, R.id.forum_sort);
        // Choosing the sort reloads the list, so rows are read only after the wait indicator
        // hides.
        Loopers.idleUntil(() -> main.findViewById(R.id.forum_wait_progress).getVisibility() == View.GONE);
        List<String> byDate = rows(list, R.id.forum_msg_item_subject);
        assertEquals(20, byDate.size());
        // root 5 is older than root 23: after it, or on a later page
        int reply = byDate.indexOf(LATEST_REPLY);
        // A page holds 20 roots, so LATEST_REPLY may fall on a later page; -1 then counts as
        // coming after.
        assertTrue(byDate.contains(LATEST_ROOT) && (reply == -1 || byDate.indexOf(LATEST_ROOT) < reply));
        // In date order the item's title offers the other order, sorting by last comment.
        assertEquals(main.getString(R.string.forum_menu_item_sort_by_last_comment),
                menu(main).findItem(R.id.forum_sort).getTitle().toString());

        // Selecting again returns to last-comment order, where LATEST_REPLY ranks above
        // LATEST_ROOT once more.
        select(main, R.id.forum_sort);
        Loopers.idleUntil(() -> main.findViewById(R.id.forum_wait_progress).getVisibility() == View.GONE);
        List<String> byComment = rows(list, R.id.forum_msg_item_subject);
        assertTrue(byComment.indexOf(LATEST_REPLY) < byComment.indexOf(LATEST_ROOT));
    }

    @Test
    public void refreshShowsAMessagePostedMeanwhileOnce() {
        // Posting needs a stored session, so the user logs in first. The main screen loads before
        // the post, so the new root appears only through refresh.
        ForumTesting.logIn("yosef_l", "daf2711");
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);

        PostForumMessageActivity post = open(PostForumMessageActivity.class, new Intent(ForumTesting.app(),
                PostForumMessageActivity.class).putExtra(PostForumMessageActivity.EXTRA_PARENT_ID, 0));
        // nanoTime keeps the title unique per run, so finding it first proves this refresh fetched
        // it.
        String title = "שאלה חדשה " + System.nanoTime();
        ForumTesting.type(post, R.id.post_forum_msg_activity_msg_title, title);
        ForumTesting.type(post, R.id.post_forum_msg_activity_msg_content, "תוכן השאלה");
        post.findViewById(R.id.post_forum_msg_activity_send_btn).performClick();
        // Waits for the dialog the send shows; its text is not checked.
        ForumTesting.dialogMessage();

        select(main, R.id.forum_refresh);
        SwipeRefreshLayout swipe = main.findViewById(R.id.forum_main_pull_to_refresh_controler);
        Loopers.idleUntil(() -> !swipe.isRefreshing());
        List<String> subjects = rows(list, R.id.forum_msg_item_subject);
        assertEquals(title, subjects.get(0));
        // The refresh must keep a single page: 20 subjects, all distinct, so the new root is
        // neither duplicated nor appended past the page.
        assertEquals(20, subjects.size());
        assertEquals(20, new HashSet<>(subjects).size());
    }

    @Test
    public void openingAThreadShowsItsRepliesAndAReplyOpensItsOwn() {
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);
        int position = rows(list, R.id.forum_msg_item_subject).indexOf(WITH_REPLIES);
        list.scrollToPosition(position);
        // The holder exists only after layout, so the scrolled position is awaited before its card
        // view is clicked.
        Loopers.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.forum_msg_item_cardview).performClick();

        // openNext takes the start intent the click recorded and opens that thread screen from it.
        ForumClusterActivity thread = openNext(main, ForumClusterActivity.class);
        RecyclerView comments = thread.findViewById(R.id.forum_cluster_comments_list);
        // Three items: the root at position 0 in its own layout, then two replies in the message
        // layout.
        Loopers.idleUntil(() -> comments.getAdapter().getItemCount() == 3);
        assertEquals(WITH_REPLIES, text(row(comments, 0).itemView, R.id.forum_cluster_root_item_title));
        assertEquals("תשובה: קושיא בסוגיית קריאת שמע", text(row(comments, 1).itemView, R.id.forum_msg_item_subject));
        assertEquals("ועוד", text(row(comments, 2).itemView, R.id.forum_msg_item_subject));

        // Tapping a reply's top part opens that reply as its own thread, holding the reply and its
        // one answer.
        comments.getLayoutManager().findViewByPosition(1).findViewById(R.id.forum_msg_item_top_part).performClick();
        ForumClusterActivity nested = openNext(thread, ForumClusterActivity.class);
        RecyclerView nestedComments = nested.findViewById(R.id.forum_cluster_comments_list);
        Loopers.idleUntil(() -> nestedComments.getAdapter().getItemCount() == 2);
        assertEquals("תודה", text(row(nestedComments, 1).itemView, R.id.forum_msg_item_subject));
    }

    @Test
    public void anAttachmentLinkOpensTheFile() {
        ForumMainActivty main = open(ForumMainActivty.class);
        RecyclerView list = loaded(main, 20);
        int position = rows(list, R.id.forum_msg_item_subject).indexOf("סיכום הדף להדפסה");
        list.scrollToPosition(position);
        Loopers.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.forum_msg_item_cardview).performClick();

        ForumClusterActivity thread = openNext(main, ForumClusterActivity.class);
        RecyclerView comments = thread.findViewById(R.id.forum_cluster_comments_list);
        // The attachment view is read from the laid-out root row, so the test waits until position
        // 0 has a view.
        Loopers.idleUntil(() -> comments.getLayoutManager().findViewByPosition(0) != null);
        TextView attachments = comments.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.forum_cluster_root_item_attachment);
        // a viewer for the file is installed
        Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse(TABLE_PDF));
        // Registering a ResolveInfo for a VIEW intent on the file makes the package manager report
        // an activity able to open it. Clicking the link then starts an activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(thread.getPackageManager()).addResolveInfoForIntent(viewer, info);
        Spanned links = (Spanned) attachments.getText();
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        // The attachments text carries two clickable spans, and the second points at the file, so
        // it is clicked directly.
        assertEquals(2, spans.length);
        spans[1].onClick(attachments);
        Intent view = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TABLE_PDF, view.getData().toString());
    }

    /** Waits for the first load of the main screen and returns its list. */
    static RecyclerView loaded(ForumMainActivty main, int atLeast) {
        RecyclerView list = main.findViewById(R.id.forum_main_list);
        // A page still loading shows the wait indicator, so rows are read only after it hides and
        // at least atLeast of them exist.
        Loopers.idleUntil(() -> list.getAdapter().getItemCount() >= atLeast
                && main.findViewById(R.id.forum_wait_progress).getVisibility() == View.GONE);
        return list;
    }
}
