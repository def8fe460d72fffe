/*
 * Shows a paged, sortable list of havruta messages fetched from a server, with text search and
 * city or region filters. fetchData builds a request from the current list size, the search text
 * and the chosen city or region, and HavrutaMsgTask answers through onDataReady or onError.
 * onDataReady appends the new page, and showData re-sorts the whole list by the selected order and
 * hands it to the adapter. Reaching the bottom of the list asks for the next page only while the
 * list size is a whole multiple of the page size. Each filter change, search submit and search
 * collapse clears havrutaMsgs before fetching, because the page number is derived from its size.
 */
package com.quatatra.dafyomi.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.HavrutaMsgAdapter;
import com.quatatra.dafyomi.data.City;
import com.quatatra.dafyomi.data.Havruta;
import com.quatatra.dafyomi.data.Region;
import com.quatatra.dafyomi.dataTasks.HavrutaMsgTask;
import com.quatatra.dafyomi.dialogs.PositiveNegativeDialog;
import com.quatatra.dafyomi.dialogs.SimpleObjectToStringListDialog;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.OnBottomReachedScrollListener;
import com.quatatra.dafyomi.views.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FindHavrutahActivity extends BaseActivity implements HavrutaMsgTask.Callback, OnBottomReachedScrollListener.ListObserved, PositiveNegativeDialog.Callback, SimpleObjectToStringListDialog.Callback {
    private static final String TAG = FindHavrutahActivity.class.getSimpleName();

    /**
     * Page size in normal mode; search mode uses 50 instead, and fetchData and
     * onBottomOfListReached must agree on both values.
     */
    private static final int HAVRUTA_ITEMS_PER_REQ = 10;

    /**
     * One task instance serves every fetch; it is cancelled before a bottom-reached fetch, on
     * entering or leaving search, and in onStop.
     */
    private HavrutaMsgTask havrutaMsgTask;
    /**
     * Accumulated pages of results; its size decides the next page number, so it must be emptied
     * whenever the query or filter changes.
     */
    private ArrayList<Havruta> havrutaMsgs;
    // Search related
    private SearchView searchView;
    /**
     * Empty means normal mode with 10 per page; non-empty means search mode with 50 per page. It
     * is set on submit and reset to empty on collapse.
     */
    private String textToSearch;

    private Button sortByDateBtn;
    private Button sortByCityBtn;
    /**
     * showData reads this to pick the comparator on every refresh.
     */
    private boolean isSortByDate;

    private RecyclerView messagesList;
    private ProgressBar progressIndicator;

    /**
     * When both are set, fetchData sends the city and the city's own region id, not chosenRegion.
     */
    private City chosenCity;
    private Region chosenRegion;

    /**
     * Loaded in onCreateOptionsMenu; the filter dialogs and the region lookup in onObjectChosen
     * read them.
     */
    private ArrayList<City> allCities;
    private ArrayList<Region> allRegions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        havrutaMsgs = new ArrayList<>();
        initUI();
        // Must follow initUI, because it touches the buttons that initUI assigns.
        setSortByDate();
        // Set before the first fetchData so the first request uses the normal page size.
        textToSearch = "";

        havrutaMsgTask = new HavrutaMsgTask();

        progressIndicator.setVisibility(View.VISIBLE);
        fetchData();
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.find_havruta;
    }

    private void initUI() {
        progressIndicator = findViewById(R.id.find_havruta_progress_indicator);

        messagesList = findViewById(R.id.find_havruta_list);
        messagesList.setLayoutManager(new LinearLayoutManager(this));
        VerticalSpaceItemDecoration itemDec = new VerticalSpaceItemDecoration(DisplayUtils.pxToDp(70));
        messagesList.addItemDecoration(itemDec);

        HavrutaMsgAdapter adapter = new HavrutaMsgAdapter(getWindow().getContext());
        messagesList.setAdapter(adapter);
        // The listener calls onBottomOfListReached and reads getLayoutManager from this activity.
        messagesList.addOnScrollListener(new OnBottomReachedScrollListener(this));

        sortByDateBtn = findViewById(R.id.find_havruta_order_by_date);
        sortByDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressIndicator.setVisibility(View.VISIBLE);
                setSortByDate();
                // No refetch is needed; showData re-sorts the loaded list by date because
                // isSortByDate is now true.
                showData();
            }
        });

        sortByCityBtn = findViewById(R.id.find_havruta_order_by_city);
        sortByCityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressIndicator.setVisibility(View.VISIBLE);
                setSortByCity();
                Collections.sort(havrutaMsgs, new Havruta.ByCityComparator());
                showData();
            }
        });
    }

    private void setSortByDate() {
        Log.d(TAG, "Setting sort by date");
        sortByDateBtn.setSelected(true);
        sortByCityBtn.setSelected(false);
        isSortByDate = true;
    }

    private void setSortByCity() {
        Log.d(TAG, "Setting sort by city");
        sortByDateBtn.setSelected(false);
        sortByCityBtn.setSelected(true);
        isSortByDate = false;
    }


    /**
     * Start fetching messages from server partially, page by page
     */
    private void fetchData() {
        HavrutaMsgTask.ReqData reqData = new HavrutaMsgTask.ReqData();
        if (TextUtils.isEmpty(textToSearch)) {
            reqData.itemsAmountPerPage = HAVRUTA_ITEMS_PER_REQ;
        } else {
            Log.d(TAG, "We are in search mode so get as many at once");
            // Search asks for 50 per page. The bottom-of-list check tests against the same page
            // size, so only a full search page triggers another fetch.
            reqData.itemsAmountPerPage = 50;
        }

        // Integer division gives the next page: with 20 items and 10 per page, 20/10+1 = 3. After
        // a clear, the size is 0, so page 1 is requested.
        reqData.pageNum = havrutaMsgs.size() / reqData.itemsAmountPerPage + 1;
        Log.d(TAG, String.format("Current items amount is %d so going to page %d for more", havrutaMsgs.size(), reqData.pageNum));
        reqData.textToSearch = textToSearch;

        // Empty strings mean no filter. A chosen city sends both its id and its region id; a
        // region alone sends only the region id.
        reqData.city = "";
        reqData.ezor = "";
        if (chosenCity != null) {
            reqData.city = String.valueOf(chosenCity.getId());
            reqData.ezor = String.valueOf(chosenCity.getRegionId());
        } else if (chosenRegion != null) {
            reqData.ezor = String.valueOf(chosenRegion.getId());
        }

        // The reply comes back to this activity through onDataReady or onError.
        havrutaMsgTask.execute(getVolleyReqQueue(), reqData, this);
    }


    @Override
    public void onDataReady(Havruta[] newMessages) {
        Log.d(TAG, "Got havruta messages data");

        // An empty page leaves the list untouched. It shows "no more messages" if earlier pages
        // loaded, otherwise "no messages", and hides the progress bar itself because showData is
        // not called.
        if (newMessages.length == 0) {
            String noResultsMsg = getString(R.string.no_messages);
            String emptyContainerStatus = havrutaMsgs.size() > 0 ? getString(R.string.no_more_messages) : noResultsMsg;

            Log.d(TAG, "Got empty container so notify no mew messages");
            Toast.makeText(this, emptyContainerStatus, Toast.LENGTH_SHORT).show();
            progressIndicator.setVisibility(View.GONE);

        } else {
            List<Havruta> newDataList = Arrays.asList(newMessages);
            Log.d(TAG, "We got new data");
            Log.d(TAG, "Old items amount was: " + havrutaMsgs.size());
            // New items go at the end, but showData re-sorts the whole list, so they end up merged
            // into the current order.
            havrutaMsgs.addAll(newDataList);
            Log.d(TAG, "New items amount is: " + havrutaMsgs.size());

            showData();
        }
    }

    private void showData() {
        // Sorting is skipped when the list is empty, but the adapter is still updated, so a
        // cleared list blanks the view.
        if (havrutaMsgs.size() > 0) {
            if (isSortByDate) {
                Log.d(TAG, "Need to sort data by date");
                Collections.sort(havrutaMsgs, new Havruta.ByDateComparator());
            } else {
                Log.d(TAG, "need to sort data by city");
                Collections.sort(havrutaMsgs, new Havruta.ByCityComparator());
            }
        }

        RecyclerView.Adapter adapter = messagesList.getAdapter();
        if (adapter instanceof HavrutaMsgAdapter) {
            HavrutaMsgAdapter msgsAdapter = (HavrutaMsgAdapter) adapter;
            msgsAdapter.update(havrutaMsgs);

        } else {
            Log.e(TAG, "No Havruta messages adapter to work with");
        }

        // Always hides the progress bar. Callers that clear the list and then fetch set it visible
        // again after this call.
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onError(String errorStr) {
        Log.e(TAG, "Got error saying: " + errorStr);
        progressIndicator.setVisibility(View.GONE);
        // Clearing on error makes the retry in onPosBtnClicked start again from page 1.
        havrutaMsgs.clear();
        showData();

        PositiveNegativeDialog dlg = new PositiveNegativeDialog();
        String emptyText = "";
        dlg.setText(emptyText, getString(R.string.error_occured), getString(R.string.try_again), getString(R.string.cancel));
        dlg.setCallback(this);
        dlg.show(getFragmentManager(), TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No use for more messages once stopped, cancel current fetch
        Log.d(TAG, "No use of new data so cancel current fetch");
        // Stops the in-flight request so its result is not delivered after the activity is
        // stopped.
        havrutaMsgTask.cancel(getVolleyReqQueue());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_havruta, menu);

        allCities = AppDataManager.getAllCities(getApplicationContext());
        allRegions = AppDataManager.getAllRegions(getApplicationContext());

        // Filter entries are hidden when there is no city or region data to choose from.
        if (allCities == null || allCities.isEmpty()) {
            menu.findItem(R.id.menu_havruta_filter_by_city).setVisible(false);
        }

        if (allRegions == null || allRegions.isEmpty()) {
            menu.findItem(R.id.menu_havruta_filter_by_region).setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.menu_havruta_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit starts a fresh search: the list is cleared and page 1 is fetched with
                // 50 per page, still keeping any city or region filter.
                textToSearch = query;

                hideKeyboard(searchView);
                havrutaMsgs.clear();
                showData();
                progressIndicator.setVisibility(View.VISIBLE);
                searchView.clearFocus();
                fetchData();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Search runs on submit only
                return true;
            }
        });

        // Create the rest of the items to work with when not in search state
        final MenuItem[] allItemsBesidesSearch = new MenuItem[menu.size() - 1];
        MenuItem searchViewMenuItem = searchItem;
        // padding is the write index into the array and advances only for items that are not the
        // search item.
        for (int i = 0, padding = 0; i < menu.size(); i++) {
            MenuItem iterItem = menu.getItem(i);
            if (iterItem != searchViewMenuItem) {
                allItemsBesidesSearch[padding] = iterItem;
                padding++;
            }
        }

        // Manage the UI in each case in a differentiated way
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "Entering search state, clear all irrelevant");

                // Entering search cancels any fetch and empties the list, but fetches nothing
                // until a query is submitted.
                havrutaMsgTask.cancel(getVolleyReqQueue());
                havrutaMsgs.clear();
                for (MenuItem iterItem : allItemsBesidesSearch) {
                    iterItem.setVisible(false);
                }
                showData(); // This takes care of progress indicator

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG, "Exiting search state, clear search and reload page in normal state");

                // Leaving search resets the text so the reload goes back to 10 per page from page
                // 1, with the current filters reapplied.
                havrutaMsgTask.cancel(getVolleyReqQueue());
                textToSearch = "";
                hideKeyboard(searchView);
                havrutaMsgs.clear();
                for (MenuItem iterItem : allItemsBesidesSearch) {
                    iterItem.setVisible(true);
                }
                showData();
                // Set after showData, which would otherwise hide it at once.
                progressIndicator.setVisibility(View.VISIBLE);
                fetchData();

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem filterByCityMenuItem = menu.findItem(R.id.menu_havruta_filter_by_city);
        MenuItem filterByRegionMenuItem = menu.findItem(R.id.menu_havruta_filter_by_region);

        // Titles show the active filter name through a format string, or the plain label when no
        // filter is set.
        if (chosenCity != null) {
            filterByCityMenuItem.setTitle(String.format(
                    getString(R.string.havruta_menu_item_filter_by_city_format),
                    chosenCity.getName())
            );
        } else {
            filterByCityMenuItem.setTitle(R.string.havruta_menu_item_filter_by_city);
        }

        if (chosenRegion != null) {
            filterByRegionMenuItem.setTitle(String.format(
                    getString(R.string.havruta_menu_item_filter_by_region_format),
                    chosenRegion.getName())
            );
        } else {
            filterByRegionMenuItem.setTitle(R.string.havruta_menu_item_filter_by_region);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_havruta_add == item.getItemId()) {
            Log.d(TAG, "Add lesson tapped");
            String url = "https://app.study-portal.example/BoardAdd.aspx";
            String userFriendlyId = getString(R.string.add_new_havruta_msg);
            // The URL is adapted by CompatUtils before it opens in the in-app web view.
            url = CompatUtils.urlFormatByPlatform(url);
            showExternalWebFragment(url, userFriendlyId);
            return true;

        } else if (R.id.menu_havruta_filter_by_city == item.getItemId()) {
            // A pick returns through onObjectChosen, and the dialog's cancel action through
            // onCancel with City.class.
            SimpleObjectToStringListDialog dlg = new SimpleObjectToStringListDialog();
            dlg.setText(getString(R.string.choose_one_of_the_options), getString(R.string.cancel));
            dlg.setData(this, allCities);
            dlg.setText(getString(R.string.havruta_choose_city_from_list), getString(R.string.havruta_cancel_city_filter));
            dlg.setCallback(this);
            dlg.show(getFragmentManager(), TAG);
            return true;

        } else if (R.id.menu_havruta_filter_by_region == item.getItemId()) {
            // Same flow as the city picker, returning Region objects or Region.class on cancel.
            SimpleObjectToStringListDialog dlg = new SimpleObjectToStringListDialog();
            dlg.setText(getString(R.string.choose_one_of_the_options), getString(R.string.cancel));
            dlg.setData(this, allRegions);
            dlg.setText(getString(R.string.havruta_choose_region_from_list), getString(R.string.havruta_cancel_region_filter));
            dlg.setCallback(this);
            dlg.show(getFragmentManager(), TAG);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBottomOfListReached() {
        Log.d(TAG, "Got bottom reached event");

        int currentAmount = havrutaMsgs.size();
        // The modulus must match fetchData's page size. For example, 30 items mod 10 = 0, so page
        // 4 is fetched, while 27 items means the last page was short, so no further fetch is made.
        // An empty list also gives 0 and fetches page 1.
        if (currentAmount % (TextUtils.isEmpty(textToSearch) ? HAVRUTA_ITEMS_PER_REQ : 50) == 0) {
            // Cancelling first keeps a repeated bottom event from leaving two requests for the
            // same page in flight.
            havrutaMsgTask.cancel(getVolleyReqQueue());
            progressIndicator.setVisibility(View.VISIBLE);
            fetchData();

        } else {
            Log.d(TAG, "Last fetch cycle ended with less than items amount per page so no more");
            Toast.makeText(this, getString(R.string.no_more_messages), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        // Returns null until initUI has created the list.
        return messagesList != null? (LinearLayoutManager) messagesList.getLayoutManager(): null;
    }

    @Override
    public void onPosBtnClicked() {
        Log.d(TAG, "Try again clicked");
        // Retries with the current search text and filters; the list was cleared in onError, so
        // this starts at page 1.
        progressIndicator.setVisibility(View.VISIBLE);
        fetchData();
    }

    @Override
    public void onNegBtnClicked(boolean hideFutureDlgs) {
        // Nothing to do here
        Log.d(TAG, "Cancel clicked - nothing to do");
    }

    @Override
    public void onObjectChosen(Object o) {
        if (o instanceof City) {
            Log.d(TAG, "City is chosen, set city and find matched region");
            chosenCity = (City) o;
            chosenRegion = null;
            // Finds the region whose id matches the city's region id so the region menu title
            // reflects it; chosenRegion stays null if none matches.
            for (Region regionIter : allRegions) {
                if (regionIter.getId() == chosenCity.getRegionId()) {
                    Log.d(TAG, "Matched region found");
                    chosenRegion = regionIter;
                    break;
                }
            }

            havrutaMsgs.clear();
            showData();
            progressIndicator.setVisibility(View.VISIBLE);

            fetchData();

        } else if (o instanceof Region) {
            Log.d(TAG, "Region is chosen");
            // Choosing a region drops any city, so fetchData sends only the region id.
            chosenRegion = (Region) o;
            chosenCity = null;

            havrutaMsgs.clear();
            showData();
            progressIndicator.setVisibility(View.VISIBLE);

            fetchData();
        }
    }

    @Override
    public void onCancel(Class objectTypeCanceled) {
        // Cancelling the city picker clears both filters and reloads everything.
        if (objectTypeCanceled.equals(City.class)) {
            Log.d(TAG, "User canceled cities dialog picker");
            chosenCity = null;
            chosenRegion = null;

            havrutaMsgs.clear();
            showData();
            progressIndicator.setVisibility(View.VISIBLE);

            fetchData();

        } else if (objectTypeCanceled.equals(Region.class)) {
            Log.d(TAG, "User canceled regions dialog picker");
            // Only the region is cleared here; a previously chosen city stays set, and fetchData
            // keeps sending it along with its region id.
            chosenRegion = null;

            havrutaMsgs.clear();
            showData();
            progressIndicator.setVisibility(View.VISIBLE);

            fetchData();
        }
    }
}
