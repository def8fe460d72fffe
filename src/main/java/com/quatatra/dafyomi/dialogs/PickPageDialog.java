/*
 * Lets the user pick a masechet, a page of it and a side of that page from three linked lists, and
 * reports the choice to a ShasPageSelectionListener. A click on a masechet fills the page list,
 * and a click on a page fills the side list. The OK button sends the current masechet position,
 * the page position doubled, and the side index. When saved-pages mode is on, each row's text
 * color comes from a query to the saved pages database for that masechet, page or side. onResume
 * restores the starting choice from the arguments by simulating these clicks in order; the
 * masechetInitial and pageInitial flags stop those simulated clicks from resetting the page and
 * side being restored.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fennolio.fundapter.BindDictionary;
import com.fennolio.fundapter.FunDapter;
import com.fennolio.fundapter.extractors.BooleanExtractor;
import com.fennolio.fundapter.extractors.StringExtractor;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.fragments.ArticlesFragment;
import com.quatatra.dafyomi.fragments.BriefDafFragment;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.managers.ISavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.SavedShasPagesDBManager;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickPageDialog extends DialogFragment {
    private final static String TAG = PickPageDialog.class.getSimpleName();

    /**
     * Masechtot whose last page offers only the first side. They are matched against
     * MashechtotRow.name by exact string equality, so each name must be spelled exactly as the row
     * holds it.
     */
    private final static List<String> SINGLE_SIDED = Arrays.asList(new String[]{
            "ברכות",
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
            "נידה"
    });

    /**
     * Page list position, where position p shows page number p + 2.
     */
    protected int currSelectedPage = -1;
    /**
     * Zero-based position in the masechtot list; -1 means there is no masechet to restore.
     */
    protected int currSelectedMasecht = -1;
    /**
     * Index into the side list: 0 for the first side, 1 for the second.
     */
    protected int currSelectedPagePart = 0;

    /**
     * The simulated clicks from onResume set this too, not only the user's taps.
     */
    protected boolean initFromClick = false; //set once a masecht was picked by click

    private ListView dialog_pageSideList;
    private ListView dialog_pageList;
    private ListView dialog_masechtList;

    /**
     * Row of the masechet last clicked. The page and side database queries read its _id, so they
     * can only run after a masechet click.
     */
    private MashechtotRow currMasecht;

    private ShasPageSelectionListener mListener;
    private int shasPageType;

    /**
     * True only between onResume and the masechet click it simulates, so that click keeps the
     * restored page and side instead of zeroing them.
     */
    private boolean masechetInitial;
    /**
     * Does for the simulated page click what masechetInitial does for the masechet click, keeping
     * the restored side.
     */
    private boolean pageInitial;
    private boolean showSavedPages;

    public static PickPageDialog newInstance(ShasPageSelectionListener listener,
                                             int initialSelectedMasechet, int initialSelectedPage,
                                             int initialSelectedPagePart, boolean showSavedPages) {
        PickPageDialog dialog = new PickPageDialog();
        // The listener is kept only in this field, not in the arguments bundle.
        dialog.mListener = listener;
        Bundle bundle = new Bundle();
        // Masechet numbers above 37 are stored as 37; onResume later subtracts one, so for example
        // 40 becomes list position 36.
        bundle.putInt("massecht", initialSelectedMasechet > 37 ? 37 : initialSelectedMasechet);
        bundle.putInt("page", initialSelectedPage);
        bundle.putInt("pagePart", initialSelectedPagePart);
        bundle.putBoolean("showSavedPages", showSavedPages);
        dialog.setArguments(bundle);
        dialog.setShasPageType(-1);
        return dialog;
    }

    public void setShasPageType(int shasPageType) {
        this.shasPageType = shasPageType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system did not go through newInstance, so its host is the
        // listener.
        if (mListener == null && getActivity() instanceof ShasPageSelectionListener) {
            mListener = (ShasPageSelectionListener) getActivity();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getContentView());

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private View getContentView() {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_pick_page, null);
        // initViews checks the listener's type to decide whether to hide the side list, so
        // onCreateDialog must set mListener before this runs.
        initViews(view);

        // This must be read before the list adapters are built, because the color extractors check
        // the flag every time a row is drawn.
        showSavedPages = getArguments().getBoolean("showSavedPages");

        initMasechtotList();

        return view;
    }

    private FunDapter<MashechtotRow> buildMasechtotAdapter(final List<MashechtotRow> all) {
        BindDictionary<MashechtotRow> dict = new BindDictionary<>();

        dict.addStringField(android.R.id.text1, new StringExtractor<MashechtotRow>() {

            @Override
            public String getStringValue(final MashechtotRow mashechtotRow, final int position) {

                return mashechtotRow.name;
            }
        }).conditionalTextColor(new BooleanExtractor<MashechtotRow>() {
            // The row color is picked from the two colors given below according to this
            // extractor's result. Outside saved mode every row gets the same result, false.
            @Override
            public boolean getBooleanValue(MashechtotRow item, int position) {
                if (!showSavedPages) { //if not in saved mode, don't check anything!
                    return false;
                }
                return isMasechtDownloaded(item);
            }
        }, Color.parseColor("#0000ff"), Color.parseColor("#ffffff"));

        // The adapter gets its own copy of the list, while the click listener reads the original.
        // Both keep the order of DYApp.getAll(), so a position means the same row in each.
        final FunDapter<MashechtotRow> adapter = new FunDapter<>(getActivity(), new ArrayList(all), R.layout.list_item_h_dialog, dict);

        return adapter;
    }

    private boolean isMasechtDownloaded(@NonNull MashechtotRow item) {
        // Rows can still be drawn after the fragment is detached; in that case this reports no
        // saved page instead of using a null context.
        if (getContext() == null) {
            return false;
        }
        // Each query fetches the shared manager and gives it the application context before
        // asking. Here both page and side are passed as -1.
        ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
        dbManager.setAppContext(getContext().getApplicationContext());
        return dbManager.isAnySavedPageExistsBy(item._id, -1, -1);
    }

    private void initMasechtotList() {
        final ArrayList<MashechtotRow> all = DYApp.getAll();
        dialog_masechtList.setAdapter(buildMasechtotAdapter(all));

        dialog_masechtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the same list the adapter copied, so all.get(position) is the
                // clicked row.
                currMasecht = all.get(position);
                currSelectedMasecht = position;
                if (!masechetInitial) {
                    currSelectedPage = 0;
                    currSelectedPagePart = 0;
                }
                masechetInitial = false;
                initFromClick = true;
                // The new page list replaces any earlier one. The side list is cleared because its
                // sides belonged to a page of the previous masechet.
                initPageList(currMasecht);
                dialog_pageSideList.setAdapter(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null) {
            // The masechet argument is one-based, so 1 becomes position 0. A value of 0 gives -1,
            // which skips the restore below.
            currSelectedMasecht = getArguments().getInt("massecht") - 1;
            // Integer division turns the page argument into a list position; for example 6 becomes
            // 3, which the OK button doubles back to 6.
            currSelectedPage = getArguments().getInt("page") / 2;
            // Only the lowest bit of the side argument is kept; for example 3 becomes 1.
            currSelectedPagePart = getArguments().getInt("pagePart") % 2;
        }
        if (currSelectedMasecht > -1) { //if page > -1 then masechet > -1
            masechetInitial = true;

            // This click runs at once: it sets currMasecht, builds the page list and clears the
            // side list before the code below runs.
            final View view = dialog_masechtList.getAdapter().getView(currSelectedMasecht, null, null);
            dialog_masechtList.performItemClick(view, currSelectedMasecht, currSelectedMasecht);
            dialog_masechtList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog_masechtList.smoothScrollToPosition(currSelectedMasecht);
                }
            }, 50);
            if (currSelectedPage > -1) {
                pageInitial = true;
                // Inside the delayed task the page click must come first, because it builds the
                // side adapter that the side click then reads. The restored page and side indexes
                // must fall within those lists.
                dialog_pageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog_pageList.performItemClick(dialog_pageList.getAdapter().getView(currSelectedPage, null, null), currSelectedPage, currSelectedPage);
                        dialog_pageList.smoothScrollToPosition(currSelectedPage);
                        dialog_pageSideList.performItemClick(dialog_pageSideList.getAdapter().getView(currSelectedPagePart, null, null), currSelectedPagePart, currSelectedPagePart);
                    }
                }, 300);
            }
        }
    }

    protected void initPageList(final MashechtotRow masecht) {
        // numberOfPages is a string and must hold a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        final int numOfPages = Integer.valueOf(masecht.numberOfPages);
        String[] numbers = new String[numOfPages];
        // Labels start at page number 2; with numberOfPages 3, positions 0, 1 and 2 show the
        // letters for 2, 3 and 4.
        for (int i = 2; i < numOfPages + 2; i++) {
            numbers[i - 2] = GmaraUtils.getLetterFromNumber(i);
        }
        dialog_pageList.setAdapter(buildPageAdapter(Arrays.asList(numbers)));

        dialog_pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isSingleSided = false;
                // Only the last row of a listed masechet is single-sided. With numberOfPages 63
                // that is position 62, labelled with page number 64.
                if ((Integer.valueOf(masecht.numberOfPages) - 1 == position) && isSinglePageEnded(masecht)) {
                    isSingleSided = true;
                }

                currSelectedPage = position;
                // A real page click starts at the first side, while the restoring click from
                // onResume keeps the restored side.
                if (!pageInitial) {
                    currSelectedPagePart = 0;
                }
                pageInitial = false;
                initSidesList(masecht, isSingleSided);
            }
        });
    }

    private FunDapter<String> buildPageAdapter(final List<String> allPages) {
        BindDictionary<String> dict = new BindDictionary<>();

        dict.addStringField(android.R.id.text1, new StringExtractor<String>() {

            @Override
            public String getStringValue(final String page, final int position) {
                return page;
            }
        }).conditionalTextColor(new BooleanExtractor<String>() {
            @Override
            public boolean getBooleanValue(String item, int position) {
                if (!showSavedPages) { //if not in saved mode, don't check anything!
                    return false;
                }
                // isPageDownloaded turns the row's letters back into a page number for the query.
                return isPageDownloaded(item);
            }
        }, Color.parseColor("#0000ff"), Color.parseColor("#ffffff"));

        final FunDapter<String> adapter = new FunDapter<>(getActivity(), new ArrayList(allPages), R.layout.list_item_h_dialog, dict);

        return adapter;
    }

    private boolean isPageDownloaded(@NonNull String item) {
        if (getContext() == null) {
            return false;
        }
        ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
        dbManager.setAppContext(getContext().getApplicationContext());
        // currMasecht is the masechet whose pages are listed, because initPageList is only called
        // from the masechet click handler.
        return dbManager.isAnySavedPageExistsBy(currMasecht._id, GmaraUtils.getNumberFromLetters(item), -1);
    }

    private boolean isSideDownloaded(@NonNull String item) {
        if (getContext() == null) {
            return false;
        }
        ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
        dbManager.setAppContext(getContext().getApplicationContext());
        // Adding 2 turns the selected page position back into the page number shown on its row.
        // The side letter is also converted to a number for the query.
        return dbManager.isAnySavedPageExistsBy(currMasecht._id, currSelectedPage + 2, GmaraUtils.getNumberFromLetters(item));
    }

    private FunDapter<String> buildSidesAdapter(final List<String> allSides) {
        BindDictionary<String> dict = new BindDictionary<>();

        dict.addStringField(android.R.id.text1, new StringExtractor<String>() {

            @Override
            public String getStringValue(final String page, final int position) {
                return page;
            }
        }).conditionalTextColor(new BooleanExtractor<String>() {
            @Override
            public boolean getBooleanValue(String item, int position) {
                if (!showSavedPages) { //if not in saved mode, don't check anything!
                    return false;
                }
                // A failed query is logged and the side is drawn as not saved, so the list still
                // draws.
                try {
                    return isSideDownloaded(item);
                } catch (Exception e) {
                    Log.e(TAG, "Failed querying if specific side of page is downloaded due to: " + e);
                    return false;
                }
            }
        }, Color.parseColor("#0000ff"), Color.parseColor("#ffffff"));

        final FunDapter<String> adapter = new FunDapter<>(getActivity(), new ArrayList<>(allSides), R.layout.list_item_h_dialog, dict);

        return adapter;
    }

    protected void initSidesList(final MashechtotRow masecht, boolean isSingleSided) {
        // Side positions 0 and 1 match the values of currSelectedPagePart; a single-sided page
        // offers only 0.
        String[] sides = isSingleSided ? new String[]{"א"} : new String[]{"א", "ב"};
        dialog_pageSideList.setAdapter(buildSidesAdapter(Arrays.asList(sides)));

        dialog_pageSideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is stored; nothing reaches the listener until OK is pressed.
                currSelectedPagePart = position;
            }
        });
    }

    private boolean isSinglePageEnded(MashechtotRow masecht) {
        return SINGLE_SIDED.contains(masecht.name);
    }

    private void initViews(View view) {
        dialog_pageSideList = (ListView) view.findViewById(R.id.dialog_pageSideList);
        dialog_pageSideList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Even when the side list is hidden, currSelectedPagePart is still sent by OK.
        if (mListener instanceof ArticlesFragment || mListener instanceof BriefDafFragment) { //in some cases we don't want the parts of masecht
            dialog_pageSideList.setVisibility(View.GONE);
        }

        dialog_pageList = (ListView) view.findViewById(R.id.dialog_pageList);
        dialog_pageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        dialog_masechtList = (ListView) view.findViewById(R.id.dialog_masechtList);
        dialog_masechtList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ((Button) view.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.cancel();
                }
                // dismissAllowingStateLoss lets the dialog close even after the host's state has
                // been saved.
                dismissAllowingStateLoss();
            }
        });

        ((Button) view.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The page position is doubled before sending, so position 3 goes out as 6.
                    // The side index is sent as stored.
                    mListener.pageSelected(currSelectedMasecht, (currSelectedPage * 2), currSelectedPagePart, true);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * onResume overwrites these with argument values whenever arguments exist, and newInstance
     * always sets arguments. So they take effect only for a dialog created without arguments.
     */
    public void setInitialValues(int masecht, int page) {
        currSelectedMasecht = masecht;
        currSelectedPage = page;
    }
}
