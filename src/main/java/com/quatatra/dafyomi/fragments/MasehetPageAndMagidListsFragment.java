/*
 * Shows three side-by-side lists that narrow one selection level by level, with the order set by
 * the sort state. In masehet sort, the right list holds masehtot, the center holds pages of the
 * chosen masehet, and the left holds lessons. In magid sort, the right holds lessons, the center
 * holds that magid's masehtot, and the left holds pages. Selection is kept as indices into the
 * shared lists, and click listeners turn them into ids for a host DataController, which also
 * decides highlight colors. To apply a selection from outside, the host calls a sort setter, then
 * setMasehetAndDafAndMagidSelectedById. That method arms one-shot flags and fakes item clicks, so
 * each listener cascades into the next list instead of clearing it.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennolio.fundapter.BindDictionary;
import com.fennolio.fundapter.FunDapter;
import com.google.common.collect.Lists;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.Masecht;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Must be hosted by a context that implements DataController, because every highlight predicate
 * and selection callback goes through that reference.
 */
public class MasehetPageAndMagidListsFragment extends Fragment {
    private static final String TAG = MasehetPageAndMagidListsFragment.class.getSimpleName();

    /**
     * Only SORT_BY_MASEHET and SORT_BY_MAGID are ever assigned; SORT_UNDEFINED matches no branch
     * in the selection switch.
     */
    private static final int SORT_UNDEFINED = 0;
    private static final int SORT_BY_MASEHET = 1;
    private static final int SORT_BY_MAGID = 2;

    /**
     * Source-retention marker for lint checks only; it has no effect at run time.
     */
    @IntDef({SORT_UNDEFINED, SORT_BY_MASEHET, SORT_BY_MAGID})
    @Retention(RetentionPolicy.SOURCE)
    private @interface SortState {}

    /**
     * Both are -1, and the code mixes them: a page index is compared with NO_INDEX, while a
     * missing page is reported to the host as NO_ID.
     */
    private static final int NO_ID = -1, NO_INDEX = -1;

    private ListView rightList;
    private ListView centerList;
    private ListView leftList;
    private View blockInteractionView;

    /**
     * Set to SORT_BY_MASEHET each time the view is created, then changed only by the two public
     * sort setters.
     */
    private int sortState;
    /**
     * Backs either the right or the center adapter, depending on sort. It is refilled in place
     * with clear and add rather than reassigned.
     */
    private ArrayList<Masecht> masehtot;
    /**
     * Index into masehtot. When the ordering of masehtot changes, it must be remapped by id, as
     * the setSelection methods do.
     */
    private int currentSelectedMasehetIndex;
    /**
     * Position in the pages list of the selected masehet; the host gets this value plus 2 as the
     * page number.
     */
    private int currentSelectedPageIndex;
    /**
     * Reassigned from the host on each outer selection call; the magid adapters and the index
     * lookups both read it.
     */
    private ArrayList<Lesson> magidimLessons;
    private int currentSelectedMagidIndex;

    /**
     * One-shot flags: the setter arms them just before a programmatic click, and each click
     * listener clears its own flag once it has cascaded into the next list.
     */
    private boolean showContentBySelectedMagid, showContentBySelectedMasehet;
    private boolean showContentBySelectedPage, showActivelyOnMasehetSortByCurrentSelected;
    /**
     * Armed only by setShowBySelectedForSortByMasehetActively. It makes the center listener in
     * masehet sort notify the host after a programmatic page selection; otherwise that path stays
     * silent.
     */
    private boolean notifyMasehetPageSelectionOnAutoSelected;
    /**
     * Held weakly so the fragment does not keep the host alive. Every use checks get() for null,
     * and predicates fall back to black text.
     */
    private WeakReference<DataController> dataControllerWeakRef;

    public MasehetPageAndMagidListsFragment() {
        // The layout id is handed to Fragment, which inflates it before onViewCreated runs.
        super(R.layout.three_lists_divided_horizontal);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Prepare blocking of UI for data update operations from main activity */
        blockInteractionView = view.findViewById(R.id.three_list_divided_horizontal_block_interaction_view);
        // Starts hidden; disableUI and enableUI toggle it while the host updates data.
        blockInteractionView.setVisibility(View.GONE);

        /** Prepare all three lists */
        rightList = view.findViewById(R.id.three_list_divided_horizontal_rightList);
        // Single choice mode makes a row chosen by performItemClick stay checked, which marks the
        // current selection level.
        rightList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        centerList = view.findViewById(R.id.three_list_divided_horizontal_centerList);
        centerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        leftList = view.findViewById(R.id.three_list_divided_horizontal_leftList);
        leftList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // All selection state and flags are reset on each view creation, so a recreated view
        // starts with nothing selected.
        sortState = SORT_BY_MASEHET;
        masehtot = new ArrayList<>();
        magidimLessons = new ArrayList<>();
        currentSelectedMasehetIndex = NO_INDEX;
        currentSelectedPageIndex = NO_INDEX;
        currentSelectedMagidIndex = NO_INDEX;
        showContentBySelectedMagid = false;
        showContentBySelectedMasehet = false;
        showContentBySelectedPage = false;
        showActivelyOnMasehetSortByCurrentSelected = false;
        notifyMasehetPageSelectionOnAutoSelected = false;

        final Context context = getContext();
        // The ready callback goes out only after the lists and state exist, so the host can then
        // call the sort and selection setters.
        if (context instanceof DataController) {
            Log.d(TAG, "Current context is kept as data controller");
            // Keep data controller reference
            DataController dataController = (DataController) context;
            dataControllerWeakRef = new WeakReference<>(dataController);

            // Notify activity about this
            dataController.onMasehetDafMagidListsViewReady();
        }
    }

    /** Setters for comfortable outer side presentation update */
    public void setMasehetAndDafAndMagidSelectedById(int masehetId, int daf, int magidId) {

        // Take current lessons from the hosting activity
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The field is replaced on every call, so later id-to-index lookups use the host's
            // current lessons list.
            magidimLessons = ((LessonsFragment) activity).getCurrentLessons();
        }

        // SORT_UNDEFINED has no branch, so a call in that state changes only magidimLessons.
        switch (sortState) {
            case SORT_BY_MASEHET:
                if (masehetId != NO_ID) {
                    // With nothing selected yet, the right list has no adapter or listeners.
                    // Building them first gives the programmatic click below something to act on.
                    if (currentSelectedMasehetIndex == NO_INDEX) { // Not set yet
                        showForSortByMasehet(); // To set data using master - detail flow
                    }
                    setSelectionForSortByMasehet(masehetId, daf, magidId);
                } else {
                    // Without a masehet id, only the full masehtot list is shown and nothing is
                    // selected.
                    showForSortByMasehet();
                }
                break;
            case SORT_BY_MAGID:
                if (magidId != NO_ID) {
                    // Same guard as in masehet sort: the lessons list and its listeners must exist
                    // before a magid row is clicked programmatically.
                    if (currentSelectedMagidIndex == NO_INDEX) { // Not set yet
                        showForSortByMagid();
                    }
                    setSelectionForSortByMagid(magidId, masehetId, daf);
                } else {
                    showForSortByMagid();
                }
                break;
        }
    }

    private void setSelectionForSortByMasehet(int masehetId, int daf, int magidId) {

        // Reloads all masehtot before mapping the id, so the index matches the list that the right
        // adapter shows.
        setMasehtotDataForAllMasehtot();
        int newMasehetIndex = indexByMasehetId(masehetId);
        // When a daf is given, the index of magidId in the lessons list is looked up; otherwise
        // NO_INDEX. The result is stored below as the selected magid index.
        int newPageIndex = daf != NO_INDEX ? indexByMagidShiurId(magidId) : NO_INDEX;

        // Compare to current presentation
        boolean masehetPresentationRequiredForPagesOnly = (currentSelectedMasehetIndex == newMasehetIndex)
                && (daf != NO_INDEX) && (magidId == NO_ID);
        // With the same masehet already shown and no daf, only the pages list is rebuilt for that
        // masehet.
        boolean pagePresentationOnly = (currentSelectedMasehetIndex != NO_INDEX) // Current presentation checking for lower list has to take upper list into mind
                && (currentSelectedMasehetIndex == newMasehetIndex)
                && (daf == NO_INDEX);

        // Stored before any presentation step, because the click listeners and adapter binders
        // read these fields rather than taking arguments.
        currentSelectedMasehetIndex = newMasehetIndex;
        currentSelectedMagidIndex = newPageIndex;
        currentSelectedPageIndex = daf;

        // The active request overrides the partial-rebuild shortcuts and always runs the full
        // cascade, once.
        if (showActivelyOnMasehetSortByCurrentSelected) {
            showActivelyOnMasehetSortByCurrentSelected = false;
            presentSelectedMasehetDafMagidForSortByMasehet();
        } else {
            if (masehetPresentationRequiredForPagesOnly) { // Only daf requires new presentation
                leftList.setAdapter(buildMagidimAdapterForSelectedMasehetAndPage());
            } else if (pagePresentationOnly) {
                centerList.setAdapter(buildPagesAdapterForSelectedMasehet());
            } else { // Both levels require new presentation
                presentSelectedMasehetDafMagidForSortByMasehet();
            }
        }
    }

    /** Return index of received masehet id within current masehtot list */
    private int indexByMasehetId(int masehetId) {
        // Linear scan that returns the first position whose id matches. An empty list or an
        // unknown id gives NO_INDEX; any exception is logged and also gives NO_INDEX.
        int ret = NO_INDEX;
        try {
            int pos = 0;
            while (pos < masehtot.size()) {
                if (masehtot.get(pos).id == masehetId) {
                    ret = pos;
                    break;
                }
                pos++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not match index by masehet id " + masehetId + " due to " + e);
        }

        return ret;
    }

    /**
     * Keeps the row order from DYApp.getAll with no sorting, unlike the per-magid loader, which
     * sorts by id.
     */
    private void setMasehtotDataForAllMasehtot() {
        masehtot.clear();
        List<MashechtotRow> masehetRows = DYApp.getAll();
        for (MashechtotRow row : masehetRows) {
            masehtot.add(new Masecht().buildBy(row));
        }
    }

    /** Return index of received magid lesson id within current lessons list */
    private int indexByMagidShiurId(int magidId) {
        // Same linear first-match search as indexByMasehetId, but over magidimLessons by
        // magidShiorId.
        int ret = NO_INDEX;
        try {
            int pos = 0;
            while (pos < magidimLessons.size()) {
                if (magidimLessons.get(pos).magidShiorId == magidId) {
                    ret = pos;
                    break;
                }
                pos++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not match index by magid id " + magidId + " due to" + e);
        }

        return ret;
    }

    private void setSelectionForSortByMagid(int magidId, int masehetId, int daf) {

        // The magid index is found first, because the masehtot list depends on it and the masehet
        // index is relative to that list.
        int newMagidIndex = indexByMagidShiurId(magidId);
        setMasehtotDataByMagidIndex(newMagidIndex);
        int newMasehetIndex = indexByMasehetId(masehetId);

        // Compare to current presentation
        boolean masehetPresentationRequiredForCenterOnly = (currentSelectedMagidIndex == newMagidIndex)
                && (newMasehetIndex == NO_INDEX);
        boolean pagePresentationOnly = (currentSelectedMagidIndex == newMagidIndex)
                && (daf == NO_INDEX);

        currentSelectedMagidIndex = newMagidIndex;
        currentSelectedMasehetIndex = newMasehetIndex;
        currentSelectedPageIndex = daf;

        if (masehetPresentationRequiredForCenterOnly) { // Only masehtot list requires new presentation
            centerList.setAdapter(buildMasehetotAdapterForSelectedMagid());
        } else if (pagePresentationOnly) {             // Lower level last.
            leftList.setAdapter(buildPagesAdapterForSelectedMasehet());
        } else {
            presentSelectedMasehetDafMagidForSortByMagid();
        }
    }

    /**
     * Leaves masehtot untouched when no magid is chosen, so the center list keeps its previous
     * contents.
     */
    private void setMasehtotDataByMagidIndex(int magidIndex) {
        if (magidIndex == NO_INDEX) {
            Log.e(TAG, "Asked to set magid masehtot for magid with no index");
            return;
        }

        masehtot.clear();
        List<MashechtotRow> masehetRows = DYApp.getMasechtotForMagid(magidimLessons.get(magidIndex).magidShiorId);
        for (MashechtotRow row : masehetRows) {
            masehtot.add(new Masecht().buildBy(row));
        }

        // Ascending id order, so center-list positions follow masehet ids and not the order in
        // which rows were returned.
        Collections.sort(masehtot, (m1, m2) -> (m1.id - m2.id));
    }

    /**
     * Does nothing without a masehet index. Otherwise both flags are armed before the click, so
     * the right listener cascades to the page and the center listener then cascades to the lesson.
     */
    private void presentSelectedMasehetDafMagidForSortByMasehet() {
        if (currentSelectedMasehetIndex == NO_INDEX) {
            return;
        }

        showContentBySelectedMasehet = true;
        showContentBySelectedPage = true;
        rightList.setSelection(currentSelectedMasehetIndex);
        rightList.performItemClick(rightList.getChildAt(currentSelectedMasehetIndex),
                currentSelectedMasehetIndex,
                rightList.getAdapter().getItemId(currentSelectedMasehetIndex));
    }

    /** Mind sort by magid protocol for setting masehet and daf and magid by ids from outside. */
    private void presentSelectedMasehetDafMagidForSortByMagid() {
        // Mirror of the masehet version: the right list holds lessons here, so the magid row is
        // clicked and the cascade continues through masehet to page.
        if (currentSelectedMagidIndex == NO_INDEX) {
            return;
        }

        showContentBySelectedMagid = true;
        showContentBySelectedMasehet = true;
        rightList.setSelection(currentSelectedMagidIndex);
        rightList.performItemClick(rightList.getChildAt(currentSelectedMagidIndex),
                currentSelectedMagidIndex,
                rightList.getAdapter().getItemId(currentSelectedMagidIndex));
    }

    /**
     * Clears everything first, because indices from the other sort point into lists with a
     * different meaning. The weights make the lessons list widest.
     */
    public void setSortByMasehet() {

        resetAll();
        sortState = SORT_BY_MASEHET;
        LinearLayout.LayoutParams rightListParams = ((LinearLayout.LayoutParams) rightList.getLayoutParams());
        rightListParams.weight = 0.75F;
        LinearLayout.LayoutParams centerListParams = ((LinearLayout.LayoutParams) centerList.getLayoutParams());
        centerListParams.weight = 0.35F;
        LinearLayout.LayoutParams leftListParams = ((LinearLayout.LayoutParams) leftList.getLayoutParams());
        leftListParams.weight = 1.0F;
    }

    /**
     * Does not touch the one-shot flags or sortState; only adapters, indices and list contents are
     * cleared.
     */
    public void resetAll() {
        rightList.setAdapter(null);
        centerList.setAdapter(null);
        leftList.setAdapter(null);
        currentSelectedMasehetIndex = NO_INDEX;
        currentSelectedPageIndex = NO_INDEX;
        currentSelectedMagidIndex = NO_INDEX;
        masehtot.clear();
        magidimLessons.clear();
    }

    /**
     * Loads all masehtot and wires the three listeners in masehet order. The listeners read fields
     * at click time, so one wiring serves both user and programmatic clicks.
     */
    private void showForSortByMasehet() {

        setMasehtotDataForAllMasehtot();

        rightList.setAdapter(buildShowAllMasehtotAdapter());
        rightList.setOnItemClickListener((parent, clickedView, position, id) -> {
            // Each right click rebuilds the pages list for the clicked masehet before deciding
            // whether to cascade or to clear.
            currentSelectedMasehetIndex = position;
            centerList.setAdapter(buildPagesAdapterForSelectedMasehet());

            // Set only on the programmatic path; the stored page index is clicked next instead of
            // being discarded.
            if (showContentBySelectedMasehet) {
                int selectedPage = currentSelectedPageIndex;
                if (selectedPage != NO_INDEX) {
                    centerList.performItemClick(centerList.getChildAt(selectedPage),
                            selectedPage,
                            centerList.getAdapter().getItemId(selectedPage));

                    // ... and scroll to it
                    centerList.postDelayed(
                            () -> centerList.smoothScrollToPositionFromTop(currentSelectedPageIndex, centerList.getHeight() / 2),
                            100);
                }
                showContentBySelectedMasehet = false;
            } else {
                // A user choosing a masehet drops any deeper choice. The host then gets the
                // masehet id with NO_ID for magid and page, since both indices are NO_INDEX.
                leftList.setAdapter(null);
                currentSelectedPageIndex = NO_INDEX;
                currentSelectedMagidIndex = NO_INDEX;
                notifyCurrentSelection();
            }
        });

        centerList.setOnItemClickListener(
                (parent, clickedView, position, id) -> {
                    // Programmatic path: the lessons list is filled for the page, and the stored
                    // magid index, if any, is clicked and scrolled to.
                    if (showContentBySelectedPage) {
                        currentSelectedPageIndex = position;
                        leftList.setAdapter(buildMagidimAdapterForSelectedMasehetAndPage());
                        int selectedMagid = currentSelectedMagidIndex;
                        if (selectedMagid != NO_INDEX) {
                            leftList.performItemClick(leftList.getChildAt(selectedMagid),
                                    selectedMagid,
                                    leftList.getAdapter().getItemId(selectedMagid));

                            // ... and scroll to it
                            leftList.postDelayed(
                                    () -> leftList.smoothScrollToPositionFromTop(currentSelectedMagidIndex, leftList.getHeight() / 2),
                                    100);
                        }
                        showContentBySelectedPage = false;
                        // The ordinary cascade notifies the host only through the left click. This
                        // branch adds a notification when the request came from
                        // setShowBySelectedForSortByMasehetActively.
                        if (notifyMasehetPageSelectionOnAutoSelected) { // Happens when this was set by outer side
                            notifyMasehetPageSelectionOnAutoSelected = false; // Reset
                            notifyCurrentSelection();
                        }
                    } else {
                        // A repeated click on the same page is ignored. A new page clears the
                        // magid index and empties the left list, then notifies the host of masehet
                        // and page only.
                        if (currentSelectedPageIndex != position) {
                            currentSelectedPageIndex = position;
                            currentSelectedMagidIndex = NO_INDEX;
                            leftList.setAdapter(null);
                            notifyCurrentSelection();
                        } else {
                            Log.d(TAG, "Already set by page selection in position " + position);
                        }
                    }
                });

        // Reports the full triple. For example, masehet index 0, page index 4 and lesson index 2
        // report page number 6.
        leftList.setOnItemClickListener((parent, clickedView, position, id) -> {
            currentSelectedMagidIndex = position;
            notifyCurrentSelection();
        });
    }

    private FunDapter<Masecht> buildShowAllMasehtotAdapter() {
        final BindDictionary<Masecht> dic = new BindDictionary<>();
        // Rows are blue when the host reports any saved lesson for that masehet, black otherwise
        // or when the host reference is gone.
        dic.addStringField(android.R.id.text1, (item, itemPosition) -> item.hebrewName)
                .conditionalTextColor(((item, itemPosition) -> {
                            DataController dataController = dataControllerWeakRef.get();
                            if (dataController != null) {
                                return dataController.isAnyLessonSavedForMasehet(item.id);
                            }
                            return false;
                        }),
                        Color.BLUE, Color.BLACK);

        return new FunDapter<>(getContext(), masehtot, R.layout.list_item_highlight, dic);
    }

    private FunDapter<String> buildPagesAdapterForSelectedMasehet() {
        // Requires a valid currentSelectedMasehetIndex; the masehet id is captured here, so
        // highlights keep referring to this masehet while the adapter is shown.
        Masecht masecht = masehtot.get(currentSelectedMasehetIndex);
        int masehetId = masecht.id;

        final BindDictionary<String> dic = new BindDictionary<>();
        dic.addStringField(android.R.id.text1, (item, itemPosition) -> item)
                .conditionalTextColor(((pageAlphabetic, itemPosition) -> {
                    DataController dataController = dataControllerWeakRef.get();
                    if (dataController != null) {
                        // The page label is converted to a number with GmaraUtils before querying
                        // the host, unlike notifyCurrentSelection, which uses index plus 2.
                        int pageNumber = GmaraUtils.getNumberFromLetters(pageAlphabetic);

                        return dataController.isAnyLessonSavedForMasehetAndPage(masehetId, pageNumber);
                    }
                    return false;
                }),
                        Color.BLUE, Color.BLACK);

        // Guava builds a new list from the letters, so adapter positions follow the letter order
        // and match page indices.
        List<String> dapInnerPages = Lists.newArrayList(masecht.innerPageLetters);
        return new FunDapter<>(getContext(), dapInnerPages, R.layout.list_item_highlight, dic);
    }

    private FunDapter<Lesson> buildMagidimAdapterForSelectedMasehetAndPage() {
        final BindDictionary<Lesson> dic = new BindDictionary<>();
        dic.addStringField(R.id.titleText, (item, itemPosition) -> item.magidShior)
                .conditionalTextColor(((item, itemPosition) -> {
                    DataController dataController = dataControllerWeakRef.get();
                    if (dataController != null) {
                        // Masehet and page are read from the current fields each time a row binds,
                        // not captured when the adapter is built.
                        int masehetId = masehtot.get(currentSelectedMasehetIndex).id;
                        // Index 0 becomes page 2, matching the base used in
                        // notifyCurrentSelection.
                        int pageNumber = currentSelectedPageIndex + 2; // Offset
                        int magidId = item.magidShiorId;
                        return dataController.isLessonSavedForMasehetPageAndMagid(masehetId, pageNumber, magidId);
                    }
                    return false;
                }),
                        Color.BLUE, Color.BLACK);
        // Second line of each row joins language and duration text with a vertical bar.
        dic.addStringField(R.id.addressText, (item, itemPosition)
                -> item.language + " | " + item.getDurationText());

        return new FunDapter<>(getContext(), magidimLessons, R.layout.list_item_magid, dic);
    }

    private void notifyCurrentSelection() {
        DataController dataController = dataControllerWeakRef.get();
        if (dataController != null) {
            // Each missing index maps to NO_ID. For example, masehet index 1, page index 3 and no
            // magid send (-1, masehtot.get(1).id, 5).
            int magidId = (currentSelectedMagidIndex != NO_INDEX)
                    ? magidimLessons.get(currentSelectedMagidIndex).magidShiorId : NO_ID;
            int masehetId = (currentSelectedMasehetIndex != NO_INDEX)
                    ? masehtot.get(currentSelectedMasehetIndex).id : NO_ID;
            /**
             * Page base is different than the index base here (+2):
             * Page id -> page index within masehet -> page number
             * x     : I_x : x + 2
             */
            int page = (currentSelectedPageIndex != NO_INDEX)
                    ? currentSelectedPageIndex + 2 : NO_ID;
            Log.d(TAG, "About to notify selection of magid " + magidId + ", masehet " + masehetId + " and page " + page);
            dataController.onAnyMagidMasehetDafInfoGotSelected(magidId, masehetId, page);
        } else {
            Log.e(TAG, "No data controller to notify about current selected");
        }
    }

    /**
     * The pages list is the last level in this sort, so the left list gets the smallest weight.
     */
    public void setSortByMagid() {

        resetAll();
        sortState = SORT_BY_MAGID;
        LinearLayout.LayoutParams rightListParams = ((LinearLayout.LayoutParams) rightList.getLayoutParams());
        rightListParams.weight = 0.65F;
        LinearLayout.LayoutParams centerListParams = ((LinearLayout.LayoutParams) centerList.getLayoutParams());
        centerListParams.weight = 0.45F;
        LinearLayout.LayoutParams leftListParams = ((LinearLayout.LayoutParams) leftList.getLayoutParams());
        leftListParams.weight = 0.2F;
    }

    private void showForSortByMagid() {
        // Shows magidimLessons as already set by the host; unlike the masehet path, no data is
        // loaded here.
        rightList.setAdapter(buildShowAllMagidimAdapter());
        rightList.setOnItemClickListener((parent, clickedView, position, id) -> {
            currentSelectedMagidIndex = position;
            // The masehtot list is replaced by this magid's masehtot before the center adapter is
            // built on it.
            setMasehtotDataByMagidIndex(currentSelectedMagidIndex);
            centerList.setAdapter(buildMasehetotAdapterForSelectedMagid());
            // Programmatic path: the stored masehet index is clicked next, which in turn lets the
            // center listener cascade to the page.
            if (showContentBySelectedMagid) {
                /** activity requesting presentation of specific magid and date has finished magids list causing this. continue with masehtot list */
                int selected = currentSelectedMasehetIndex;
                if (selected != NO_INDEX) {
                    centerList.performItemClick(centerList.getChildAt(selected),
                            selected,
                            centerList.getAdapter().getItemId(selected));

                    // ... and scroll to it
                    centerList.postDelayed(
                            () -> centerList.smoothScrollToPositionFromTop(currentSelectedMasehetIndex, centerList.getHeight() / 2),
                            100);
                }
                showContentBySelectedMagid = false;
            } else {
                // A user choosing a magid drops the masehet and page, then the host gets the magid
                // id alone.
                leftList.setAdapter(null);
                currentSelectedMasehetIndex = NO_INDEX;
                currentSelectedPageIndex = NO_INDEX;
                notifyCurrentSelection();
            }
        });

        centerList.setOnItemClickListener(
                (parent, clickedView, position, id) -> {
                    // The masehet index is set from the click position before the pages adapter is
                    // built, because that builder reads the field.
                    if (showContentBySelectedMasehet) {
                        currentSelectedMasehetIndex = position;
                        leftList.setAdapter(buildPagesAdapterForSelectedMasehet());
                        int selected = currentSelectedPageIndex;
                        if (selected != NO_INDEX) {
                            leftList.performItemClick(leftList.getChildAt(selected),
                                    selected,
                                    leftList.getAdapter().getItemId(selected));

                            // ... and scroll to it
                            leftList.postDelayed(
                                    () -> leftList.smoothScrollToPositionFromTop(currentSelectedPageIndex, leftList.getHeight() / 2),
                                    100);
                        }
                        showContentBySelectedMasehet = false;
                    } else {
                        // Same repeat guard as for pages in masehet sort: only a different masehet
                        // clears the pages list and notifies the host.
                        if (currentSelectedMasehetIndex != position) {
                            currentSelectedMasehetIndex = position;
                            currentSelectedPageIndex = NO_INDEX;
                            leftList.setAdapter(null);
                            notifyCurrentSelection();
                        } else {
                            Log.d(TAG, "Already set by masehet selection in position " + position);
                        }
                    }
                });

        // Page is the last level in this sort, so each left click reports magid, masehet and page.
        leftList.setOnItemClickListener((parent, clickedView, position, id) -> {
            currentSelectedPageIndex = position;
            notifyCurrentSelection();
        });
    }

    private FunDapter<Lesson> buildShowAllMagidimAdapter() {
        final BindDictionary<Lesson> dic = new BindDictionary<>();
        // Magid rows are blue when the host reports any saved lesson for that magid.
        dic.addStringField(R.id.titleText, (item, itemPosition) -> item.magidShior)
                .conditionalTextColor(((item, itemPosition) -> {
                    DataController dataController = dataControllerWeakRef.get();
                    if (dataController != null) {
                        int magidId = item.magidShiorId;
                        return dataController.isAnyLessonSavedForMagid(magidId);
                    }
                    return false;
                }),
                        Color.BLUE, Color.BLACK);
        dic.addStringField(R.id.addressText, (item, itemPosition)
                -> item.language);

        return new FunDapter<>(getContext(), magidimLessons, R.layout.list_item_magid, dic);
    }

    private FunDapter<Masecht> buildMasehetotAdapterForSelectedMagid() {
        final BindDictionary<Masecht> dic = new BindDictionary<>();
        dic.addStringField(android.R.id.text1, (item, itemPosition) -> item.hebrewName)
                .conditionalTextColor(((item, itemPosition) -> {
                    DataController dataController = dataControllerWeakRef.get();
                    if (dataController != null) {
                        // Reads the currently selected magid at bind time, so this adapter is
                        // valid only while a magid index is set.
                        Lesson magid = magidimLessons.get(currentSelectedMagidIndex);
                        int magidId = magid.magidShiorId;
                        return dataController.isAnyLessonSavedForMasehetAndMagid(item.id, magidId);
                    }
                    return false;
                }),
                        Color.BLUE, Color.BLACK);

        return new FunDapter<>(getContext(), masehtot, R.layout.list_item_highlight, dic);
    }

    /** ACTIVITY INTERACTION */
    public boolean isRefreshable() {
        // True only when all three levels have adapters, meaning a selection has reached the
        // deepest list.
        return rightList.getAdapter() != null && centerList.getAdapter() != null && leftList.getAdapter() != null;
    }

    /**
     * notifyDataSetChanged makes each adapter re-run its binders, so highlight colors show the
     * host's current saved state. Each list that has a selection is then scrolled back to the
     * middle.
     */
    public void refresh() {
        BaseAdapter rightAdapter = (BaseAdapter) rightList.getAdapter();
        if (rightAdapter != null) {
            rightAdapter.notifyDataSetChanged();
            // The right list holds lessons in magid sort and masehtot otherwise, so the matching
            // index is used.
            int toPresent = (sortState == SORT_BY_MAGID) ? currentSelectedMagidIndex : currentSelectedMasehetIndex;
            if (toPresent != NO_INDEX) {
                int presentedPos = toPresent;
                rightList.postDelayed(() -> rightList.smoothScrollToPositionFromTop(presentedPos, rightList.getHeight() / 2), 100);
            }
        } else {
            Log.w(TAG, "Right list adapter is not available");
        }

        BaseAdapter centerAdapter = (BaseAdapter) centerList.getAdapter();
        if (centerAdapter != null) {
            centerAdapter.notifyDataSetChanged();
            int toPresent = (sortState == SORT_BY_MAGID) ? currentSelectedMasehetIndex : currentSelectedPageIndex;
            if (toPresent != NO_INDEX) {
                int presentedPos = toPresent;
                // Delays of 100, 120 and 140 ms stagger the three scrolls, each after its own
                // list's layout.
                centerList.postDelayed(() -> centerList.smoothScrollToPositionFromTop(presentedPos, centerList.getHeight() / 2), 120);
            }
        } else {
            Log.w(TAG, "Center list adapter is not available");
        }

        BaseAdapter leftAdapter = (BaseAdapter) leftList.getAdapter();
        if (leftAdapter != null) {
            leftAdapter.notifyDataSetChanged();
            int toPresent = (sortState == SORT_BY_MAGID) ? currentSelectedPageIndex : currentSelectedMagidIndex;
            if (toPresent != NO_INDEX) {
                int presentedPos = toPresent;
                leftList.postDelayed(() -> leftList.smoothScrollToPositionFromTop(presentedPos, leftList.getHeight() / 2), 140);
            }
        } else {
            Log.w(TAG, "Left list adapter is not available");
        }
    }

    /**
     * Arms both flags: the next masehet-sort selection runs the full cascade and notifies the host
     * once the page is auto-selected.
     */
    public void setShowBySelectedForSortByMasehetActively() {
        showActivelyOnMasehetSortByCurrentSelected = true;
        notifyMasehetPageSelectionOnAutoSelected = true;
    }

    public void enableUI() {
        // Null-checked because the view may not exist yet when the host calls this.
        if (blockInteractionView != null) {
            blockInteractionView.setVisibility(View.GONE);
        }
    }

    public void disableUI() {
        if (blockInteractionView != null) {
            blockInteractionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Contract for the hosting context. The boolean queries drive blue or black text, page
     * parameters are page numbers rather than list indices, and the selection callback passes -1
     * for any level not chosen.
     */
    public interface DataController {
        void onMasehetDafMagidListsViewReady();

        boolean isAnyLessonSavedForMagid(int magidId);

        boolean isAnyLessonSavedForMasehet(int masehteId);

        boolean isAnyLessonSavedForMasehetAndPage(int masehetId, int pageNumber);

        boolean isAnyLessonSavedForMasehetAndMagid(int masehetId, int magidId);

        boolean isLessonSavedForMasehetPageAndMagid(int masehetId, int page, int magid);

        void onAnyMagidMasehetDafInfoGotSelected(int magidShiorId, int masehetId, int pageNumber);
    }
}
