/*
 * Drives a three-column picker where the user chooses a tractate, then a page within it, then a
 * side of that page, and hands the three indices to a ShasPageSelectionListener when OK is
 * pressed. Each list's click handler fills the next list: a tractate click builds the page list,
 * and a page click builds the side list. The chosen indices live in the currSelected fields, and
 * those fields are what OK sends. Values preset through setInitialValues are applied in onResume
 * by replaying the clicks, with the initial flag keeping the preset page from being reset.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.fragments.ArticlesFragment;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimplePickPageDialog extends DialogFragment {

    /**
     * Tractate names whose last page is offered with side א only; matching is by exact name in
     * isSinglePageEnded.
     */
    private static final List<String> SINGLE_SIDED = Arrays
            .asList("ברכות",
                    "עירובין",
                    "יומא",
                    "ראש השנה",
                    "תענית",
                    "מגילה",
                    "מועד קטן",
                    "חגיגה",
                    "בבא מציעא",
                    "הוריות",
                    "מנחות",
                    "חולין",
                    "בכורות",
                    "ערכין",
                    "תמורה",
                    "קנים",
                    "נידה");

    /**
     * Selected indices: -1 means nothing chosen yet, and side 0 is א while side 1 is ב. OK reports
     * them as they stand, so an unchosen value is sent as -1.
     */
    protected int currSelectedPage = -1;
    protected int currSelectedMasecht = -1;
    protected int currSelectedPagePart = 0;
    protected boolean initFromClick = false;

    /**
     * Assigned only in newInstance; the OK handler skips the callback when it is null.
     */
    private ShasPageSelectionListener mListener;

    private ListView dialog_pageSideList;
    private ListView dialog_pageList;
    private ListView dialog_masechtList;
    private Button cancelBtn;
    private Button okBtn;

    /**
     * True only while onResume replays a tractate click, so that click keeps the preset page and
     * side instead of resetting them.
     */
    private boolean initial;


    public static SimplePickPageDialog newInstance(ShasPageSelectionListener listener) {
        SimplePickPageDialog fragment = new SimplePickPageDialog();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getContentView());
        return builder.create();
    }

    /**
     * initViews must run before initMasechtotList, because the tractate list field it fills is
     * found inside initViews.
     */
    private View getContentView() {
        final Context c = getActivity();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_pick_page, null);

        initViews(contentView);

        initMasechtotList();

        return contentView;
    }

    /**
     * A row's position is its index in DYApp.getAll(), and that index is the tractate value
     * reported to the listener.
     */
    private void initMasechtotList() {
        final ArrayList<MashechtotRow> all = DYApp.getAll();

        String[] values = new String[all.size()];

        for (int i = 0; i < all.size(); i++) {
            values[i] = all.get(i).name;
        }

        dialog_masechtList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item_h_dialog, android.R.id.text1, values));
        dialog_masechtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                final MashechtotRow masecht = all.get(position);
                currSelectedMasecht = position;
                // A real user click starts the new tractate at its first page and side א, while a
                // replay keeps the preset values.
                if (!initial) {
                    currSelectedPage = 0;
                    currSelectedPagePart = 0;
                }
                initial = false;
                initFromClick = true;
                initPageList(masecht);
            }
        });
    }

    /**
     * Replays the preset tractate and page as item clicks so that the lists are built and their
     * rows checked. The tractate click runs synchronously and sets the page list's adapter, which
     * the page replay below reads. Scrolling is posted 50 ms later so that it runs after the lists
     * have been laid out.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (-1 < currSelectedMasecht) {
            initial = true;
            View v = dialog_masechtList.getAdapter().getView(currSelectedMasecht, null, null);
            dialog_masechtList.performItemClick(v, currSelectedMasecht, currSelectedMasecht);
            dialog_masechtList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog_masechtList.smoothScrollToPosition(currSelectedMasecht);
                }
            }, 50);
            if (-1 < currSelectedPage) {
                v = dialog_pageList.getAdapter().getView(currSelectedPage, null, null);
                dialog_pageList.performItemClick(v, currSelectedPage, currSelectedPage);
                dialog_pageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog_pageList.smoothScrollToPosition(currSelectedPage);
                    }
                }, 50);
            }
        }
    }

    /**
     * Page labels start at 2, so position p stands for page p+2. For example, numberOfPages 63
     * gives labels for 2 through 64, and currSelectedPage stores the position, not the page
     * number.
     */
    protected void initPageList(final MashechtotRow masecht) {
        int numOfPages = Integer.valueOf(masecht.numberOfPages);

        String[] values = new String[numOfPages];
        for (int i = 2; i < numOfPages + 2; i++) {
            values[i - 2] = GmaraUtils.getLetterFromNumber(i);
        }
        dialog_pageList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item_h_dialog, android.R.id.text1, values));

        dialog_pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                currSelectedPage = position;
                // The last position is numberOfPages-1 (62 when there are 63 pages). It counts as
                // a one-sided last page only for names in SINGLE_SIDED.
                boolean isLastPage = Integer.valueOf(masecht.numberOfPages) - 1 == position && isSinglePageEnded(masecht);
                if (isLastPage) {
                    // Only side א exists for this page, so any earlier choice of ב is dropped.
                    currSelectedPagePart = 0;
                }

                initSidesList(masecht, isLastPage);
            }
        });
    }

    /**
     * Rebuilt on every page click. The row position is stored directly as the side index.
     */
    protected void initSidesList(final MashechtotRow masecht, boolean isLastPage) {
        String[] values = isLastPage ? new String[]{"א"} : new String[]{"א", "ב"};
        dialog_pageSideList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item_h_dialog, android.R.id.text1, values));
        dialog_pageSideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                // Picking a new page changes this value only for a page with side א alone, which
                // resets it to 0. A non-replayed tractate click also resets it to 0.
                currSelectedPagePart = position;
            }
        });
    }


    private boolean isSinglePageEnded(MashechtotRow masecht) {
        return SINGLE_SIDED.contains(masecht.name);
    }

    @SuppressWarnings("unchecked")
    private void initViews(View contentView) {
        dialog_pageSideList = (ListView) contentView.findViewById(R.id.dialog_pageSideList);
        dialog_pageSideList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // When the listener is an ArticlesFragment, the side column is hidden, so no side clicks
        // happen and the side part keeps its current value.
        if (mListener instanceof ArticlesFragment) {
            dialog_pageSideList.setVisibility(View.GONE);
        }
        dialog_pageList = (ListView) contentView.findViewById(R.id.dialog_pageList);
        dialog_pageList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        dialog_masechtList = (ListView) contentView.findViewById(R.id.dialog_masechtList);
        dialog_masechtList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        cancelBtn = (Button) contentView.findViewById(R.id.button2);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without notifying the listener.
                dismissAllowingStateLoss();
            }
        });

        okBtn = (Button) contentView.findViewById(R.id.button1);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.pageSelected(currSelectedMasecht, currSelectedPage, currSelectedPagePart, true);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Call this before the dialog resumes; onResume replays these values. The side is not set here
     * and stays at its current value.
     */
    public void setInitialValues(int masechtat, int daf) {
        currSelectedMasecht = masechtat;
        currSelectedPage = daf;
    }

}
