/*
 * Runs the dictionary screen as an activity that shows the manager's dictionary rows in a
 * searchable list and a free-text translation panel behind a ViewSwitcher. onCreate initialises
 * AramaicDictionaryManager, registers a receiver and starts a background load; when the receiver
 * fires, populateDictionaryData binds the manager's current cursor to the list. The search box
 * filters that list through a query provider that asks the manager for a new cursor. The direction
 * switch flips the manager's translation mode, swaps the labels and titles, and rebuilds the
 * adapter. Long-pressing a row offers copy or share of the row's text.
 */
package com.quatatra.dafyomi.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.managers.AramaicDictionaryManager;

public class DictionaryFragment extends BaseActivity {
	private static final String TAG = DictionaryFragment.class.getSimpleName();
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver dataReadyEventReceiver;
	private ListView dictList;
	private ProgressBar waitIndicator;
	/**
	 * Null until the first data-ready broadcast or direction toggle, and replaced with a new
	 * adapter on each populateDictionaryData call, which is why the search listeners check it for
	 * null.
	 */
	private SimpleCursorAdapter listAdapter;
	private MenuItem searchItem;
	private SearchView searchView;
	private ViewSwitcher switcher;
	private TextView ketaInputText;
	private TextView ketaOutputText;
	private TextView ketaInputTitle;
	private TextView ketaOutputTitle;
	private MenuItem translateItem;
	private ImageView changeTranslationDirectionView;
	private TextView rightSwitchToLabel;
	private TextView leftSwitchToLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AramaicDictionaryManager mgr = AramaicDictionaryManager.getInstance();
		// The manager is set up with this activity before views are bound; the receiver created
		// next fills the list and hides the spinner once the manager signals that its data is
		// ready.
		mgr.init(this);
		initViews();
		dataReadyEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				populateDictionaryData();
				waitIndicator.setVisibility(View.GONE);
			}
		};
		// Registering before freshLoadInBG puts the receiver in place before the background load
		// can report back.
		mgr.registerForData(dataReadyEventReceiver);
		mgr.freshLoadInBG();
	}

	private void initViews() {
		// get UI ref's
		dictList = findViewById(R.id.dictList);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(dictList);
		waitIndicator = findViewById(R.id.frag_dictionary_wait_indicator);
		switcher = findViewById(R.id.switcher);
		ketaInputText = findViewById(R.id.ketaInputText);
		ketaOutputText = findViewById(R.id.ketaOutputText);
		ketaInputTitle = findViewById(R.id.ketaInputTitle);
		ketaOutputTitle = findViewById(R.id.ketaOutputTitle);
		// set listeners
		ketaInputText.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Empty input clears the output without calling the manager, so clearing the
					// input in toggleTranslation also empties the output through this listener.
					if (TextUtils.isEmpty(charSequence)) {
						ketaOutputText.setText("");
					} else {
						ketaOutputText.setText(translateKeta(charSequence));
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {}
			}
		);
		// toggle translation views
		changeTranslationDirectionView = findViewById(R.id.frag_dictionary_switch_trans_direction);
		changeTranslationDirectionView.setOnClickListener(
			view -> toggleTranslation()
		);
		// switch to language labels
		rightSwitchToLabel = findViewById(R.id.frag_dictionary_switch_right_text);
		leftSwitchToLabel = findViewById(R.id.frag_dictionary_switch_left_text);
	}

	/**
	 * Flips the manager's mode and mirrors the flip in the UI: the two switch labels trade texts,
	 * the input and output titles trade texts, both text fields are emptied, and the list is
	 * rebuilt because its column binding depends on the mode.
	 */
	private void toggleTranslation() {
		Log.d(TAG, "Asked to change translation mode");
		AramaicDictionaryManager.getInstance().toggleTranslationMode();
		// swap labels for switch translation
		CharSequence ketaSwitchToLabelText = leftSwitchToLabel.getText();
		CharSequence destLangSwitchToLabelText = rightSwitchToLabel.getText();
		leftSwitchToLabel.setText(destLangSwitchToLabelText);
		rightSwitchToLabel.setText(ketaSwitchToLabelText);
		// swap titles
		CharSequence ketaTitleText = ketaOutputTitle.getText();
		CharSequence destLangTitleText = ketaInputTitle.getText();
		ketaInputTitle.setText(ketaTitleText);
		ketaOutputTitle.setText(destLangTitleText);
		// clear fields
		ketaOutputText.setText("");
		ketaInputText.setText("");
		populateDictionaryData();
	}

	/**
	 * Builds a new SimpleCursorAdapter over the manager's current cursor and columns; the manager
	 * supplies the column names, while the target views are picked here from the translation mode.
	 */
	private void populateDictionaryData() {
		AramaicDictionaryManager tmp = AramaicDictionaryManager.getInstance();
		Cursor cursor = tmp.getCurrentDictionaryDBCursor();
		String[] fromColumns = tmp.getDBColumnNamesForPhraseTranslationSource();
		// the source cell is bound to a different view depending on translation direction
		int[] toViews = tmp.getTranslationMode() == 1
			? new int[]{R.id.dictionary_cell_key, R.id.dictionary_cell_value, R.id.dictionary_cell_value_source}
			: new int[]{R.id.dictionary_cell_key, R.id.dictionary_cell_value, R.id.dictionary_cell_key_source};
		listAdapter = new SimpleCursorAdapter(this, R.layout.dictionary_cell, cursor,
			fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Each filter text is passed to the manager, and the cursor it returns replaces the
		// adapter's cursor, so search results always come from the database and never from the
		// rows already loaded.
		listAdapter.setFilterQueryProvider(
			constraint -> AramaicDictionaryManager.getInstance().getFilteredDBCursorForCurrentDictionary(constraint)
		);
		dictList.setAdapter(listAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dict, menu);
		// Cached so onOptionsItemSelected and onBackPressed can change this item's title and
		// visibility later.
		translateItem = menu.findItem(R.id.menu_translate);
		translateItem.setVisible(true);
		searchItem = menu.findItem(R.id.menu_search);
		// The action view is cached because the expand and collapse listeners and the translate
		// item both reset its query text.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setIconifiedByDefault(true);

		searchView.setOnCloseListener(
			new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					return false;
				}
			}
		);
		searchView.setOnQueryTextListener(
			new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					if (listAdapter != null) {
						listAdapter.getFilter().filter(query);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Filters on every keystroke as well as on submit; returning true marks the
					// event as handled here.
					if (listAdapter != null) {
						listAdapter.getFilter().filter(query);
					}
					return true;
				}
			}
		);

		searchItem.setOnActionExpandListener(
			new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					Log.d(TAG, "Search was started by user");
					// A toggle would replace the adapter with one that does not carry the current
					// filter, so the direction switch is hidden for as long as search is open.
					disableToggleTranslationView();
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Log.d(TAG, "Search was closed by user");
					searchView.setQuery("",false); //removes text "filter" from in search box, but don't send
					// Gives back the direction switch that was hidden when the search opened.
					enableToggleTranslationView();
					return true;
				}
			}
		);
		return super.onCreateOptionsMenu(menu);
	}

	private void disableToggleTranslationView() {
		changeTranslationDirectionView.setEnabled(false);
		// INVISIBLE rather than GONE keeps the switch and labels' space, so the rest of the header
		// does not shift while searching.
		changeTranslationDirectionView.setVisibility(View.INVISIBLE);
		rightSwitchToLabel.setVisibility(View.INVISIBLE);
		leftSwitchToLabel.setVisibility(View.INVISIBLE);
	}

	private void enableToggleTranslationView() {
		changeTranslationDirectionView.setEnabled(true);
		changeTranslationDirectionView.setVisibility(View.VISIBLE);
		rightSwitchToLabel.setVisibility(View.VISIBLE);
		leftSwitchToLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.menu_translate) {
			// Child 0 is the dictionary list and child 1 the translation panel; the same item
			// toggles between them and changes its own title to match.
			if (switcher.getDisplayedChild() == 0) {
				switcher.setDisplayedChild(1);
				// Collapsing first runs the collapse listener, which clears the box and re-enables
				// the switch; the submitted empty query then resets the list filter so all rows
				// return.
				searchItem.collapseActionView();
				searchView.setQuery("",true); //removes text "filter" from in search box, and send
				searchItem.setVisible(false);
				translateItem.setTitle(getString(R.string.translate_word));
			} else {
				switcher.setDisplayedChild(0);
				searchItem.setVisible(true);
				translateItem.setTitle(getString(R.string.translate));
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String str_copy_cell_content = getString(R.string.menu_copy_cell_content);
		String str_share_cell_content = getString(R.string.menu_share_cell_content);
		// Both items share the list view's id, so onContextItemSelected tells them apart by title,
		// not by id.
		menu.add(0, v.getId(), 0, str_copy_cell_content);
		menu.add(0, v.getId(), 1, str_share_cell_content);
		menu.setHeaderTitle(R.string.choose_plural);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String str_copy_cell_content = getString(R.string.menu_copy_cell_content);
		String str_share_cell_content = getString(R.string.menu_share_cell_content);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter returns its cursor moved to the long-pressed row, which the manager turns
		// into the text to copy or share.
		Cursor rowDat = (Cursor) listAdapter.getItem(info.position);
		AramaicDictionaryManager mgr = AramaicDictionaryManager.getInstance();
		String txt = mgr.textForDictionaryCellData(rowDat);
		if (str_copy_cell_content.equals(String.valueOf(item.getTitle()))) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("simple text", txt);
			clipboard.setPrimaryClip(clip);
			return true;
		} else if (str_share_cell_content.equals(String.valueOf(item.getTitle()))) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, txt);
			intent.setType("text/plain");
			// Wrapping the send intent in a chooser lets the user pick the target app each time.
			startActivity(Intent.createChooser(intent, getString(R.string.share_via_plural)));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private String translateKeta(CharSequence ketaPart) {
		AramaicDictionaryManager mgr = AramaicDictionaryManager.getInstance();
		return mgr.translateKeta(ketaPart);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AramaicDictionaryManager mgr = AramaicDictionaryManager.getInstance();
		// Unregisters the receiver and stops the manager, so no data-ready callback reaches this
		// destroyed screen.
		mgr.unregister(dataReadyEventReceiver);
		mgr.stop();
	}

	@Override
	public void onBackPressed() {
		// While the translation panel is shown, Back returns to the list and restores the search
		// and translate items instead of leaving the screen.
		if (switcher.getDisplayedChild() == 1) {
			switcher.setDisplayedChild(0);
			searchItem.setVisible(true);
			searchView.setQuery("",false); //removes text "filter" from in search box, don't send
			translateItem.setVisible(true);
			translateItem.setTitle(getString(R.string.translate));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected int getLayoutToInflate() {
		return R.layout.frag_dictionary;
	}
}
