/*
 * Lists downloaded lessons on a checkable saved-items screen, showing each lesson's tractate,
 * magid, page and whether it is audio or video. Selection is kept as a list of download ids, not
 * positions. A long press toggles a lesson's id, and binding marks the rows whose id is in the
 * list. When new data arrives, ids with no matching lesson are dropped. Plain clicks pass the
 * lesson to the base adapter's callback, and the view holder builds its texts from DYApp's
 * tractate table and lesson lookup, in Hebrew or English form depending on the locale.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SavedLessonsAdapter extends BaseSavedItemsAdapter {

    private static final String TAG = SavedLessonsAdapter.class.getSimpleName();

    private ArrayList<SavedLesson> savedLessons = new ArrayList<>();
    /**
     * Keyed by downloadId so the selection survives the list being refreshed or reordered; clear
     * leaves it untouched.
     */
    private ArrayList<Long> checkedLessonIds = new ArrayList<>();

    @Override
    public int getItemCount() {
        return savedLessons.size();
    }

    @Override
    public SavedLessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.saved_lesson_list_item, parent, false);
        SavedLessonViewHolder viewHolder = new SavedLessonViewHolder(view);
        // Gives the holder this adapter as its viewHolderCallback; onItemClicked and
        // onItemLongClicked below take a position and look the lesson up in savedLessons.
        viewHolder.viewHolderCallback = this;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CheckableSavedItemViewHolder holder, int position) {
        SavedLesson lesson = savedLessons.get(position);
        // contains is a linear scan of the checked ids, done once for each bind.
        holder.bind(lesson, checkedLessonIds.contains(lesson.downloadId));
    }

    @Override
    public void onItemClicked(int pos) {
        // Without a callback the click is only logged.
        if (callback != null) callback.onItemClicked(savedLessons.get(pos));
        else Log.d(TAG, "No callback to notify clicked item");
    }

    @Override
    public void onItemLongClicked(int pos) {
        SavedLesson lesson = savedLessons.get(pos);

        // Toggle: a second long press on the same lesson removes its id. Only the id list changes
        // here; this method does not redraw any row.
        if (checkedLessonIds.contains(lesson.downloadId)) {
            checkedLessonIds.remove(lesson.downloadId);
        }
        else {
            checkedLessonIds.add(lesson.downloadId);
        }
    }

    @Override
    public void setNewData(ArrayList<Object> items) {
        savedLessons.clear();
        for (Object item : items) {
            savedLessons.add((SavedLesson) item);
        }
        if (checkedLessonIds.size() > 0) {
            // should delete checked ids that does not exists after update.
            updateCheckedIds();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only ids that still belong to a lesson in the new list, in that list's order; e.g.
     * checked {5, 9} with new lessons whose ids are 9 and 12 leaves {9}.
     */
    private void updateCheckedIds() {
        ArrayList<Long> newCheckedList = new ArrayList<>();
        for (SavedLesson savedLesson : savedLessons) {
            if (checkedLessonIds.contains(savedLesson.downloadId)) {
                newCheckedList.add(savedLesson.downloadId);
            }
        }
        checkedLessonIds.clear();
        checkedLessonIds.addAll(newCheckedList);
    }

    @Override
    public void clear() {
        savedLessons.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasCheckedItems() {
        return !checkedLessonIds.isEmpty();
    }

    @Override
    public ArrayList<Object> getCheckedSavedItems() {
        // Returns lessons in list order, not in the order they were checked.
        ArrayList<Object> checkedLessons = new ArrayList<>();
        for (SavedLesson savedLesson : savedLessons) {
            if (checkedLessonIds.contains(savedLesson.downloadId)) {
                checkedLessons.add(savedLesson);
            }
        }
        return checkedLessons;
    }

    public static class SavedLessonViewHolder extends CheckableSavedItemViewHolder {

        private TextView magidTV;
        private TextView masehetTV;
        private TextView pageTV;
        private TextView typeTV;

        public SavedLessonViewHolder(View itemView) {
            super(itemView);

            masehetTV = itemView.findViewById(R.id.saved_lesson_list_item_masehet);
            pageTV = itemView.findViewById(R.id.saved_lesson_list_item_page);
            magidTV = itemView.findViewById(R.id.saved_lesson_list_item_magid);
            typeTV = itemView.findViewById(R.id.saved_lesson_list_item_type);
        }

        @Override
        public void bind(Object item, boolean checked) {
            SavedLesson lesson = (SavedLesson)item;

            // masechtId is 1-based: id 1 reads row 0 of the table.
            int mashechetIdx = lesson.masechtId-1;
            if (mashechetIdx == 39) {
                // Nidah is shown using the row at index 36
                Log.d(SavedLessonsAdapter.TAG, "Fix for Nidah");
                mashechetIdx = 36;
            }

            MashechtotRow mashechet = DYApp.get(mashechetIdx);

            // If no lesson is found for this magid and tractate, only a log line is written, and
            // the views keep whatever a previously bound row put there, checked state included.
            ArrayList<Lesson> lessons = DYApp.getFullLessonForMagid(lesson.magidId, lesson.masechtId);
            if (lessons.size() > 0) {

                Lesson firstLesson = lessons.get(0);
                Context context = itemView.getContext();

                Locale curr = Locale.getDefault();
                Locale he = new Locale("iw");
                Locale ji = new Locale("ji");
                boolean isHe = curr.getLanguage().equals(he.getLanguage()) || curr.getLanguage().equals(ji.getLanguage());

                String masehetTemplateStr = "%s %s";
                // E.g. in an English locale this is the masehet string, a space, then the
                // tractate's EnglishName.
                String masehet = String.format(Locale.getDefault(), masehetTemplateStr, context.getString(R.string.masehet), isHe ? mashechet.name : mashechet.EnglishName);
                masehetTV.setText(masehet);

                magidTV.setText(firstLesson.magidShior);

                // Hebrew pages are shown as letters from GmaraUtils and other locales get a
                // number; e.g. currPage 12 in English gives the page string followed by " 12".
                // Each template matches its argument's type, with %d used for the Integer.
                String pageStrTemp = isHe ? "%s %s" : "%s %d";
                Object pageNumber = isHe ? GmaraUtils.getLetterFromNumber(lesson.currPage) : Integer.valueOf(lesson.currPage);
                String page = String.format(Locale.getDefault(), pageStrTemp, context.getString(R.string.page), pageNumber);
                pageTV.setText(page);

                // The saved lesson's own type: a magid may have both an audio and a video lesson.
                if (lesson.isVideo()) {
                    typeTV.setText(R.string.video);
                } else {
                    typeTV.setText(R.string.audio);
                }

                if (checked) {
                    setCheckedState();
                }
                else {
                    setUncheckedState();
                }
            }
            else {
                Log.d(SavedLessonsAdapter.TAG, "No lesson found for combination of Magid " + lesson.magidId + " and Masehet " + lesson.masechtId);
            }
        }
    }

}
