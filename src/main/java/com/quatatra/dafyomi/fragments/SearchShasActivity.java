/*
 * Full-text search screen: the user picks a tractate, a page range and a source through
 * TextItemsListDialog, types text and runs a SearchMasehetTask on the request queue from
 * getVolleyReqQueue. Dialog choices come back through onItemChosen, which stores them as
 * zero-based list indices; searchByText turns those into the numbers the task sends. Results
 * arrive through onDataReady or onError, and reaching the list bottom asks the same task for more.
 * Tapping a result stores the search settings in DYApp for that page and opens ShasFragment at the
 * computed page and side.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.SearchShasResultsAdapter;
import com.quatatra.dafyomi.data.Masecht;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.dataTasks.SearchMasehetTask;
import com.quatatra.dafyomi.dialogs.PositiveNegativeDialog;
import com.quatatra.dafyomi.utils.GmaraUtils;
import com.quatatra.dafyomi.utils.OnBottomReachedScrollListener;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;

public class SearchShasActivity extends BaseActivity
		implements TextItemsListDialog.Listener, SearchMasehetTask.Callback, SearchShasResultsAdapter.Listener, OnBottomReachedScrollListener.ListObserved {
	private static final String TAG = SearchShasActivity.class.getSimpleName();
	
	public static final String MASECHTOT_DIALOG_TAG = "masechtot_dtag";
	public static final String FROM_PAGE_DIALOG_TAG = "from_page_dtag";
	public static final String TO_PAGE_DIALOG_TAG = "to_page_dtag";
	public static final String SOURCE_DIALOG_TAG = "source_dtag";
	
	/**
	 * Added to the zero-based page indices before they go to SearchMasehetTask; with NON_SELECTED
	 * (-1) the sent value is 2.
	 */
	private static final int WEB_PAGE_INDEX_SHIFT = 3;
	
	/**
	 * Marks that no tractate or page is chosen, which the screen shows as "all".
	 */
	private static final int NON_SELECTED = -1;

	/**
	 * Maps a DYApp row index (selectedMasehetId, 0 to 36) to the tractate number the task sends.
	 * Each row maps to itself plus one except rows 5 to 8, which map to 7, 8, 9 and 6. When no
	 * tractate is chosen, 0 is sent instead.
	 */
	private static final int[] MASEHET_ID_CONVERT_MAP = {
		1, 2, 3, 4, 5, //1->5
		7, 8, 9, 6, 10, 11, 12,	//6->12 
		13, 14, 15, 16, 17, 18, //13->18
		19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, //19->30
		31, //31
		32, //32 
		33, 34, 35, 36, 37}; //33->37

	private TextView masehetTV;

	private TextView fromPageTV;
	
	private TextView toPageTV;
	
	private TextView searchSourceTV;
	
	private EditText textToSearchET;
	
	private ProgressBar loadingIndicator;
	
	private RecyclerView resultsList;
	
	private TextView noResultsTV;
	
	/////////////////////// Internal Selection Save
	private int selectedMasehetId;
	
	/**
	 * Index into the list built by showMasechetPagesDialog: entry index/2+2 is the page number and
	 * an even index is the first side, so 0 is page 2, first side.
	 */
	private int selectedFromPageNum;
	
	/**
	 * Same encoding as selectedFromPageNum, for the end of the range.
	 */
	private int selectedToPageNum;

	/**
	 * Held so a running search can be cancelled before a new one or in onStop, and asked for more
	 * results when the list bottom is reached.
	 */
	private SearchMasehetTask searchMasehetTask;
	
	/**
	 * One retry dialog reused by every onError call; onStop dismisses it if shown.
	 */
	private PositiveNegativeDialog tryAgainDialog;
	
	/**
	 * Source flags come from the source dialog, and the phrase is set when a result is tapped.
	 */
	private SearchObject searchObject;
	
	private CheckBox exactSearchCB;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init try again dialog
		tryAgainDialog = new PositiveNegativeDialog();
		
		//Init search object
		searchObject = new SearchObject();
		
		//Init data containers views
		masehetTV = (TextView) findViewById(R.id.search_shas_masehet_value);
		fromPageTV = (TextView) findViewById(R.id.search_shas_from_page_value);
		toPageTV = (TextView) findViewById(R.id.search_shas_to_page_value);
		searchSourceTV = (TextView) findViewById(R.id.search_shas_where_from_value);
		textToSearchET = (EditText) findViewById(R.id.search_shas_text_value);
		resultsList = (RecyclerView) findViewById(R.id.search_shas_result_list);
		loadingIndicator = (ProgressBar) findViewById(R.id.search_shas_loading_indicator);
		
		//Reset range selection (also glb)
		resetMasehetRangeSelection();

		//Init focus
		masehetTV.requestFocus();
		
		//Init masehet tractate + page selectors listeners
		masehetTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMasechtotDialog();
			}
		});
		
		fromPageTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Page dialogs open only after a tractate is chosen, because their entries are
				// built from that tractate's row.
				if (selectedMasehetId >= 0) showMasechetPagesDialog(selectedMasehetId, FROM_PAGE_DIALOG_TAG);
			}
		});
		
		toPageTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedMasehetId >= 0) showMasechetPagesDialog(selectedMasehetId, TO_PAGE_DIALOG_TAG);
			}
		});
		
		//Init search source (drop down)
		searchSourceTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWhereToSearchDialog();
			}
		});
		
		//Init search btn
		TextView searchBtn = (TextView) findViewById(R.id.search_shas_search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty text does nothing; otherwise the editor's done action fires and the
				// loading indicator shows before the search starts.
				if (!TextUtils.isEmpty(textToSearchET.getText())) {
					textToSearchET.onEditorAction(EditorInfo.IME_ACTION_DONE);
					loadingIndicator.setVisibility(View.VISIBLE);
					searchByText();
				}
			}
		});
		
		//Init recycler view
		resultsList.setLayoutManager(new LinearLayoutManager(this));
		
		DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		divider.setDrawable(ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_bright));
		
		resultsList.addItemDecoration(divider);
		resultsList.setAdapter(new SearchShasResultsAdapter(this));
		// This activity is the listener's ListObserved, so it receives onBottomOfListReached and
		// supplies getLayoutManager.
		resultsList.addOnScrollListener(new OnBottomReachedScrollListener(this));
		
		exactSearchCB = (CheckBox) findViewById(R.id.search_shas_exact_checkbox);

		noResultsTV = (TextView) findViewById(R.id.search_shas_no_results_text);
		
		//Add stack listener, so the title is restored when no fragment is shown
		FragmentManager fm = getSupportFragmentManager();

		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				// Once no fragment is left on the back stack, the action-bar title is set back to
				// the search title.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			    		Log.d(TAG,"No fragment shown, update title");
			    		getSupportActionBar().setTitle(R.string.search_shas);
			    	}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reattaches this activity as the callback of a task that is still held, so its results
		// reach the visible screen.
		if (searchMasehetTask != null) {
			searchMasehetTask.setCallback(this);
		}
	}
	
	/**
	 * Shows the "all" labels and sets the tractate and both page indices to NON_SELECTED, so a
	 * search then sends tractate 0 and pages 2 to 2.
	 */
	private void resetMasehetRangeSelection() {
		masehetTV.setText(R.string.all_msehtot);
		fromPageTV.setText(R.string.all);
		toPageTV.setText(R.string.all);
		
		selectedMasehetId = NON_SELECTED;
		selectedFromPageNum = NON_SELECTED;
		selectedToPageNum = NON_SELECTED;
	}
	
	private void showMasechtotDialog() {
		// The list starts with the "all" entry, so dialog index i means DYApp row i-1, which
		// onItemChosen undoes. Any exception is logged and no dialog appears.
		try {
			//Init items
			ArrayList<MashechtotRow> masechtot = DYApp.getAll();
			ArrayList<String> masechotNames = new ArrayList<String>();
			masechotNames.add(getString(R.string.all_msehtot));
			for (MashechtotRow row : masechtot) {
				masechotNames.add(row.name);				
			}
			
			//Show dialog
			TextItemsListDialog.newInstance(getString(R.string.pick_masecht), masechotNames, this).show(getSupportFragmentManager(), MASECHTOT_DIALOG_TAG);
		} catch (Exception e) {
			Log.e(TAG,"Error while trying to construct masechtot dialog");		
		}
	}
	
	/**
	 * Builds two entries (both sides) for each page number from 2 to totalPages, then the first
	 * side of totalPages+1, and its second side only when lastPageSide is "ב". Example:
	 * numberOfPages 3 with "ב" gives pages 2, 3 and 4 with both sides, six entries.
	 */
	private void showMasechetPagesDialog(int pos, String dialogTag) {
		try {
			//Init items
			ArrayList<String> pages = new ArrayList<String>();
			MashechtotRow row = DYApp.get(pos);
			// A non-numeric numberOfPages throws here; the catch logs it and no dialog is shown.
			int totalPages = Integer.parseInt(row.numberOfPages);
			boolean lastHlakNotPartial = row.lastPageSide.equals("ב");
			int temp;
			int i = 0;
			while (i < totalPages-1) {
				temp = i+2;
				String letterDaf = GmaraUtils.getLetterFromNumber(temp);
				pages.add(String.format("%s %s", letterDaf, "ע\"א"));
				pages.add(String.format("%s %s", letterDaf, "ע\"ב"));
				i++;
			}
			
			// After the loop i is totalPages-1 when totalPages is at least 1, so temp is the last
			// page number, totalPages+1.
			temp = i+2;
			String letterDaf = GmaraUtils.getLetterFromNumber(temp);
			pages.add(String.format("%s %s", letterDaf, "ע\"א"));
			
			if (lastHlakNotPartial) pages.add(String.format("%s %s", letterDaf, "ע\"ב"));
			
			//Show dialog
			TextItemsListDialog.newInstance(getString(R.string.pickPage), pages, this).show(getSupportFragmentManager(), dialogTag);
		} catch (Exception e) {
			Log.e(TAG,"Error while trying to get masehet data by id: "+pos);
			
		}
	}
	
	private void showWhereToSearchDialog() {
		try {
			TextItemsListDialog.newInstance(getString(R.string.search_in), SearchMasehetTask.getSources(this), this)
			.show(getSupportFragmentManager(), SOURCE_DIALOG_TAG);		
		} catch (Exception e) {
			Log.e(TAG,"Error while trying to construct source dialog");		
		}
	}
	
	/**
	 * Cancels any running task, clears the list and hides the no-results text, so a new search or
	 * a retry starts from an empty list.
	 */
	private void searchByText() {
		String search = textToSearchET.getText().toString();
		if (!TextUtils.isEmpty(search)) {		
			//Cancel if we have running task
			if (searchMasehetTask != null) searchMasehetTask.cancel(getVolleyReqQueue());
			
			//Clear list
			((SearchShasResultsAdapter)resultsList.getAdapter()).update(null);
			
			//Hide no results msg
			noResultsTV.setVisibility(View.INVISIBLE);
			
			//Init search task
			int masehet = (selectedMasehetId >= 0) ? MASEHET_ID_CONVERT_MAP[selectedMasehetId] : 0;
			// Example: from index 0 (page 2, first side) is sent as 3.
			int from = selectedFromPageNum + WEB_PAGE_INDEX_SHIFT;
			int to = selectedToPageNum + WEB_PAGE_INDEX_SHIFT;
			// The source is sent as the position of the shown source text in getSources; text not
			// in that list gives -1.
			int where = SearchMasehetTask.getSources(SearchShasActivity.this).indexOf(searchSourceTV.getText().toString());
			
			// Exact search pads the phrase with one space on each side;
			// onItemClickedWithUrlForPage pads the same way, so the stored phrase matches what was
			// searched.
			if (exactSearchCB.isChecked()) {
				Log.d(TAG,"User wants EXACT text so add spaces before and after");
				search = " "+search+" ";
			}
			
			// Only the newest task is kept; any earlier one was cancelled above.
			searchMasehetTask = new SearchMasehetTask(masehet, from, to, where, search);

			//Exec task
			searchMasehetTask.execute(getVolleyReqQueue(), this);			
		}
	}

	/**
	 * Routes all title changes to the support action bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		//Cancel if we have running task
		if (searchMasehetTask != null) searchMasehetTask.cancel(getVolleyReqQueue());
		
		loadingIndicator.setVisibility(View.GONE);
		
		// dismissAllowingStateLoss avoids the exception a plain dismiss can throw once state has
		// been saved, which can already be true in onStop.
		if (tryAgainDialog.isAdded()){
			tryAgainDialog.dismissAllowingStateLoss();
		}
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.utils.TextItemsListDialog.Listener#onItemChosen(java.lang.String, int)
	 */
	@Override
	public void onItemChosen(String dialogTag, int index) {
		Log.d(TAG,String.format("Got selection for dialog %s of index %d", dialogTag, index));
		if (FROM_PAGE_DIALOG_TAG.equals(dialogTag)) {
			Log.d(TAG,"Update from page by selection");
			
			selectedFromPageNum = index;

			// Example: index 3 gives page 3, second side; index 4 gives page 4, first side.
			int nameIx = (index/2)+2;		
			boolean isA = index % 2 == 0;
			
			fromPageTV.setText(String.format("%s %s", GmaraUtils.getLetterFromNumber(nameIx),					
					isA ? "ע\"א" : "ע\"ב"));
		}
		else if (TO_PAGE_DIALOG_TAG.equals(dialogTag)) {
			Log.d(TAG,"Update to page by selection");
			
			selectedToPageNum = index;

			int nameIx = (index/2)+2;		
			boolean isA = index % 2 == 0;
			
			toPageTV.setText(String.format("%s %s", GmaraUtils.getLetterFromNumber(nameIx),					
					isA ? "ע\"א" : "ע\"ב"));
		}
		else if (MASECHTOT_DIALOG_TAG.equals(dialogTag)) {
			Log.d(TAG,"Update masechet data by selection");
			
			// Dialog index 0 is the "all" entry and resets the range; other indices become DYApp
			// row numbers.
			selectedMasehetId = index-1;
			if (selectedMasehetId == -1) {
				resetMasehetRangeSelection();
			} else {
				try {
					//Init items
					MashechtotRow row = DYApp.get(selectedMasehetId);
					masehetTV.setText(row.name);
					int totalPages = Integer.parseInt(row.numberOfPages);
					// The last page number is totalPages+1, matching the last entry built by
					// showMasechetPagesDialog.
					String lastNunLetter = GmaraUtils.getLetterFromNumber(totalPages+1);
					boolean lastHlakNotPartial = row.lastPageSide.equals("ב");
					
					//Reset from and to
					fromPageTV.setText("ב ע\"א");
					toPageTV.setText(String.format("%s %s", lastNunLetter, lastHlakNotPartial ? "ע\"ב" : "ע\"א"));
					
					//Resolve number pick
					selectedFromPageNum = 0;
					
					//Resolve total +1 (first daf not a)
					totalPages = (totalPages*2)-1;
					
					// Example: numberOfPages 3 gives 5 with a second side (six entries, last index
					// 5) and 4 without (five entries, last index 4).
					selectedToPageNum = lastHlakNotPartial ? totalPages : totalPages - 1;
				} catch (Exception e) {
					Log.e(TAG, "Cannot parse pages data for masehet id:"+selectedMasehetId);
					// A parse failure falls back to no tractate and no range.
					resetMasehetRangeSelection();
				}	
			}
			
			Log.d(TAG,String.format("Selection set to Masehet: %s from: %d to: %d", selectedMasehetId, selectedFromPageNum, selectedToPageNum));
		}
		else if (SOURCE_DIALOG_TAG.endsWith(dialogTag)) {
			Log.d(TAG,"Set source by selection as: "+index);
			// The chosen text decides which of the three source flags are on; the "all" entry
			// turns all three on, and text matching none leaves the flags as they were.
			String selectedSource = SearchMasehetTask.getSources(SearchShasActivity.this).get(index);
			
			//Set search flags
			if (getString(R.string.source_talmud).equals(selectedSource)) {
				searchObject.isTalmudSearch = true;
				searchObject.isRashiSearch = false;
				searchObject.isTosfotSearch = false;
			} else if (getString(R.string.source_rashi).equals(selectedSource)) {
				searchObject.isTalmudSearch = false;
				searchObject.isRashiSearch = true;
				searchObject.isTosfotSearch = false;
			} else if (getString(R.string.source_tosfot).equals(selectedSource)) {
				searchObject.isTalmudSearch = false;
				searchObject.isRashiSearch = false;
				searchObject.isTosfotSearch = true;
			} else if (getString(R.string.all).equals(selectedSource)) {
				searchObject.isTalmudSearch = true;
				searchObject.isRashiSearch = true;
				searchObject.isTosfotSearch = true;
			}
			
			searchSourceTV.setText(selectedSource);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.utils.TextItemsListDialog.Listener#onCancel(java.lang.String)
	 */
	@Override
	public void onCancel(String dialogTag) {
		Log.d(TAG,"Pages selection canceled for dialog: "+dialogTag);
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.dataTasks.SearchMasehetTask.Callback#onDataReady(java.util.ArrayList)
	 */
	@Override
	public void onDataReady(ArrayList<SearchMasehetTask.ResultItem> results) {
		Log.d(TAG,"Got results to show"+results);
		loadingIndicator.setVisibility(View.GONE);
		
		//Update RV
		SearchShasResultsAdapter adapter = (SearchShasResultsAdapter) resultsList.getAdapter();
		
		// Empty results with rows already listed means paging ran out; the no-results text shows
		// only when the list is empty too.
		boolean hasNoResultsData = results == null || results.size() == 0;
		if (hasNoResultsData) {
			if (adapter.getItemCount() > 0) {
				Log.d(TAG,"We might have no more data available, all is good");
			} else {
				Log.d(TAG,"Show no data message");
				noResultsTV.setVisibility(View.VISIBLE);
			}
		} else {
			adapter.update(results);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.dataTasks.SearchMasehetTask.Callback#onError(java.lang.String)
	 */
	@Override
	public void onError(String terminatedWith) {
		Log.w(TAG,"Got error: "+terminatedWith);
		loadingIndicator.setVisibility(View.GONE);
		
		((SearchShasResultsAdapter) resultsList.getAdapter()).update(null);
		
		//Show error dialog
		String msg = getString(R.string.error_occured);
		String retry = getString(R.string.try_again);
		String cancel = getString(R.string.cancel);
		// The title argument is left empty, so only the error message and the two buttons carry
		// text.
		tryAgainDialog.setText("",msg, retry, cancel);
		// Retry reruns searchByText with the current fields and selections, not the failed
		// request; cancel leaves the list empty.
		tryAgainDialog.setCallback(new PositiveNegativeDialog.Callback() {
			public void onPosBtnClicked() {
				Log.d(TAG,"User asked to retry");
				//Show loading indicator
				loadingIndicator.setVisibility(View.VISIBLE);
				searchByText();
			}
			
			public void onNegBtnClicked(boolean checked) {
				Log.d(TAG,"User asked to cancel");
				//Do nothing
			}
		});
		tryAgainDialog.show(getFragmentManager(), TAG);
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.adapters.SearchShasResultsAdapter.Listener#onItemClickedWithUrlForPage(int, java.lang.String)
	 */
	@Override
	public void onItemClickedWithUrlForPage(int pageId, String url) {
		Log.d(TAG,"Show text for page id: "+pageId);
		// The phrase is rebuilt from the current edit text and padded as in searchByText, then
		// stored in DYApp under pageId before the text screen starts.
		String text = textToSearchET.getText().toString();
		
		if (exactSearchCB.isChecked()) {
			text = " "+text+" ";
		}
		
		searchObject.searchPhrase = text;
		
		//Save to application
		DYApp app = (DYApp) getApplication();
		
		app.addSearchObjectForShasPage(searchObject, pageId);
		
		// The result url is looked up in the page mapping; a url with no Masecht opens nothing.
		Masecht selected = app.getMasechtotPageMapping().get(url);
		if (selected != null) {
			// Masecht ids start at 1 while DYApp.get takes a zero-based row.
			MashechtotRow masehetToShow = DYApp.get(selected.id-1);
			
			Intent toShowText = new Intent(SearchShasActivity.this, ShasFragment.class);

			toShowText.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_MASEHET", masehetToShow);
			
			// pageId-1-globalStartingIndexZeroBased is the zero-based side offset within the
			// tractate; /2 gives the page index and %2 the side. Example: start 10 and pageId 14
			// give offset 3, page 1, side 1.
			toShowText.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE", (pageId-1-selected.globalStartingIndexZeroBased)/2);
			toShowText.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE_PART", (pageId-1-selected.globalStartingIndexZeroBased)%2);
			toShowText.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.SHOW_AS_PLAIN_TEXT", true);
			toShowText.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.INITIATOR_ACTIVITY_CLASS", SearchShasActivity.this.getClass().getSimpleName());

			startActivity(toShowText);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.utils.OnBottomReachedScrollListener.ListObserved#onBottomOfListReached()
	 */
	@Override
	public void onBottomOfListReached() {
		Log.d(TAG,"Bottom list reached, check if more search results to load");
		
		// More results come only from the task that produced the current list; with no task, or
		// nothing left to load, it only logs.
		if (searchMasehetTask != null) {
			if (searchMasehetTask.hasMoreToLoad()) {
				//Display loading indicator
				loadingIndicator.setVisibility(View.VISIBLE);
				searchMasehetTask.loadMore(getVolleyReqQueue());
			} else {
				Log.d(TAG, "No more search results");
			}	
		} else {
			Log.d(TAG, "No valid search task available");
		}
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.utils.OnBottomReachedScrollListener.ListObserved#getLayoutManager()
	 */
	@Override
	public LinearLayoutManager getLayoutManager() {
		// Null until resultsList is assigned in onCreate.
		return (resultsList != null) ? (LinearLayoutManager) resultsList.getLayoutManager() : null;
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.BaseActivity#getLayoutToInflate()
	 */
	@Override
	protected int getLayoutToInflate() {
		return R.layout.search_shas;
	}

		
	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.BaseActivity#getPageTitle()
	 */
	@Override
	protected int getPageTitle() {
		return R.string.search_shas;
	}



	/**
	 * Search settings handed to DYApp for each opened result page; all three source flags start
	 * on.
	 */
	public static final class SearchObject {
		public String searchPhrase = "";
		public boolean isTalmudSearch = true;
		public boolean isRashiSearch = true;
		public boolean isTosfotSearch = true;
		
		/**
		 * Package-private constructor, so only classes in this package can create one.
		 */
		SearchObject(){}
	}
}
