package com.quatatra.dafyomi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.LangUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Load Lessons data based on the current context filters
 */
public class MagidLessonsProvider {
    private static final String TAG = MagidLessonsProvider.class.getSimpleName();
    private static final MagidLessonsProvider SINGLE_INST = new MagidLessonsProvider();
    private static final int MASEHET_ID_NOT_INITILIZED = -2;
    private static final int ALL_BY_MAGID = -1;

    private Context context;
    private int masehetId = MASEHET_ID_NOT_INITILIZED;

    /**
     * local data
     */
    private Set<String> selectedLangCodesToFilterBy = null;
    private String selectedTypeToFilterBy = null;
    private Set<String> selectedMagidShiursToFilterBy = null;
    /**
     * keep runtime updated value on the duration for each lesson since the init of this class
     */
    private SparseArray<SparseIntArray> lastUpdatedLessonIdAndPageToDurationMap = new SparseArray<SparseIntArray>();

    /**
     * Only one instance exists, so filters, masechet choice and stored durations are shared by
     * every caller.
     */
    private MagidLessonsProvider() {
    }

    public static MagidLessonsProvider getInstance() {
        return SINGLE_INST;
    }

    /**
     * Filters are read from shared preferences only when a non-null context is set, so a settings
     * change takes effect only on the next call. Passing null keeps the last filters and makes
     * getLessons return null.
     */
    public void setContext(Context context) {
        this.context = context;
        //once we get a context value the filter data should be updated
        if (null != context) {
            Log.d(TAG, "update filter preferences data");
            //load data from shared preferences
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            //List of Strings with languages to filter by
            selectedLangCodesToFilterBy = sharedPrefs.getStringSet(context.getString(R.string.settings_filter_lessons_by_lang_all_selected_key),
                    null);
            //what is the current "type" to filter by?
            selectedTypeToFilterBy = sharedPrefs.getString(context.getString(R.string.settings_filter_lessons_by_type_selected_key),
                    null);
            //List of Strings with user selected "Magid shiur" to filter by
            selectedMagidShiursToFilterBy = sharedPrefs.getStringSet(context.getString(R.string.settings_filter_lessons_by_magid_all_selected_key),
                    null);
        }
    }

    /**
     * define that the request is for the lessons of the given masehet
     **/
    public void setByMasehet(int masehetId) {
        this.masehetId = masehetId;
    }

    /**
     * define that the request is for the audio lessons of all Magidim
     **/
    public void setByAllMagidim() {
        this.masehetId = ALL_BY_MAGID;
    }

    /**
     * on a runtime during the current playing lesson the duration length is being updated,
     * keep it to be avail for the next time this lession is played in the same session
     *
     * @param lessonId e.g. 45
     * @param page     since we "join" lesson id with page number these two
     *                 params are needed to get the right update lessonDurationById.
     * @param lessonDurationById lesson total length in seconds
     */
    public void updateLessonDurationById(int lessonId, int page, int lessonDurationById) {
        Log.d(TAG, "update lesson id " + lessonId + " for page " + page + " with duration " + lessonDurationById);
        // Durations are kept per lesson id and then per page, so each pair has its own slot.
        SparseIntArray pageToDuration = lastUpdatedLessonIdAndPageToDurationMap.get(lessonId);
        if (null == pageToDuration) {
            pageToDuration = new SparseIntArray();
            lastUpdatedLessonIdAndPageToDurationMap.put(lessonId, pageToDuration);
        }
        pageToDuration.put(page, lessonDurationById);
    }

    /**
     * Get the lessons matching the context, with the durations kept during this session
     *
     * @param page page number
     */
    public ArrayList<Lesson> getLessonsForPage(int page) {
        // The list is made of copies, so setting durations on it leaves the app-wide lesson data
        // untouched.
        ArrayList<Lesson> currDisplayLessonsList = getLessons();
        //update the duration data from the current session
        if (null != currDisplayLessonsList) {
            for (Lesson currLesson : currDisplayLessonsList) {
                if (currLesson.id != -1) {
                    // Lessons with no duration recorded for this id and page get 0 here, replacing
                    // whatever duration the copied lesson carried; lessons with id -1 keep their
                    // own value.
                    SparseIntArray pageToDuration = lastUpdatedLessonIdAndPageToDurationMap.get(currLesson.id);
                    currLesson.durationSeconds = null == pageToDuration ? 0 : pageToDuration.get(page, 0);
                }
            }
        }
        return currDisplayLessonsList;
    }

    /**
     * load data based on defined context(See {@link #context})
     */
    public ArrayList<Lesson> getLessons() {
        ArrayList<Lesson> result = null;
        //we need a context in order to get data
        if (null == context) {
            Log.d(TAG, "No context set so cannot return lessons");
        } else {
            //get all lessons by context
            ArrayList<Lesson> allLessons = (ALL_BY_MAGID == masehetId ? DYApp.getMegidimOnlyAudio() : DYApp.getLessonsForMassechet(masehetId));
            //we will not change the "original" data so we will create a copy of the lessons list and work with it
            ArrayList<Lesson> filteredLessons = new ArrayList<Lesson>();
            //create the task copy
            for (Lesson currLesson : allLessons) {
                // Each lesson is copied so that the duration writes in getLessonsForPage and the
                // reordering below never touch DYApp's lists.
                filteredLessons.add(new Lesson(currLesson));
            }
            //sort the lessons based on specific language
            if (null == selectedLangCodesToFilterBy) {
                //no selection by user(no preference)
                if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    Log.d(TAG, "Sort lessons to have english lessons first");
                    ArrayList<Lesson> sortedLessons = new ArrayList<Lesson>();
                    for (Lesson currLesson : filteredLessons) {
                        //trim/adapt the current string to compare
                        if (currLesson.language.toLowerCase().contains("english")) {
                            // Inserting at index 0 puts English lessons first, but in reverse of
                            // their original order: English A, B, C come out as C, B, A.
                            sortedLessons.add(0, currLesson);
                        } else {
                            sortedLessons.add(currLesson);
                        }
                    }
                    filteredLessons = sortedLessons;
                }
            }else {
                Log.d(TAG, "Should filter lessons by " + selectedLangCodesToFilterBy.size() + " languages");
                //filter by languages selected
                ArrayList<String> selectedLangLablesToFilterBy = new ArrayList<String>();
                for (String currLangCode : selectedLangCodesToFilterBy) {
                    selectedLangLablesToFilterBy.add(LangUtils.getLessonLangLableByCode(currLangCode));
                }
                ArrayList<Lesson> langFilteredLessons = new ArrayList<Lesson>();
                for (Lesson currLesson : filteredLessons) {
                    for (String currSelectedLang : selectedLangLablesToFilterBy) {
                        //compare the lang label with the lower cased lesson language
                        if (currLesson.language.toLowerCase().contains(currSelectedLang)) {
                            langFilteredLessons.add(currLesson);
                            // The break stops one lesson from being added once per matching
                            // language.
                            break;
                        }
                    }
                }
                filteredLessons = langFilteredLessons;
            }
            //filter by content type
            if (null != selectedTypeToFilterBy) {
                Log.d(TAG, "Should filter lessons by type: " + selectedTypeToFilterBy);
                ArrayList<Lesson> typeFilteredLessons = new ArrayList<Lesson>();
                for(Lesson currLesson: filteredLessons){
                    // The lesson type is lowercased but the selected type is not, so a stored
                    // value with capitals never matches.
                    if(currLesson.type.toLowerCase().contains(selectedTypeToFilterBy)){
                        typeFilteredLessons.add(currLesson);
                    }
                }
                filteredLessons = typeFilteredLessons;
            }
            //filter by Magid Shiur
            if (null != selectedMagidShiursToFilterBy) {
                Log.d(TAG, "Should filter lessons by " + selectedMagidShiursToFilterBy.size() + " Magid Shiur");
                ArrayList<Lesson> magidFilteredLessons = new ArrayList<Lesson>();
                for(Lesson currLesson: filteredLessons) {
                    for (String currMagidId : selectedMagidShiursToFilterBy) {
                        try {
                            int magidId = Integer.parseInt(currMagidId);
                            // No break here, so a saved set holding the same id in two spellings,
                            // such as "7" and "07", adds the lesson twice.
                            if (currLesson.magidShiorId == magidId) {
                                magidFilteredLessons.add(currLesson);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Could not filter by selected magid " + currMagidId);
                        }
                    }
                }
                filteredLessons = magidFilteredLessons;
            }
            //this is the result list(either a filtered or a full copy but definitely not the original list)
            result = filteredLessons;
        }
        return result;
    }

}
