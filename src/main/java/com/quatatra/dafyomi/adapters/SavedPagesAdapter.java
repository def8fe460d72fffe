/*
 * Lists saved Gemara pages on a checkable saved-items screen, with one view type per page class so
 * each kind of page gets its own background and icon. Selection is held as download ids: long
 * presses toggle them, binding marks rows whose id is held, and new data drops ids with no
 * matching page. Clicks pass the page to the base adapter's callback. A holder's styling is set
 * once in its constructor from the view type, and bind writes the tractate, page and pagePart
 * text.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SavedPagesAdapter extends BaseSavedItemsAdapter {

    private static final String TAG = SavedPagesAdapter.class.getSimpleName();

    /**
     * View type for a page whose class matches no supported type; such holders fall into the last
     * branch of the holder constructor.
     */
    private static final int TYPE_NONE = -1;

    private ArrayList<SavedPage> savedPages = new ArrayList<>();
    private ArrayList<Long> checkedPageIds = new ArrayList<>();

    @Override
    public SavedPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.saved_page_list_item, parent, false);
        // The view type from getItemViewType reaches the holder here; RecyclerView reuses a holder
        // only for rows of the same view type, so styling chosen in the constructor stays correct
        // after recycling.
        SavedPageViewHolder viewHolder = new SavedPageViewHolder(view, viewType);
        viewHolder.viewHolderCallback = this;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CheckableSavedItemViewHolder holder, int position) {
        SavedPage item = savedPages.get(position);
        holder.bind(item, checkedPageIds.contains(item.downloadId));
    }

    @Override
    public int getItemCount() {
        return savedPages.size();
    }

    /**
     * Toggle: a second long press on the same page removes its id. Only the id list changes; no
     * row is redrawn here.
     */
    @Override
    public void onItemLongClicked(int pos) {
        SavedPage savedPage = savedPages.get(pos);

        if (checkedPageIds.contains(savedPage.downloadId)) {
            checkedPageIds.remove(savedPage.downloadId);
        }
        else {
            checkedPageIds.add(savedPage.downloadId);
        }
    }

    @Override
    public void onItemClicked(int pos) {
        if (callback != null) callback.onItemClicked(savedPages.get(pos));
        else Log.d(TAG, "No callback to notify clicked item");
    }

    /**
     * Every element is cast to SavedPage, so an element of any other type throws
     * ClassCastException partway through, after the old list was cleared.
     */
    @Override
    public void setNewData(ArrayList<Object> items) {
        savedPages.clear();
        for (Object item : items) {
            savedPages.add((SavedPage) item);
        }
        if (checkedPageIds.size() > 0) {
            // should delete checked ids that does not exists after update.
            updateCheckedIds();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only ids still present in the new list; e.g. checked {3, 7} with new pages whose ids
     * are 7 and 8 leaves {7}.
     */
    private void updateCheckedIds() {
        ArrayList<Long> newCheckedList = new ArrayList<>();
        for (SavedPage savedPage : savedPages) {
            if (checkedPageIds.contains(savedPage.downloadId)) {
                newCheckedList.add(savedPage.downloadId);
            }
        }
        checkedPageIds.clear();
        checkedPageIds.addAll(newCheckedList);
    }

    @Override
    public void clear() {
        savedPages.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasCheckedItems() {
        return !checkedPageIds.isEmpty();
    }

    @Override
    public ArrayList<Object> getCheckedSavedItems() {
        ArrayList<Object> checkedPages = new ArrayList<>();
        for (SavedPage savedPage : savedPages) {
            if (checkedPageIds.contains(savedPage.downloadId)) {
                checkedPages.add(savedPage);
            }
        }
        return checkedPages;
    }

    /**
     * Maps the page's runtime class back to a ShasPageTypes constant by asking SavedPage for each
     * supported type's class and comparing; the first equal class wins. The item's exact class
     * must match, so a subclass does not count.
     */
    @Override
    public int getItemViewType(int position) {
        SavedPage item = savedPages.get(position);
        for (int type : ShasPageTypes.STORED_OFFLINE_SUPPORTED_TYPES) {
            if (SavedPage.savedPageTypeByShasType(type).equals(item.getClass())) {
                return type;
            }
        }

        return TYPE_NONE;
    }

    public static class SavedPageViewHolder extends CheckableSavedItemViewHolder {

        private TextView masehetTV;

        public SavedPageViewHolder(View itemView, int itemType) {
            super(itemView);

            masehetTV = itemView.findViewById(R.id.saved_page_list_item_masehet);

            ImageView typeIconIV = itemView.findViewById(R.id.saved_page_list_item_type_icon);
            // Only three types get their own unchecked color and icon; any other value, TYPE_NONE
            // included, takes the final branch.
            if (ShasPageTypes.TYPE_HAVRUTA == itemType) {
                setUncheckedColor(0xfffffd6b);
                typeIconIV.setImageResource(R.drawable.ic_havruta_page);
            }
            else if (ShasPageTypes.TYPE_SHTAINZALTZ == itemType) {
                setUncheckedColor(0xffd6cf6b);
                typeIconIV.setImageResource(R.drawable.ic_he_shtainzaltz);
            }
            else if (ShasPageTypes.TYPE_ENGLISH_TEXT == itemType) {
                setUncheckedColor(0xffb19d68);
                typeIconIV.setImageResource(R.drawable.ic_en_shtainzaltz);
            }
            else {
                setUncheckedColor(0xffffffff);
                typeIconIV.setImageResource(R.drawable.ic_vagshal_page);
            }
        }

        @Override
        public void bind(Object item, boolean checked) {
            SavedPage savedPage = (SavedPage)item;

            // masechtId is 1-based, so id 1 reads row 0.
            int mashechIdx = savedPage.masechtId-1;
            if (mashechIdx == 39) {
                // Nidah is shown using the row at index 36
                Log.d(SavedPagesAdapter.TAG, "Fix for Nidah");
                mashechIdx = 36;
            }

            boolean isHeLocal = false;

            Locale curr = Locale.getDefault();
            Locale he = new Locale("iw");
            Locale ji = new Locale("ji");
            if ( curr.getLanguage().equals(he.getLanguage()) || curr.getLanguage().equals(ji.getLanguage()) ) isHeLocal = true;

            MashechtotRow mashechet = DYApp.get(mashechIdx);

            // Setting a single space wipes what a recycled holder showed before the pieces are
            // appended, and leaves a leading space in the text.
            masehetTV.setText(" ");

            masehetTV.append(masehetTV.getContext().getString(R.string.masehet));
            masehetTV.append(" ");
            masehetTV.append(isHeLocal ? mashechet.name : mashechet.EnglishName);
            masehetTV.append(" ");

            masehetTV.append(masehetTV.getContext().getString(R.string.page));
            masehetTV.append(" ");
            // Hebrew locales show the page and pagePart as letters from GmaraUtils and other
            // locales as digits; e.g. pageNum 12 and pagePart 2 in English end in "<page> 12
            // <page_sheet> 2".
            masehetTV.append(isHeLocal ? GmaraUtils.getLetterFromNumber(savedPage.pageNum) : String.valueOf(savedPage.pageNum));

            masehetTV.append(" ");
            masehetTV.append(itemView.getContext().getText(R.string.page_sheet));
            masehetTV.append(" ");

            masehetTV.append(isHeLocal ? GmaraUtils.getLetterFromNumber(savedPage.pagePart) : String.valueOf(savedPage.pagePart));

            // The checked look is applied after the text, from the flag onBindViewHolder derived
            // from the id list.
            if (checked) {
                setCheckedState();
            }
            else {
                setUncheckedState();
            }
        }
    }
}
