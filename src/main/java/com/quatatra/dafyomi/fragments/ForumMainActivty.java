/*
 * Shows the forum's message list through one ForumTask loader that all lookups find by
 * FORUM_LOADER_ID. onCreate builds the views and starts the first load. Later loads reuse that
 * loader by forcing it to load again. Pull-to-refresh, the refresh action, new intents and sort
 * changes first reset its data, while reaching the end of the list loads without a reset.
 * onLoadFinished hands the array to the adapter and clears both progress signals. The progress
 * bar's visibility is the "load running" flag that pull-to-refresh, the sort action and the
 * end-of-list scroll listener check. The options menu is rebuilt on each preparation from whether
 * the app holds a forum user name.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennolio.amilib.utils.DisplayUtils;
import com.google.gson.Gson;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.ForumMainMagAdapter;
import com.quatatra.dafyomi.data.ForumMessage;
import com.quatatra.dafyomi.dataTasks.ForumTask;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.EndListScrolledListener;
import com.quatatra.dafyomi.views.VerticalSpaceItemDecoration;

/**
 * Serves as the loader's callbacks, as the adapter's click callback, and as the object the
 * end-of-list scroll listener asks for the layout manager, for load state and for the next load.
 */
public class ForumMainActivty extends BaseActivity implements LoaderManager.LoaderCallbacks<ForumMessage[]>, ForumMainMagAdapter.Callback, EndListScrolledListener.ListObserved{
    private ProgressBar loadingIndicator;

    private RecyclerView forumList;

    private TextView helloUserTV; // label to show on top

    private SwipeRefreshLayout swipeRefreshController;

    private static final String TAG = ForumMainActivty.class.getSimpleName();

    private static final int FORUM_LOADER_ID = 11;
    /**
     * These ids are added and removed by code in onPrepareOptionsMenu and matched first in
     * onOptionsItemSelected. Resource ids from R.menu.menu_forum are only checked if none of these
     * match.
     */
    private static final int MENU_LOG_IN_ID = 98;
    private static final int MENU_ADD_MSG = 99;
    private static final int MENU_LOG_OUT_ID = 100;
    private static final int MENU_UPDATE_USER_DETAILS = 97;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.forum_main;
    }

    @Override
    protected int getPageTitle() {
        return R.string.forum_of_daf_yomi;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showHamburgerInsteadOfArrow = true; // change home nav icon to hamburger

        initViews();

        loadDataWithIndicator();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The cast holds because onCreateLoader is the only source of this loader and always
        // returns a ForumTask; the result is null before the first initLoader.
        ForumTask task = (ForumTask) getSupportLoaderManager().<ForumMessage[]>getLoader(FORUM_LOADER_ID);
        if (task != null)
        {
            // reset only if we had any loader before - if this is first load no need
            task.resetData();
        }

        loadDataWithIndicator();
    }

    private void initViews(){
        loadingIndicator = (ProgressBar) findViewById(R.id.forum_wait_progress);
        helloUserTV = (TextView) findViewById(R.id.forum_main_hello_user);
        swipeRefreshController = (SwipeRefreshLayout) findViewById(R.id.forum_main_pull_to_refresh_controler);
        swipeRefreshController.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "Pull to refresh triggered");
                // A pull while an indicator-backed load runs is ignored, and the spinner it
                // started is cleared by populateList when that running load finishes.
                if (loadingIndicator.getVisibility() != View.VISIBLE)
                    reloadDataWithoutIndicator();
                else
                    Log.w(TAG, "Was asked to refresh while loading - abort");
            }
        });

        forumList = (RecyclerView)findViewById(R.id.forum_main_list);
        forumList.setLayoutManager(new LinearLayoutManager(ForumMainActivty.this));
        // Add spacing between items
        VerticalSpaceItemDecoration itemDecorator = new VerticalSpaceItemDecoration(DisplayUtils.pxToDp(70));
        forumList.addItemDecoration(itemDecorator);

        // The adapter starts empty, and populateList casts getAdapter() back to
        // ForumMainMagAdapter, so a different adapter type here would fail there.
        ForumMainMagAdapter adapter = new ForumMainMagAdapter();
        adapter.setCallback(this);
        forumList.setAdapter(adapter);

        // Add onScrollListener to infinite scrolling support
        forumList.addOnScrollListener(new EndListScrolledListener(this));
    }

    private void loadDataWithIndicator(){
        // The bar is made visible before the load starts, so isRefreshOnGoing already reports true
        // and the scroll listener cannot request a second load meanwhile.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadDataWithoutIndicator();
    }

    /**
     * A refresh starts again from the first page, dropping the pages loaded, as onNewIntent does.
     */
    private void reloadDataWithoutIndicator(){
        // With no loader yet there is nothing to reset, and the call below creates the loader.
        ForumTask task = (ForumTask) getSupportLoaderManager().<ForumMessage[]>getLoader(FORUM_LOADER_ID);
        if (task != null)
            task.resetData();
        loadDataWithoutIndicator();
    }

    private void loadDataWithoutIndicator(){
        Loader<ForumMessage[]> loader =
                getSupportLoaderManager().getLoader(FORUM_LOADER_ID);
        // initLoader on an id that already has a loader returns that loader and redelivers its
        // last result without fetching, so an existing loader has to be forced to load.
        if (loader!=null)
        {
            Log.d(TAG, "Working with an old loader - update items count");
            ForumTask task = (ForumTask)loader;
            task.forceLoad(); // update items count if changed
        }
        else
        {
            Log.d(TAG, "Need to initialized a new loader");
            getSupportLoaderManager().initLoader(FORUM_LOADER_ID, null, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        updateUserLabelByCurrentState();
    }

    /**
     * Updates the Hello <name> label according to current application meta data - logged in/logged out
     * @apiNote must be called upon every user related action - e.g. log in/log out
     */
    private void updateUserLabelByCurrentState() {
        // A null name means logged out, which hides the label.
        String userName = ((DYApp)getApplication()).getForumUserName(); // is non null will be logged in

        if (userName!=null) {
            // Joins the two parts with one space, so a welcome string "Hello" and user "Dan" show
            // "Hello Dan".
            helloUserTV.setText(String.format("%s %s", getString(R.string.welcome), userName));
            helloUserTV.setVisibility(View.VISIBLE);
        } else {
            helloUserTV.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forum, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Depending on user name update the user related items
        boolean loggedIn = (((DYApp) getApplication()).getForumUserName() != null);

        // First remove all data dependent items
        menu.removeItem(MENU_ADD_MSG);
        menu.removeItem(MENU_LOG_OUT_ID);
        menu.removeItem(MENU_LOG_IN_ID);
        menu.removeItem(MENU_UPDATE_USER_DETAILS);

        // Now add the menu items by current login state
        if (loggedIn) {
            // onPrepareOptionsMenu runs again whenever the menu is invalidated, so removing the
            // ids above first keeps these items from being added twice.
            menu.add(Menu.NONE, MENU_ADD_MSG, Menu.NONE, R.string.forum_action_add_msg);
            menu.add(Menu.NONE, MENU_UPDATE_USER_DETAILS, Menu.NONE, R.string.update_details);
            menu.add(Menu.NONE, MENU_LOG_OUT_ID, Menu.NONE, R.string.action_log_out);
        } else {
            menu.add(Menu.NONE, MENU_LOG_IN_ID, Menu.NONE, R.string.action_sign_in);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        // Code-defined ids are handled by the first switch and layout menu ids by the second;
        // anything else goes to the superclass.
        switch (id) {
            case MENU_ADD_MSG:
                // Open add forum message screen
                intent = new Intent(this, PostForumMessageActivity.class);
                intent.putExtra("PostForumMessageActivity.EXTRA_PARENT_ID", 0);   //new msg
                startActivity(intent);
                return true;
            case MENU_UPDATE_USER_DETAILS:
                intent = new Intent(this, ForumUpdateDetailsActivity.class);
                startActivity(intent);
                return true;
            case MENU_LOG_IN_ID:
                intent = new Intent(this, ForumLoginActivity.class);
                intent.putExtra("ForumLoginActivity.EXTRA_IS_CALLED_FROM_FORUM_MENU", true);
                startActivity(intent);
                finish();    // close current forum main before opening login
                return true;
            case MENU_LOG_OUT_ID:
                Log.d(TAG, "User asked to log out");
                // clear forum user data
                ((DYApp) getApplication()).clearForumMetaData();
                // update off label
                updateUserLabelByCurrentState();
                // and the menu, which shows sign in in place of the user's items
                invalidateOptionsMenu();
                return true;
        }
        switch (id) {
            case R.id.forum_refresh:
                Log.d(TAG, "User wants to reload data");
                if (!swipeRefreshController.isRefreshing()) {
                    // The menu path turns the spinner on by hand, and this also makes
                    // isRefreshing() true, so a second tap before populateList clears it is
                    // refused.
                    swipeRefreshController.setRefreshing(true); // just so will be visible
                    reloadDataWithoutIndicator();
                }
                else
                {
                    Log.w(TAG, "Asked to refresh while already refreshing");
                }

                return true;
            case R.id.forum_sort:
                Log.d(TAG, "User wants to change sorting method");
                // Both signals are checked because a load can be started by either path: the
                // spinner for refreshes, the bar for the first load, scroll loads and sort
                // changes.
                if (!swipeRefreshController.isRefreshing() &&  loadingIndicator.getVisibility() != View.VISIBLE) {
                    // not currently loading - ok to change sort
                    boolean res = false;
                    CharSequence title = item.getTitle();
                    // The item's title names the sort the next tap applies. With the title reading
                    // the msg-date text, a tap reloads by message date and then relabels the item
                    // to offer last-comment sort. The title only flips when the reload started,
                    // which needs an existing loader.
                    if (getText(R.string.forum_menu_item_sort_by_msg_date).equals(title)) {
                        res = reloadByEachMsgDateSort();
                        if (res) {
                            // set for next click the action
                            item.setTitle(R.string.forum_menu_item_sort_by_last_comment);
                        }
                    } else {
                        res = reloadByLastCommentSort();
                        if (res) {
                            item.setTitle(R.string.forum_menu_item_sort_by_msg_date);
                        }
                    }
                } else {
                    Log.w(TAG, "Cannot change sort while loading");
                    Toast.makeText(this, "המתינו לסיום הטעינה ונסו שנית", Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.forum_search:
                Log.d(TAG, "User wants search forum - for now open external web");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/forums/Search.aspx?forumid=8")));
                startActivity(intent);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The order is set before resetData and forceLoad so the reload from the start uses it. It
     * returns false without showing the bar when no loader exists yet, and the caller then keeps
     * the old title. The bar it shows is cleared by populateList.
     */
    private boolean reloadByEachMsgDateSort()
    {
        Loader<ForumMessage[]> loader =
                getSupportLoaderManager().getLoader(FORUM_LOADER_ID);
        if (loader != null)
        {
            Log.d(TAG, "We have loader to reload - change order to by msg date");
            loadingIndicator.setVisibility(View.VISIBLE);
            ForumTask task = (ForumTask)loader;
            task.setOrderByMsgTime(); //order by msg date
            task.resetData();
            task.forceLoad();   // reload
            return true;
        }
        else
        {
            Log.d(TAG, "No current loader to reload");
            return false;
        }
    }

    /**
     * Mirrors reloadByEachMsgDateSort with last-comment ordering; the same order of steps and the
     * same false return when no loader exists apply.
     */
    private boolean reloadByLastCommentSort()
    {
        Loader<ForumMessage[]> loader =
                getSupportLoaderManager().getLoader(FORUM_LOADER_ID);
        if (loader != null)
        {
            Log.d(TAG, "We have loader to reload - change order to by last comment date");
            loadingIndicator.setVisibility(View.VISIBLE);
            ForumTask task = (ForumTask)loader;
            task.setOrderByLastCommentTime(); // by last comment time
            task.resetData();
            task.forceLoad();   // reload
            return true;
        }
        else
        {
            Log.d(TAG, "No current loader to reload");
            return false;
        }
    }

    @Override
    public Loader<ForumMessage[]> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "Inside onCreateLoader");
        // The loader is given the activity's Volley request queue before it is returned.
        // initLoader only calls this when the id has no loader yet.
        ForumTask task = new ForumTask(this);
        task.setVolleyReqQueue(getVolleyReqQueue());
        return task;
    }

    @Override
    public void onLoadFinished(Loader<ForumMessage[]> loader, ForumMessage[] data) {
        populateList(data);
    }

    private void populateList(ForumMessage[] data)
    {
        Log.d(TAG, "Finish loading new data");
        // Both indicators are cleared whichever path started the load, so either flag is released
        // here.
        swipeRefreshController.setRefreshing(false);
        loadingIndicator.setVisibility(View.GONE);
        // An empty result is treated as a failed load and raises an error toast, yet the empty
        // array is still passed to the adapter's update.
        if (data.length == 0)
            Toast.makeText(this, "אירעה שגיאה, אנא נסו שנית בהמשך", Toast.LENGTH_SHORT).show();
        ((ForumMainMagAdapter)forumList.getAdapter()).update(data);
    }

    @Override
    public void onLoaderReset(Loader<ForumMessage[]> loader) {
        Log.d(TAG, "Forum data loader got reset");
        // Only the progress signals are cleared; the adapter keeps the rows it already holds.
        swipeRefreshController.setRefreshing(false);
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(ForumMessage msg) {
        Log.d(TAG, "Open cluster for chosen message");
        Intent intent = new Intent(this, ForumClusterActivity.class);
        Gson gson = new Gson();
        Log.d(TAG, "Pack chosen message as JSON to pass on");
        // The chosen message goes to the cluster screen as a Gson JSON string in the extra, so it
        // must be read back with a matching Gson type.
        String jsonStr = gson.toJson(msg);
        intent.putExtra("ForumClusterActivity.extra_main_msg_as_json", jsonStr);
        startActivity(intent);
    }

    @Override
    public boolean isRefreshOnGoing() {
        // Only the progress bar counts as a running load. While just the swipe spinner shows, for
        // a pull or the refresh action, the scroll listener sees no load ongoing.
        return loadingIndicator.getVisibility() == View.VISIBLE;
    }

    @Override
    public LinearLayoutManager getListLayoutManager() {
        // Null is returned until initViews has set forumList.
        LinearLayoutManager llm = null;
        if (forumList!= null)
            llm = (LinearLayoutManager)forumList.getLayoutManager();

        return llm;
    }

    @Override
    public void loadNewData() {
        // An end-of-list load shows the bar and forces the loader without resetData, unlike the
        // refresh paths, which reset first.
        loadDataWithIndicator();
    }
}
