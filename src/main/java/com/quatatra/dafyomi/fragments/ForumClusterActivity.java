/*
 * Shows one forum message followed by its comments, and lets the user open a comment, share or
 * open a link, report content and reply. onCreate reads the root message as JSON from the intent
 * extra; initUI parses it with Gson and gives it to the adapter first. ForumMsgClusterTask fetches
 * comments only when the message has an id of -1 or more and at least one comment, and the
 * comments arrive in onDataReady. Clicking a comment starts a new instance of this same activity
 * with that comment serialized into the same extra. Menu actions read the root message back from
 * the adapter, and the reply entry is added at runtime only when the app has a forum user name.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolio.amilib.utils.DisplayUtils;
import com.google.gson.Gson;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.ForumClusterAdapter;
import com.quatatra.dafyomi.data.ForumMessage;
import com.quatatra.dafyomi.dataTasks.ForumMsgClusterTask;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.views.VerticalSpaceItemDecoration;

import java.util.Locale;

/**
 * Container that displays a forum message and the relevant cluster (if has) of comments
 */
public class ForumClusterActivity extends BaseActivity implements ForumMsgClusterTask.Callback, ForumClusterAdapter.Callback {
    private static final String TAG = ForumClusterActivity.class.getSimpleName();
    /**
     * The id is filled into %d with Locale.ENGLISH, so the digits stay ASCII whatever the device
     * locale; for example, id 1234 gives a link ending in id=1234.
     */
    private final static String CLUSTER_LINK_FORMAT = CompatUtils.urlFormatByPlatform("https://app.study-portal.example/forums/message.aspx?id=%d");

    /**
     * The main message that cluster is based on, that is expected to be a JSON serialized message
     */
    public static final String EXTRA_MAIN_MSG_AS_JSON = "ForumClusterActivity.extra_main_msg_as_json";

    /**
     * A runtime menu id not defined in the menu resource; onPrepareOptionsMenu adds the item under
     * it and onOptionsItemSelected matches on it.
     */
    private static final int MENU_ADD_MSG = 99;

    /**
     * A value of -1 or less blocks both the comment fetch and the reply action.
     */
    private int msgId;
    private String msgTitle;

    private RecyclerView commentsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String rootCommentAsJson = getIntent().getStringExtra(EXTRA_MAIN_MSG_AS_JSON);
        // Without the extra, initUI is skipped, so no adapter or list is set up.
        if (rootCommentAsJson != null) {
            initUI(rootCommentAsJson);

        } else {
            Log.e(TAG, "No message data to work with");
        }
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.forum_cluster;
    }

    private void initUI(String rootCommentAsJson) {
        commentsList = findViewById(R.id.forum_cluster_comments_list);
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        VerticalSpaceItemDecoration itemDec = new VerticalSpaceItemDecoration(DisplayUtils.pxToDp(70));
        commentsList.addItemDecoration(itemDec);

        ForumClusterAdapter commentsAdapter = new ForumClusterAdapter();
        commentsAdapter.setCallback(this);
        commentsList.setAdapter(commentsAdapter);

        Gson gson = new Gson();
        // The parsed root message is shown at once, before any comments are requested.
        ForumMessage rootMsg = gson.fromJson(rootCommentAsJson, ForumMessage.class);
        msgTitle = rootMsg.getSubject();
        commentsAdapter.updateRootMsg(rootMsg);
        msgId = rootMsg.getId();
        if (msgId > -1) {
            // A message with no comments needs no network request.
            if (rootMsg.getNumOfComments() > 0) {
                Log.d(TAG, "Launch task to fetch comments");
                new ForumMsgClusterTask().execute(getVolleyReqQueue(), msgId, this);
            }

        } else {
            Log.e(TAG, "No message data to work with");
        }
    }

    @Override
    public void onDataReady(ForumMessage[] comments) {
        ForumMessage rootMsg = getCurrentRootMsg();
        // The -1 only feeds the log line when no root message is available.
        int numOfClusterComments = rootMsg != null ? rootMsg.getNumOfComments() : -1;

        Log.d(TAG, "Got " + comments.length + " messages where has " + numOfClusterComments);

        if (commentsList.getAdapter() != null) {
            ForumClusterAdapter adapter = (ForumClusterAdapter) commentsList.getAdapter();
            adapter.updateComments(comments);

            // Make sure always scroll to root message when new comments arrive
            commentsList.scrollToPosition(0);
        }
    }

    @Override
    public void onError(String errorStr) {
        Log.d(TAG, "Got error while fetching comments: " + errorStr);

        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClicked(ForumMessage message) {
        Log.d(TAG, "Open cluster for chosen message");
        Intent intent = new Intent(this, ForumClusterActivity.class);

        Log.d(TAG, "Pack chosen message as JSON to pass on");
        Gson gson = new Gson();
        // The receiving instance parses this string back in its own initUI.
        String msgAsJson = gson.toJson(message);
        intent.putExtra(ForumClusterActivity.EXTRA_MAIN_MSG_AS_JSON, msgAsJson);

        startActivity(intent);
    }

    @Override
    public void onAttachmentClicked(String fileUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
        // resolveActivity is checked first because startActivity throws when no app can view the
        // URL; a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Log.e(TAG, "No activity to handle attachment view event in forum message");
            Toast.makeText(this, R.string.error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShareContentClicked(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(sendIntent, " " + getString(R.string.share_via)));
    }

    @Override
    public void onReportMsgClicked(String msgContent) {
        String emailTo = "reports@study-portal.example";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.violating_msg_report_title));
        // The message content is quoted after the reason label and several blank lines.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.reason_msg_is_violating) + ":\n\n\n\n\n" + msgContent);

        // Restrict the chooser to mail apps
        Intent replySelector = new Intent(Intent.ACTION_SENDTO);
        replySelector.setData(Uri.parse("mailto:"));
        // The selector decides which apps can receive the intent, while the outer ACTION_SEND
        // intent still carries the address, subject and text.
        emailIntent.setSelector(replySelector);

        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Log.e(TAG, "No activity to handle report message email");
            Toast.makeText(this, R.string.error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_forum_cluster, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DYApp app = (DYApp) getApplication();
        String forumUserName = app.getForumUserName();
        boolean userHasNick = forumUserName != null;

        // Update add message entry
        menu.removeItem(MENU_ADD_MSG);
        // Only users with a forum nick may add a response
        if (userHasNick) {
            menu.add(Menu.NONE, MENU_ADD_MSG, Menu.NONE, R.string.forum_action_add_response);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.forum_cluster_share_link == item.getItemId()) {
            Log.d(TAG, "User wants to share cluster link");

            ForumMessage rootObj = getCurrentRootMsg();

            if (rootObj != null) {
                String modelLink = String.format(Locale.ENGLISH, CLUSTER_LINK_FORMAT, rootObj.getId());
                String clusterTitle = getString(R.string.forum_cluster_share_title);

                // The shared text is the localized title, a newline, and then the link.
                StringBuilder sb = new StringBuilder(clusterTitle).append("\n").append(modelLink);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                startActivity(Intent.createChooser(sendIntent, " " + getString(R.string.share_via)));

            } else {
                Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (R.id.forum_cluster_open_as_link == item.getItemId()) {
            Log.d(TAG, "USer wants to open cluster link in browser");

            ForumMessage rootObj = getCurrentRootMsg();

            if (rootObj != null) {
                String modelLink = String.format(Locale.ENGLISH, CLUSTER_LINK_FORMAT, rootObj.getId());

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(modelLink));
                startActivity(intent);

            } else {
                Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (MENU_ADD_MSG == item.getItemId()) {
            // The reply screen gets the parent id and title under literal string keys.
            if (msgId > -1) {
                Intent intent = new Intent(this, PostForumMessageActivity.class);
                intent.putExtra("PostForumMessageActivity.EXTRA_PARENT_ID", msgId);
                intent.putExtra("PostForumMessageActivity.EXTRA_PARENT_TITLE", msgTitle);
                startActivity(intent);
            }

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns null when no adapter is attached; callers then show a general error toast.
     */
    private ForumMessage getCurrentRootMsg() {
        ForumMessage rootObj = null;
        if (commentsList.getAdapter() != null) {
            ForumClusterAdapter adapter = (ForumClusterAdapter) commentsList.getAdapter();
            rootObj = adapter.getRootMessage();
        }
        return rootObj;
    }
}
