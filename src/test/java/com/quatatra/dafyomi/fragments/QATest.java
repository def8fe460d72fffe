/*
 * Exercises the Q&A menu and the screens it opens. clickQAItem builds the menu activity, clicks
 * the row at the item's index in QA_MENU_ITEMS and returns the intent the menu recorded; openList
 * checks that intent names the expected list activity, opens it through AssistantTest.open and
 * waits until the recycler has laid out rows. The tests compare each list's row count and first
 * title, expand and collapse an answer, drive the copy and share actions of its long-press popup,
 * and check the URL each of the two web items loads.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;

/**
 * The Q&A menu, its four question lists, asking a question and the book of siyum.
 */
@RunWith(RobolectricTestRunner.class)
public class QATest {

    private static Intent clickQAItem(FragType item) {
        Activity menu = Robolectric.buildActivity(QAFragment.class).setup().get();
        ListView options = menu.findViewById(R.id.azarim_list_options);
        int pos = Arrays.asList(FragType.QA_MENU_ITEMS).indexOf(item);
        // The real row view from getView is passed so the click listener gets a view; the id
        // argument is simply the position again.
        options.performItemClick(options.getAdapter().getView(pos, null, options), pos, pos);
        return shadowOf(menu).getNextStartedActivity();
    }

    private static RecyclerView openList(FragType item, Class<? extends Activity> expected) {
        Intent intent = clickQAItem(item);
        // Fails early with a clear message if the menu routed the item to another screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity list = AssistantTest.open(expected, intent);
        RecyclerView rv = list.findViewById(R.id.base_qa_list_recycler);
        // The sheet's rows arrive after the activity is set up, so this waits for the first bound
        // child.
        Loopers.idleUntil(() -> rv.getChildCount() > 0);
        return rv;
    }

    /**
     * pos is a child index of the laid-out recycler, not an adapter position, so it must be a row
     * that is on screen.
     */
    private static String title(RecyclerView rv, int pos) {
        return ((TextView) rv.getChildAt(pos).findViewById(R.id.qa_list_item_title)).getText().toString();
    }

    @Test
    public void eachListShowsTheQuestionsOfItsSheet() {
        // Each entry holds the menu item, the list activity it must open and the title expected in
        // that list's first row.
        Object[][] lists = {
                {FragType.QAGuideWithStudy, QAGuidanceStudyActivity.class, "Where to begin?"},
                {FragType.QAConsistentWithStudy, QARoutineStudyActivity.class, "How to keep a fixed time?"},
                {FragType.QASiyumMasechet, QASiyumActivity.class, "Who may say the Kaddish of a siyum?"},
                {FragType.QAGeneralQuestions, QAGeneralActivity.class, "Is the daf learned on Tisha B'Av?"},
        };
        for (Object[] l : lists) {
            @SuppressWarnings("unchecked")
            RecyclerView rv = openList((FragType) l[0], (Class<? extends Activity>) l[1]);
            // the general sheet's row without a title is skipped
            assertEquals(2, rv.getAdapter().getItemCount());
            assertEquals(l[2], title(rv, 0));
        }
    }

    @Test
    public void anAnswerExpandsAndIsCopiedOrShared() {
        // The general list is used because its first answer carries one link and a known opening
        // sentence.
        RecyclerView rv = openList(FragType.QAGeneralQuestions, QAGeneralActivity.class);
        // The recycler's context is taken to be the list activity, which owns the clipboard and
        // the started intents.
        Activity list = (Activity) rv.getContext();
        View answer = rv.getChildAt(0).findViewById(R.id.qa_list_item_btm_section);
        // Answers start collapsed; a tap on the title opens them.
        assertEquals(View.GONE, answer.getVisibility());
        rv.getChildAt(0).findViewById(R.id.qa_list_item_title).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        TextView content = answer.findViewById(R.id.qa_list_item_content_text);
        assertTrue(content.getText().toString().startsWith("Most learn a different topic that day; see the laws"));
        assertEquals(1, content.getUrls().length);

        // A long press on the answer text opens a popup whose copy and share actions are invoked
        // by id below.
        content.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.content_exposure_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the question, a blank line, then the answer.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("Is the daf learned on Tisha B'Av?\n\nMost learn"));

        popup.getMenu().performIdentifierAction(R.id.content_exposure_share, 0);
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser intent does,
        // so the send intent is unwrapped first.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Is the daf learned on Tisha B'Av?"));

        rv.getChildAt(0).findViewById(R.id.qa_list_item_title).performClick();
        // Collapsing is not immediate: the main looper's clock is advanced 500 ms so the delayed
        // work runs before GONE is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void askAQuestionAndTheBookOfSiyumOpenTheirPages() {
        // Each entry holds the menu item, the web activity it must open and the URL that activity
        // loads.
        Object[][] pages = {
                {FragType.QAAskQuestion, AskQuestionActivity.class, "https://app.shas-portal.example/ContactUs.aspx"},
                {FragType.QABookSiyum, SiyumBooksActivity.class, "https://app.daf-yomi.com/mobile/content.aspx?id=70"},
        };
        for (Object[] p : pages) {
            Intent intent = clickQAItem((FragType) p[0]);
            assertEquals(((Class<?>) p[1]).getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            BaseWebViewActivity page = AssistantTest.open((Class<? extends BaseWebViewActivity>) p[1], intent);
            // The URL is read right after AssistantTest.open returns, with no wait of its own
            // here.
            assertEquals(p[2], shadowOf((android.webkit.WebView) page.findViewById(R.id.base_web_view_activity_webview))
                    .getLastLoadedUrl());
        }
    }
}
