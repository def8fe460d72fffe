package com.quatatra.dafyomi.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.CursorLikeXLToListAdapter;

/**
 * Base activity to show a dictionary in a list view using {@link CursorLikeXLToListAdapter}.
 *
 */
public class BaseDictActivity extends BaseActivity {

    private static final String TAG = BaseDictActivity.class.getSimpleName();
    public static final String EXTRA_FILE_NAME = "dictefn";
    public static final String EXTRA_TRANS_COL_COUNT = "extratranscolcount";
    public static final String EXTRA_USE_HTML = "extrausehtml";
    public static final String EXTRA_CREDIT_STR = "extracreditstr";

    private ListView dictListView;
    private CursorLikeXLToListAdapter listAdapter;
    private MenuItem searchItem;
    private SearchView searchView;
    private static final int INITIAL_GAP_FACTOR_FOR_TEXT_SIZE_CHANGED = 100;
    private static final int GAP_INC_DEC_FACTOR_ON_TEXT_SIZE_CHANGED = 200;
    /**
     * Pixels the top row must be scrolled above the list top before a size change jumps to the
     * next row. It starts at 100, grows by 200 per increase and shrinks by 200 per decrease, never
     * below 100; after two increases it is 500.
     */
    private int significantGapToMoveToNextItemOnSizeChanged; //in pixels

    @Override
    protected int getLayoutToInflate() {
        return R.layout.base_dictionary_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictListView = findViewById(R.id.base_dictionary_list);
        Intent intent = getIntent();
        String dictFileName = intent.getStringExtra(EXTRA_FILE_NAME);
        // Without the extra this defaults to one translation column and to HTML rendering.
        int transColCount = intent.getIntExtra(EXTRA_TRANS_COL_COUNT, 1);
        boolean useHTML = intent.getBooleanExtra(EXTRA_USE_HTML, true);
        String creditToShow = intent.getStringExtra(EXTRA_CREDIT_STR);
        TextView creditTV = findViewById(R.id.base_dictionary_credit_tv);
        View creditSepLine = findViewById(R.id.base_dictionary_btm_lime_sep);
        // Any failure here, such as a missing or null asset name, is only printed. listAdapter
        // then stays null, and the text-size buttons and search would throw when used.
        try {
            //show the credits if there are any specified, otherwise hide this area.
            if (!TextUtils.isEmpty(creditToShow)) {
                creditSepLine.setVisibility(View.VISIBLE);
                creditTV.setVisibility(View.VISIBLE);
                creditTV.setText(creditToShow);
            } else { //no credits to show so make sure this view is gone
                creditSepLine.setVisibility(View.GONE);
                creditTV.setVisibility(View.GONE);
            }
            // The asset stream is handed to the adapter and is not closed in this method.
            listAdapter = new CursorLikeXLToListAdapter(this, getAssets().open(dictFileName), transColCount, useHTML);
            dictListView.setAdapter(listAdapter);
            registerForContextMenu(dictListView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //handle increase and decrease text size clicks
        findViewById(R.id.base_dictionary_inc_text_btn)
                .setOnClickListener(view -> onIncreaseTextSizeClicked());
        findViewById(R.id.base_dictionary_dec_text_btn)
                .setOnClickListener(view -> onDecreaseTextSizeClicked());
        // The gap is reset on every create, so text-size history does not survive recreation.
        significantGapToMoveToNextItemOnSizeChanged = INITIAL_GAP_FACTOR_FOR_TEXT_SIZE_CHANGED;
    }

    /**
     * Attempt to increase the list item text size and if succeeded
     * make the necessary scroll needed, if possible, to try and keep
     * the same content displayed on changed
     */
    private void onIncreaseTextSizeClicked() {
        Log.d(TAG, "increase text size clicked");
        if (listAdapter.tryIncreaseTextSize()) {
            View topListChildView = dictListView.getChildAt(0);
            if (topListChildView != null) {
                int topItemPos = dictListView.getFirstVisiblePosition();
                // getTop() is zero or negative for the first visible row. Negating it gives how
                // many pixels of that row are hidden above the list.
                int topItemRelativeGapFromHeader = topListChildView.getTop();
                int topItemToMoveTo = topItemPos;
                // Only step forward when another row is visible, so the selection stays within the
                // visible range.
                if (dictListView.getLastVisiblePosition() > topItemPos &&
                        -topItemRelativeGapFromHeader >= significantGapToMoveToNextItemOnSizeChanged) {
                    //the top item is far enough from header so move to next item to keep something meaningful on screen
                    topItemToMoveTo++;
                }
                // Setting the adapter again makes the list rebuild its rows at the new text size.
                // setSelection must follow it, because resetting the adapter loses the scroll
                // position.
                dictListView.setAdapter(listAdapter);
                dictListView.setSelection(topItemToMoveTo);
                //increase the next increase/decrease gap for more upcoming size changes
                significantGapToMoveToNextItemOnSizeChanged += GAP_INC_DEC_FACTOR_ON_TEXT_SIZE_CHANGED;
            }
        }
    }

    /**
     * Attempt to decrease the list item text size and if succeeded
     * make the necessary scroll needed, if possible, to try and keep
     * the same content displayed on changed
     */
    private void onDecreaseTextSizeClicked() {
        Log.d(TAG, "decrease text size clicked");
        if (listAdapter.tryDecreaseTextSize()) {
            View topListChildView = dictListView.getChildAt(0);
            if (topListChildView != null) {
                int topItemPos = dictListView.getFirstVisiblePosition();
                int topItemRelativeGapFromHeader = topListChildView.getTop();
                int topItemToMoveTo = topItemPos;
                // Same test as in the increase handler: step one row forward only if the top row
                // is mostly hidden and a further row is visible.
                if (dictListView.getLastVisiblePosition() > topItemPos &&
                        -topItemRelativeGapFromHeader >= significantGapToMoveToNextItemOnSizeChanged) {
                    //the top item is far enough from header so move to next item to keep something meaningful on screen
                    topItemToMoveTo++;
                }
                dictListView.setAdapter(listAdapter);
                dictListView.setSelection(topItemToMoveTo);
                //decrease the next increase/decrease gap for the next text size changes
                significantGapToMoveToNextItemOnSizeChanged -= GAP_INC_DEC_FACTOR_ON_TEXT_SIZE_CHANGED;
                //do not let it go too low...
                if (significantGapToMoveToNextItemOnSizeChanged < INITIAL_GAP_FACTOR_FOR_TEXT_SIZE_CHANGED) {
                    significantGapToMoveToNextItemOnSizeChanged = INITIAL_GAP_FACTOR_FOR_TEXT_SIZE_CHANGED;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_general_dict, menu);
        searchItem = menu.findItem(R.id.menu_search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(true);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the query on close makes the adapter drop any filter from the last
                // search.
                searchView.setQuery("", false);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                listAdapter.updateByQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listAdapter.updateByQuery(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        String menuItem1 = getString(R.string.menu_copy_cell_content);
        String menuItem2 = getString(R.string.menu_share_cell_content);
        // Both entries share the view id, so selection is told apart by title in
        // onContextItemSelected, not by id.
        menu.add(0, v.getId(), 0, menuItem1);
        menu.add(0, v.getId(), 1, menuItem2);
        menu.setHeaderTitle(getString(R.string.choose) + ":");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles are compared with the same string resources used to build the menu, so both
        // places must use the same resources.
        String menuItem1 = getString(R.string.menu_copy_cell_content);
        String menuItem2 = getString(R.string.menu_share_cell_content);
        if (menuItem1.equals(String.valueOf(item.getTitle()))) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int listItemPosition = info.position;
            // The position comes from the current adapter, which may be filtered by a search, so
            // text is read from that same adapter.
            CursorLikeXLToListAdapter adapter = (CursorLikeXLToListAdapter) dictListView.getAdapter();
            String listItemText = adapter.getTextForPosition(listItemPosition);
            //found the content so put it on the clipboard
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", listItemText);
            clipboard.setPrimaryClip(clip);
            return true;
        } else if (menuItem2.equals(String.valueOf(item.getTitle()))) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int listItemPosition = info.position;
            CursorLikeXLToListAdapter adapter = (CursorLikeXLToListAdapter) dictListView.getAdapter();
            String listItemText = adapter.getTextForPosition(listItemPosition);
            //create text sharing intent with found content
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,
                    listItemText);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent,
                    getString(R.string.share_via_plural)));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled here; all other items go to the superclass.
        if (R.id.menu_search == item.getItemId()) {
            searchItem.setVisible(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
