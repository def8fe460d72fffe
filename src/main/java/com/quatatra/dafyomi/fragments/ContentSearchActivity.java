/*
 * Builds a content search from free text, a tractate with a page range, a publisher and a
 * category, then shows the results in a paged list. Each filter is picked in a
 * TextItemsListDialog, and onItemChosen uses the dialog tag to route the chosen index into the
 * matching selected* field and label. searchByText copies those fields into
 * ContentSearchTask.SearchParams, cancels any earlier task and clears the list. Pages come back
 * through onSearchResults or onSearchError, and EndListScrolledListener calls loadNewData to fetch
 * the next page of the same task. Publishers are fetched only on the first tap of their field, and
 * the loading indicator's visibility serves as the request-in-flight flag.
 */
package com.quatatra.dafyomi.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.ContentSearchListAdapter;
import com.quatatra.dafyomi.data.ContentListItem;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.dataTasks.ArticlePublishersFetchTask;
import com.quatatra.dafyomi.dataTasks.ContentSearchTask;
import com.quatatra.dafyomi.utils.EndListScrolledListener;
import com.quatatra.dafyomi.utils.GmaraUtils;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;
import java.util.Locale;

public class ContentSearchActivity extends BaseActivity
        implements TextItemsListDialog.Listener, ArticlePublishersFetchTask.Callback, ContentSearchTask.Callback,
        EndListScrolledListener.ListObserved {

    private static final String TAG = ContentSearchActivity.class.getSimpleName();
    public static final String FROM_PAGE_DIALOG_TAG = "ContentSearchActivity.from_page_dtag";
    public static final String TO_PAGE_DIALOG_TAG = "ContentSearchActivity.to_page_dtag";
    public static final String MASECHTOT_DIALOG_TAG = "ContentSearchActivity.masechtot_dtag";
    public static final String PUBLISHERS_DIALOG_TAG = "ContentSearchActivity.publishers_dtag";
    public static final String CATEGORIES_DIALOG_TAG = "ContentSearchActivity.categories_dtag";
    public static final String EXTRA_CATEGORY_NAMES_ARRAY = "ContentSearchActivity.extra_category_names_array";
    /**
     * Tractate sentinel; it equals the dialog's leading "all" entry (index 0) minus one, as
     * computed in onItemChosen.
     */
    public static final int MASEHTOT_ALL_SELECTED = -1;
    /**
     * If this publisher value is set and the text field is empty, searchByText returns without
     * searching.
     */
    public static final int PUBLISHER_ALL_SELECTED = -1;
    /**
     * Sent as categoryId when the leading "all" entry is chosen; a specific category is sent as
     * its dialog index instead.
     */
    private static final int CATEGORY_ALL_SELECTED = 9;

    private TextView masehetValTV;
    private TextView fromPageValTV;
    private TextView toPageValTV;
    private TextView publisherValTV;
    private TextView categoryValTV;
    private int selectedMasehetId;
    /**
     * Page fields hold amud indexes into the page dialog's list: 0 is daf 2 side a, odd values are
     * side b, and -1 means no range.
     */
    private int selectedFromPageNum;
    private int selectedToPageNum;
    private int selectedPublisher;
    private int selectedCategory;
    private boolean isOnlyTitleSearch;
    private EditText freeTextET;
    /**
     * Stays null until the first fetch succeeds; while it is null, a tap on the publisher field
     * starts a fetch instead of opening a dialog.
     */
    private ArrayList<ArticlePublishersFetchTask.PublisherItem> publishers;
    private ArrayList<String> categories;
    /**
     * Kept after a search so onStop can cancel it and loadNewData can request further pages of the
     * same query.
     */
    private ContentSearchTask contentSearchTask;
    private RecyclerView resultsList;
    private ProgressBar loadingIndicator;
    private ArticlePublishersFetchTask articlePublishersFetchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        freeTextET = findViewById(R.id.article_search_text_value);

        categoryValTV = findViewById(R.id.article_search_category_value);
        // The launching intent must supply this array, and its order fixes the category ids: the
        // name at position i is sent as id i+1.
        String[] categoriesNames = getIntent().getStringArrayExtra(EXTRA_CATEGORY_NAMES_ARRAY);
        categories = new ArrayList<>(categoriesNames.length);
        for (String categoriesName : categoriesNames) {
            categories.add(categoriesName);
        }

        categoryValTV.setOnClickListener(view -> {
            if (categories != null) {
                showCategoriesDialog();
            }
        });

        publisherValTV = findViewById(R.id.article_search_publisher_value);
        publisherValTV.setOnClickListener(view -> {
            if (publishers != null) {
                showPublisherDialog();
            } else {
                // onPublishersDataReady hides the indicator and opens the dialog, so the first tap
                // finishes there.
                loadingIndicator.setVisibility(View.VISIBLE);
                articlePublishersFetchTask.execute(getVolleyReqQueue(), this);
            }
        });

        masehetValTV = findViewById(R.id.article_search_masehet_value);
        masehetValTV.setOnClickListener(view -> showMasechtotDialog());
        masehetValTV.requestFocus();

        fromPageValTV = findViewById(R.id.article_search_from_page_value);
        fromPageValTV.setOnClickListener(view -> {
            // Page dialogs open only after a specific tractate is chosen; while the value is
            // MASEHTOT_ALL_SELECTED (-1), taps do nothing.
            if (selectedMasehetId >= 0) {
                showMasechetPagesDialog(selectedMasehetId, FROM_PAGE_DIALOG_TAG);
            }
        });
        toPageValTV = findViewById(R.id.article_search_to_page_value);
        toPageValTV.setOnClickListener(view -> {
            if (selectedMasehetId >= 0) {
                showMasechetPagesDialog(selectedMasehetId, TO_PAGE_DIALOG_TAG);
            }
        });

        // Must run after the three labels above are found, because it writes their text.
        resetMasehetRangeSelection();
        selectedPublisher = PUBLISHER_ALL_SELECTED;
        selectedCategory = CATEGORY_ALL_SELECTED;

        resultsList = findViewById(R.id.article_search_result_list);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_bright));
        resultsList.addItemDecoration(divider);
        // One adapter serves the whole activity; a new search clears it and each page of results
        // appends to it.
        resultsList.setAdapter(new ContentSearchListAdapter());
        // The listener asks this activity, through ListObserved, whether a load is running and for
        // the layout manager, then calls loadNewData.
        resultsList.addOnScrollListener(new EndListScrolledListener(this));

        loadingIndicator = findViewById(R.id.article_search_loading_indicator);

        TextView searchTextActionBtn = findViewById(R.id.article_search_action_btn);
        searchTextActionBtn.setOnClickListener(view -> {
            // Fires the text field's Done editor action before the search starts.
            freeTextET.onEditorAction(EditorInfo.IME_ACTION_DONE);
            searchByText();
        });

        CheckBox onlyInTitlesCb = findViewById(R.id.article_search_parameter_only_in_title_checkbox);
        // The flag is only read when the next search builds its parameters.
        onlyInTitlesCb.setOnCheckedChangeListener((buttonView, isChecked) -> isOnlyTitleSearch = isChecked);

        // Created last, but it is only used by publisher taps that come after onCreate; onPause
        // cancels it.
        articlePublishersFetchTask = new ArticlePublishersFetchTask();
    }

    private void showCategoriesDialog() {
        // The extra slot is for the leading "all" entry, which shifts every category so that
        // dialog index i maps to categories.get(i - 1).
        ArrayList<String> categoriesData = new ArrayList<>(categories.size() + 1);
        categoriesData.add(getString(R.string.all_categories));
        categoriesData.addAll(categories);
        TextItemsListDialog.newInstance(getString(R.string.choose_category), categoriesData, this)
                .show(getSupportFragmentManager(), CATEGORIES_DIALOG_TAG);
    }

    private void showPublisherDialog() {
        // This list has no "all" entry, so the dialog index maps straight to
        // publishers.get(index).
        ArrayList<String> publishersData = new ArrayList<>(publishers.size());
        for (ArticlePublishersFetchTask.PublisherItem publisher : publishers) {
            publishersData.add(publisher.name);
        }
        TextItemsListDialog.newWideInstance(0,
                getString(R.string.choose_publisher), publishersData, this)
                .show(getSupportFragmentManager(), PUBLISHERS_DIALOG_TAG);

    }

    private void showMasechtotDialog() {
        try {
            ArrayList<MashechtotRow> masechtot = DYApp.getAll();
            ArrayList<String> masechtotArray = new ArrayList<>();
            masechtotArray.add(getString(R.string.all_msehtot));
            // Comparing against new Locale(...).getLanguage() matches whichever code form the
            // platform uses for Hebrew and Yiddish.
            boolean isHebLanguage = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
            for (MashechtotRow mashechet : masechtot) {
                String name = isHebLanguage ? mashechet.name : mashechet.EnglishName;
                //special case
                if (name.equals(isHebLanguage ? "מעילה" : "Meilah")) {
                    name = isHebLanguage ? "מעילה ושאר קודשים" : "Rest of Kodashim\n(Meilah etc.)";
                }

                masechtotArray.add(name);
            }
            TextItemsListDialog.newWideInstance(0,
                    getString(R.string.pick_masecht), masechtotArray, this)
                    .show(getSupportFragmentManager(), MASECHTOT_DIALOG_TAG);
        } catch (Exception e) {
            // Any failure while building the list is only logged, and no dialog appears.
            Log.e(TAG, "Error while trying to construct masechtot dialog");
        }
    }

    /**
     * Lists every amud of the tractate: dafs run from 2 to pages+1, each daf but the last adds
     * sides a and b, and the last adds side b only when lastPageSide is "ב". With pages "3" and an
     * "א" ending, the loop adds 2a, 2b, 3a and 3b, then 4a follows, giving indexes 0 to 4.
     */
    private void showMasechetPagesDialog(int selectedMasehet, String dtag) {
        try {
            ArrayList<String> pagesStr = new ArrayList<>();

            MashechtotRow masechet = DYApp.get(selectedMasehet);
            int pages = Integer.parseInt(masechet.numberOfPages);
            boolean isBetAtEnd = masechet.lastPageSide.equals("ב");
            for (int i = 0; i < pages - 1; i++) {
                String letter = GmaraUtils.getLetterFromNumber(i + 2);
                pagesStr.add(String.format("%s ע\"א", letter));
                pagesStr.add(String.format("%s ע\"ב", letter));
            }
            // Math.max keeps at least daf 2 in the list when the page count is 0 or negative.
            String letter = GmaraUtils.getLetterFromNumber(Math.max(pages, 1) + 1);
            pagesStr.add(String.format("%s ע\"א", letter));
            if (isBetAtEnd) {
                pagesStr.add(String.format("%s ע\"ב", letter));
            }
            TextItemsListDialog.newInstance(getString(R.string.pickPage), pagesStr, this).show(getSupportFragmentManager(), dtag);
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get masehet data by id: " + selectedMasehet);
        }
    }

    /**
     * Returns to the whole-Shas state. It is used on create, when the "all" entry is picked, and
     * when a tractate's page data fails to parse.
     */
    private void resetMasehetRangeSelection() {
        masehetValTV.setText(R.string.all_msehtot);
        fromPageValTV.setText(R.string.all);
        toPageValTV.setText(R.string.all);
        selectedMasehetId = MASEHTOT_ALL_SELECTED;
        selectedFromPageNum = -1;
        selectedToPageNum = -1;
    }

    private void searchByText() {
        String searchedText = freeTextET.getText().toString();
        // A search needs either some text or a chosen publisher; with neither, nothing happens and
        // the indicator stays hidden.
        if (TextUtils.isEmpty(searchedText) && selectedPublisher == PUBLISHER_ALL_SELECTED) {
            return;
        }

        loadingIndicator.setVisibility(View.VISIBLE);

        // Cancelling and clearing keeps pages of the old query from mixing into the new results.
        if (contentSearchTask != null) {
            contentSearchTask.cancel(getVolleyReqQueue());
            ((ContentSearchListAdapter) resultsList.getAdapter()).clear();
        }


        ContentSearchTask.SearchParams params = new ContentSearchTask.SearchParams();
        if (TextUtils.isEmpty(searchedText)) {
            params.text = "";
        } else {
            params.text = searchedText;
        }
        params.shouldSearchInTitleOnly = isOnlyTitleSearch;
        params.publisherId = selectedPublisher;
        params.categoryId = selectedCategory;
        // The local tractate id is offset by the task's shift before it is sent, and that includes
        // the -1 "all" value.
        params.masehetId = selectedMasehetId + ContentSearchTask.MASEHET_ID_SHIFT;
        // These are amud indexes as kept by onItemChosen, or -1 when there is no range.
        params.fromPage = selectedFromPageNum;
        params.tillPage = selectedToPageNum;

        contentSearchTask = new ContentSearchTask(params);
        contentSearchTask.setCallback(this);

        contentSearchTask.execute(getVolleyReqQueue());
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.article_search;
    }

    @Override
    protected int getPageTitle() {
        return R.string.search_article_title;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-registers this activity as the callback of the last task when the screen becomes
        // visible again, so later pages reach it.
        if (contentSearchTask != null) {
            contentSearchTask.setCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the indicator also clears the in-flight flag read by isRefreshOnGoing. The search
        // task itself is cancelled only in onStop.
        articlePublishersFetchTask.cancel(getVolleyReqQueue());
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (contentSearchTask != null) {
            contentSearchTask.cancel(getVolleyReqQueue());
        }
    }

    @Override
    public void onItemChosen(String dtag, int data) {
        Log.d(TAG, String.format("Got selection for dialog %s of index %d", dtag, data));
        if (FROM_PAGE_DIALOG_TAG.equals(dtag)) {
            Log.d(TAG, "Update from page by selection");
            selectedFromPageNum = data;
            // Turns an amud index back into a daf and side: index 3 gives daf 3/2+2 = 3, and
            // because 3 is odd it is side b.
            int page = (data / 2) + 2;
            boolean isAmud = data % 2 == 0;
            fromPageValTV.setText(String.format("%s %s", GmaraUtils.getLetterFromNumber(page), isAmud ? "ע\"א" : "ע\"ב"));
        } else if (TO_PAGE_DIALOG_TAG.equals(dtag)) {
            Log.d(TAG, "Update to page by selection");
            selectedToPageNum = data;
            int page = (data / 2) + 2;
            boolean isAmud = data % 2 == 0;
            toPageValTV.setText(String.format("%s %s", GmaraUtils.getLetterFromNumber(page), isAmud ? "ע\"א" : "ע\"ב"));
        } else if (MASECHTOT_DIALOG_TAG.equals(dtag)) {
            Log.d(TAG, "Update masechet data by selection");
            // Index 0, the "all" row, becomes -1 (MASEHTOT_ALL_SELECTED); every other row n
            // becomes tractate id n-1.
            selectedMasehetId = data - 1;
            if (selectedMasehetId == MASEHTOT_ALL_SELECTED) {
                resetMasehetRangeSelection();
            } else {
                try {
                    MashechtotRow masechet = DYApp.get(selectedMasehetId);
                    // The label always shows the name field, whatever language the dialog list
                    // used.
                    masehetValTV.setText(masechet.name);
                    int pages = Integer.parseInt(masechet.numberOfPages);
                    boolean isBetAtEnd = masechet.lastPageSide.equals("ב");
                    // Choosing a tractate selects its whole range. With pages 3 and an "א" ending,
                    // amudCount is 6, so the end index is 4 (daf 4 side a); with a "ב" ending it
                    // is 5 (daf 4 side b). Both match the last index of showMasechetPagesDialog's
                    // list.
                    fromPageValTV.setText("ב ע\"א");
                    toPageValTV.setText(String.format("%s %s", GmaraUtils.getLetterFromNumber(pages + 1), isBetAtEnd ? "ע\"ב" : "ע\"א"));
                    selectedFromPageNum = 0;
                    int amudCount = pages * 2;
                    selectedToPageNum = isBetAtEnd ? amudCount - 1 : amudCount - 2;
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse pages data for masehet id:" + selectedMasehetId);
                    // A parse failure drops back to the whole-Shas state instead of keeping a
                    // partial range.
                    resetMasehetRangeSelection();
                }
            }
            Log.d(TAG, String.format("Selection set to Masehet: %s from: %d to: %d",
                    selectedMasehetId, selectedFromPageNum, selectedToPageNum));
        } else if (PUBLISHERS_DIALOG_TAG.equals(dtag)) {
            Log.d(TAG, "update publisher data by selection");
            ArticlePublishersFetchTask.PublisherItem publisher = publishers.get(data);
            publisherValTV.setText(publisher.name);
            selectedPublisher = publisher.id;
        } else if (CATEGORIES_DIALOG_TAG.equals(dtag)) {
            Log.d(TAG, "update categories data by selection");
            // Index 0 is the "all" row; any other index is both the id sent to the search and one
            // past the name's position in categories.
            if (data > 0) {
                categoryValTV.setText(categories.get(data - 1));
                selectedCategory = data;
            } else {
                categoryValTV.setText(R.string.all_categories);
                selectedCategory = CATEGORY_ALL_SELECTED;
            }
        }
    }

    @Override
    public void onCancel(String dtag) {
        Log.d(TAG, "Selection canceled for dialog: " + dtag);
    }

    @Override
    public void onPublishersDataReady(ArrayList<ArticlePublishersFetchTask.PublisherItem> items) {
        loadingIndicator.setVisibility(View.GONE);
        // Copies the received items and opens the dialog at once, which completes the tap that
        // started the fetch.
        publishers = new ArrayList<>(items);
        showPublisherDialog();
    }

    @Override
    public void onPublisherDataError(String error) {
        loadingIndicator.setVisibility(View.GONE);
        // publishers stays null, so the next tap on the field fetches again.
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSearchResults(ContentListItem[] response) {
        Log.d(TAG, String.format("Got %d new items", response.length));
        loadingIndicator.setVisibility(View.GONE);
        ContentSearchListAdapter adapter = (ContentSearchListAdapter) resultsList.getAdapter();
        // An empty page shows "no results" when the list is still empty and "no more results" when
        // earlier pages were already shown.
        if (response.length > 0) {
            adapter.addItems(response);
        } else if (adapter.getItemCount() == 0) {
            Toast.makeText(this, R.string.no_results_found, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.no_more_results, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSearchError(String errorMsg) {
        // The error text is only logged; the user sees the same toasts as for an empty page.
        Log.e(TAG, "Got error while fetching data: " + errorMsg);
        loadingIndicator.setVisibility(View.GONE);
        ContentSearchListAdapter adapter = (ContentSearchListAdapter) resultsList.getAdapter();
        if (adapter.getItemCount() == 0) {
            Toast.makeText(this, R.string.no_results_found, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.no_more_results, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isRefreshOnGoing() {
        // The visible loading indicator is the only in-flight flag; the code that shows and hides
        // it keeps this answer current.
        return loadingIndicator.getVisibility() == View.VISIBLE;
    }

    @Override
    public LinearLayoutManager getListLayoutManager() {
        // Returns null if called before onCreate has set up the list.
        return resultsList != null ? (LinearLayoutManager) resultsList.getLayoutManager() : null;
    }

    @Override
    public void loadNewData() {
        // Does nothing before the first search; after that, it pages through the last query's
        // results.
        if (contentSearchTask != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            contentSearchTask.nextPage(getVolleyReqQueue());
        }
    }
}
