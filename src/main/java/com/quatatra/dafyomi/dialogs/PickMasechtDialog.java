/*
 * Lets the user choose a masecht and, optionally, a page in it, then reports the choice to a
 * ShasPageSelectionListener. Two flags decide whether the page column is shown and whether both
 * columns start with an "all" entry. The flags are kept in the fragment arguments, so a recreated
 * dialog reads them back in onCreateDialog. Picking a masecht rebuilds the page list and resets
 * the page to its first entry. OK sends the current positions through pageSelected, and cancel
 * calls cancel before dismissing.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;

public class PickMasechtDialog extends DialogFragment {

	/**
	 * Null after recreation until onCreateDialog looks for a listening parent fragment, then for
	 * the activity.
	 */
	private ShasPageSelectionListener mListener;

	private ListView dialog_masechtList, dialog_pageList;

	private boolean shouldShowPages;
	private boolean shouldShowSelectAllOption;
	/**
	 * These are raw list positions. With the "all" option, position 0 is "all" and masecht i of
	 * DYApp.getAll() is reported as i + 1. The page is likewise a position, not a page number.
	 */
	protected int currSelectedMasecht;
	protected int currSelectedPage = 0;
	protected int currSelectedPagePart = 0;

	/**
	 * Defaults: pages shown, no "all" entry.
	 */
	public static PickMasechtDialog newInstance(ShasPageSelectionListener listener) {
		return newInstance(listener, true);
	}

	public static PickMasechtDialog newInstance(ShasPageSelectionListener listener,
			boolean shouldShowPages) {
		return newInstance(listener, shouldShowPages, false);
	}

	public static PickMasechtDialog newInstance(ShasPageSelectionListener listener,
			boolean shouldShowPages, boolean shouldShowSelectAllOption) {
		PickMasechtDialog dialog = new PickMasechtDialog();
		Bundle args = new Bundle();
		args.putBoolean("shouldShowPages", shouldShowPages);
		args.putBoolean("shouldShowSelectAllOption", shouldShowSelectAllOption);
		dialog.setArguments(args);
		dialog.mListener = listener;
		// Also set directly, so the fields hold the right values even before onCreateDialog reads
		// the arguments.
		dialog.shouldShowPages = shouldShowPages;
		dialog.shouldShowSelectAllOption = shouldShowSelectAllOption;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The current field values serve as defaults when a key is missing.
			shouldShowPages = args.getBoolean("shouldShowPages", shouldShowPages);
			shouldShowSelectAllOption = args.getBoolean("shouldShowSelectAllOption",
					shouldShowSelectAllOption);
		}
		if (mListener == null) {
			if (getParentFragment() instanceof ShasPageSelectionListener) {
				mListener = (ShasPageSelectionListener) getParentFragment();
			} else if (getActivity() instanceof ShasPageSelectionListener) {
				mListener = (ShasPageSelectionListener) getActivity();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getContentView();

		builder.setView(view);

		return builder.create();
	}

	private View getContentView() {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflaterAndroid.inflate(R.layout.dialog_pick_masecht, null);
		initViews(view);

		initMasechtotList();
		return view;
	}

	private void initViews(View view) {
		TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
		dialog_masechtList = (ListView) view.findViewById(R.id.dialog_masechtList);
		dialog_masechtList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		dialog_pageList = (ListView) view.findViewById(R.id.dialog_pageList);
		// Without pages the page list is hidden entirely and currSelectedPage stays 0.
		if (shouldShowPages) {
			alertTitle.setText(R.string.pick_page_in_masehet);
			dialog_pageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			alertTitle.setText(R.string.pick_masecht);
			dialog_pageList.setVisibility(View.GONE);
		}

		Button cancelBtn = (Button) view.findViewById(R.id.button2);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.cancel();
				}
				PickMasechtDialog.this.dismissAllowingStateLoss();
			}
		});
		Button okBtn = (Button) view.findViewById(R.id.button1);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.pageSelected(currSelectedMasecht, currSelectedPage,
							currSelectedPagePart, true);
				}
				PickMasechtDialog.this.dismissAllowingStateLoss();

			}
		});

	}

	private void initMasechtotList() {
		final ArrayList<MashechtotRow> all = DYApp.getAll();
		String[] masechtot;
		if (shouldShowSelectAllOption) {
			masechtot = new String[all.size() + 1];
			masechtot[0] = getString(R.string.all);
			for (int i = 1; i <= all.size(); i++) {
				masechtot[i] = all.get(i - 1).name;
			}
		} else {
			masechtot = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				masechtot[i] = all.get(i).name;
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_item_h_dialog, android.R.id.text1, masechtot);

		dialog_masechtList.setAdapter(adapter);
		// The first entry, "all" or the first masecht, starts checked, matching
		// currSelectedMasecht = 0.
		dialog_masechtList.setItemChecked(0, true);
		currSelectedMasecht = 0;
		if (shouldShowPages) {
			if (shouldShowSelectAllOption) {
				initPageList(null);
			} else {
				// Needs DYApp.getAll() to be non-empty, since get(0) is called.
				initPageList(all.get(0));
			}
		}
		dialog_masechtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				currSelectedMasecht = position;
				if (shouldShowPages) {
					// skip the leading "all" entry
					if (shouldShowSelectAllOption) {
						// Position 0 becomes -1, which takes the null branch below.
						position--;
					}
					if (position > -1) {
						MashechtotRow row = all.get(position);
						initPageList(row);
					} else {
						initPageList(null);
					}

				}

			}
		});

	}

	/**
	 * Builds the page column for one masecht, or for null meaning "all".
	 */
	protected void initPageList(MashechtotRow rowSelected) {
		String[] items = null;

		if (shouldShowSelectAllOption) {
			if (rowSelected == null) {
				items = new String[] { getString(R.string.all) };
			} else {
				int numberOfPages = Integer.valueOf(rowSelected.numberOfPages);
				// Labels start at 2. For a 63-page masecht, i runs from 2 to 64, filling
				// items[1..63] after "all" at items[0]; without the option, items[0..62] get the
				// same labels.
				items = new String[numberOfPages + 1];
				items[0] = getString(R.string.all);

				for (int i = 2; i < numberOfPages + 2; i++) {
					items[i - 1] = GmaraUtils.getLetterFromNumber(i);
				}
			}
		} else {
			if (rowSelected != null) {
				int numberOfPages = Integer.valueOf(rowSelected.numberOfPages);
				items = new String[numberOfPages];
				for (int i = 2; i < numberOfPages + 2; i++) {
					items[i - 2] = GmaraUtils.getLetterFromNumber(i);
				}
			}

		}
		// items is null only for a null row without the "all" option; the list then keeps its
		// previous adapter and selection.
		if (items != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_h_dialog, android.R.id.text1, items);

			dialog_pageList.setAdapter(adapter);
			dialog_pageList.setItemChecked(0, true);
			// Each rebuild resets the page to the first entry, so switching masecht never carries
			// a page over.
			currSelectedPage = 0;
			dialog_pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					currSelectedPage = position;
				}
			});
		}

	}
}
