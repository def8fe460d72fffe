/*
 * Runs a background pipeline that loads lessons, applies the user's saved filter preferences,
 * optionally attaches durations, and hands the resulting list to a weakly held callback on the
 * main thread. A fetch call clears pending work and queues a first message. Each stage's handler
 * then queues the next, passing the sort type in arg1 and the lesson parameters as JSON in a
 * shared Bundle: preferences, database load, filtering, then either a duration query (masehet
 * sort) or direct delivery (magid sort). Filter preferences and the filtered list live in fields
 * shared between stages and the duration callbacks. The thread must be started and its looper
 * prepared before any fetch or reset call, since the handler is created only then.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.utils.LangUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Fetch lessons and prepare them for adapter to show
 */
public class LessonsDataHandlerThreadTask extends HandlerThread implements LessonsExtraDataTask.Callback {

    /**
     * Bundle keys: the lesson parameters travel as a JSON string, and after the database stage the
     * loaded lessons ride in the same Bundle as a parcelable list.
     */
    public static final String MSG_DATA_STRING_KEY_LESSON_PARAMS = "LessonsDataHandlerThreadTask.LESSON_PARAMS";
    public static final String MSG_DATA_PARCELABLE_ARRAY_KEY_LESSONS_LIST = "LessonsDataHandlerThreadTask.LESSONS_LIST";
    public static final String MSG_DATA_INT_KEY_SORT_TYPE = "LessonsDataHandlerThreadTask.SORT_TYPE";

    private static final String TAG = LessonsDataHandlerThreadTask.class.getSimpleName();

    /**
     * Sort type carried in each message's arg1 through every stage; only the masehet value leads
     * to the duration query.
     */
    public static final int ARG1_SORT_TYPE_MAGID = 1;
    public static final int ARG1_SORT_TYPE_MASEHET = 2;

    /**
     * Message what codes for the pipeline stages; they run in the order each handler queues the
     * next (prefs, DB, filter, duration), not in numeric order.
     */
    public static final int WHAT_STATE_FETCH_USER_PREFS = 1;
    public static final int WHAT_STATE_FETCH_FROM_DB = 2;
    public static final int WHAT_STATE_QUERY_LESSONS_DURATION = 3;
    public static final int WHAT_STATE_FILTER = 4;

    /**
     * Held weakly so this long-lived thread does not keep the receiver alive; once it is
     * collected, the notify methods only log a warning.
     */
    private WeakReference<Callback> callbackWeakRef;
    private Handler handler;
    /**
     * Application context taken from the latest fetch call, so it outlives any activity passed in.
     */
    private Context appContext;

    /**
     * Result of the latest filter stage, written on this thread and later read on the main thread
     * inside the runnable posted by notifyBack; each fetch call first replaces it with an empty
     * list.
     */
    private ArrayList<Lesson> filteredLessonsToShow;
    /**
     * Set true by each fetch and false by reset; checked when a posted result runs on the main
     * thread, so a reset after posting still suppresses delivery.
     */
    private boolean shouldNotifyBack;

    // used to filter lessons show if chosen by user
    private Set<String> selectedLangCodesToFilterBy;
    /**
     * A null value in any of these three fields means the preference was never saved, and that
     * filter step is skipped.
     */
    private String selectedTypeToFilterBy;
    private Set<String> selectedMagidShiursToFilterBy;

    /**
     * Duration query in flight for the masehet sort; cancelled when a newer query starts, when a
     * fetch begins, or when reset runs.
     */
    private LessonsExtraDataTask currentLessonsExtraDataTask;

    public interface Callback {
        void onLessonsDataReady(ArrayList<Lesson> lessons, int masehetId, int page, int magidId);

        void onLessonsQueryError(int masehetId, int page, int magidId);
    }

    /**
     * Background priority keeps lesson loading from competing with the UI thread.
     */
    public LessonsDataHandlerThreadTask() {
        super(TAG, Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is bound to this thread's looper, so all stages run one at a time on this
        // background thread.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_STATE_FETCH_USER_PREFS:
                        // fetch need data from user prefs and then continue to STATE_FETCH_FROM_DB
                        fetchRelevantUserPreferences();

                        // arg1 keeps the sort type, and the original Bundle, holding the params
                        // JSON, is carried forward unchanged.
                        Message msgFetchFromDb = obtainMessage(WHAT_STATE_FETCH_FROM_DB, msg.arg1, 0/*not used*/);
                        msgFetchFromDb.setData(msg.getData());
                        sendMessage(msgFetchFromDb);
                        break;
                    case WHAT_STATE_FETCH_FROM_DB:
                        int sortType = msg.arg1;
                        Bundle bundle = msg.getData();

                        String lessonParamsJson = bundle.getString(MSG_DATA_STRING_KEY_LESSON_PARAMS);
                        // A missing params string stops the pipeline; the error callback then
                        // receives default params whose ids and page are all -1.
                        if (lessonParamsJson == null) {
                            notifyBackError(LessonParams.noParams());
                        } else {
                            LessonParams lessonParams = LessonParams.fromJsonString(lessonParamsJson);
                            // Magid sort loads all audio lessons regardless of params; masehet
                            // sort loads only the masehetId given.
                            ArrayList<Lesson> lessonsFromDb = lessonsBy(sortType, lessonParams);

                            Message msgFilterLessons = obtainMessage(WHAT_STATE_FILTER, sortType, 0);

                            // The lessons are added to the same Bundle, so the filter stage
                            // receives both the list and the params JSON.
                            bundle.putParcelableArrayList(MSG_DATA_PARCELABLE_ARRAY_KEY_LESSONS_LIST, lessonsFromDb);
                            msgFilterLessons.setData(bundle);
                            sendMessage(msgFilterLessons);
                        }
                        break;
                    case WHAT_STATE_FILTER:
                        Bundle bundleInFilter = msg.getData();
                        ArrayList<Lesson> lessonsFromDb = bundleInFilter.getParcelableArrayList(MSG_DATA_PARCELABLE_ARRAY_KEY_LESSONS_LIST);
                        // The params string is present here because the database stage only
                        // continues when it was non-null.
                        String lessonParamsJsonInFilter = bundleInFilter.getString(MSG_DATA_STRING_KEY_LESSON_PARAMS);

                        LessonParams lessonParams = LessonParams.fromJsonString(lessonParamsJsonInFilter);
                        // Filtering stores its result in filteredLessonsToShow rather than in the
                        // Bundle, so the next stage and the callbacks read that field.
                        filterLessons(lessonsFromDb, lessonParams);

                        Message msgQueryDuration = obtainMessage(WHAT_STATE_QUERY_LESSONS_DURATION, msg.arg1, 0);
                        msgQueryDuration.setData(bundleInFilter);
                        sendMessage(msgQueryDuration);
                        break;
                    case WHAT_STATE_QUERY_LESSONS_DURATION:
                        String lessonParmasJsonInQueryDuration = msg.getData().getString(MSG_DATA_STRING_KEY_LESSON_PARAMS);
                        LessonParams lessonParamsInQueryDuration = LessonParams.fromJsonString(lessonParmasJsonInQueryDuration);
                        // Durations are only fetched for the masehet sort; the magid sort delivers
                        // the filtered list straight away.
                        if (ARG1_SORT_TYPE_MASEHET == msg.arg1) {
                            // only mesechet is allowed to duration query
                            queryExtraDataForLessonsOnPage(lessonParamsInQueryDuration);
                        } else {
                            // for magid just notify back
                            notifyBack(lessonParamsInQueryDuration);
                        }
                        break;
                }
            }
        };
    }

    private ArrayList<Lesson> lessonsBy(int sortType, LessonParams params) {
        ArrayList<Lesson> result;
        // Any sort type other than magid falls through to the masehet lookup.
        if (sortType == ARG1_SORT_TYPE_MAGID) {
            // fetch only lesson with audio by magids
            result = DYApp.getMegidimOnlyAudio();
        } else {
            // fetch lesson for masechet
            result = DYApp.getLessonsForMassechet(params.masehetId);
        }

        return result;
    }

    private void fetchRelevantUserPreferences() {
        // fetch all relevant user preferences for filtering lessons
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Each key comes from string resources; a preference that was never set yields null, which
        // filterLessons treats as no filter.
        this.selectedLangCodesToFilterBy = shared.getStringSet(appContext.getString(R.string.settings_filter_lessons_by_lang_all_selected_key), null);
        this.selectedTypeToFilterBy = shared.getString(appContext.getString(R.string.settings_filter_lessons_by_type_selected_key), null);
        this.selectedMagidShiursToFilterBy = shared.getStringSet(appContext.getString(R.string.settings_filter_lessons_by_magid_all_selected_key), null);
    }

    private void queryExtraDataForLessonsOnPage(LessonParams lessonParams) {
        // Only one duration query is tracked, so an unfinished one is cancelled before the field
        // is overwritten with the new task.
        if (currentLessonsExtraDataTask != null) {
            // in case we didn't get to finish previous query - cancel
            currentLessonsExtraDataTask.cancel(appContext);
        }

        // start query for new duration of file for the masechet and page in lessonParams
        currentLessonsExtraDataTask = new LessonsExtraDataTask(lessonParams, filteredLessonsToShow, this, handler);
        // The new task gets the current filtered list and this handler; its results come back
        // through onExtraDataQueryDone or onExtraLessonDataQueryError.
        currentLessonsExtraDataTask.execute(appContext);
    }

    private void filterLessons(ArrayList<Lesson> lessonsToShow, LessonParams lessonParams) {
        // see if we should sort with english lessons first
        if (selectedLangCodesToFilterBy == null && Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            Log.d(TAG, "Sort lessons to have english lessons first");
            ArrayList<Lesson> reSortedLessonsToShow = new ArrayList<>();

            for (Lesson lesson : lessonsToShow) {
                if (lesson.language.toLowerCase().contains("english")) {
                    // Inserting each English match at index 0 reverses their relative order:
                    // lessons E1, H1, E2 become E2, E1, H1.
                    reSortedLessonsToShow.add(0, lesson);
                } else {
                    reSortedLessonsToShow.add(lesson);
                }
            }

            lessonsToShow = reSortedLessonsToShow;
        }

        // check if need to filter by lang
        if (selectedLangCodesToFilterBy != null) {
            Log.d(TAG, "Should filter lessons by " + selectedLangCodesToFilterBy.size() + " languages");
            ArrayList<String> labelsOfSelectedLang = new ArrayList<>();
            for (String selectedLangCode : selectedLangCodesToFilterBy) {
                // Codes are turned into labels, and each label is searched as a substring of the
                // lowercased lesson language.
                labelsOfSelectedLang.add(LangUtils.getLessonLangLableByCode(selectedLangCode));
            }

            ArrayList<Lesson> filteredLessons = new ArrayList<>();
            for (Lesson lesson : lessonsToShow) {
                for (String langLabel : labelsOfSelectedLang) {
                    if (lesson.language.toLowerCase().contains(langLabel)) {
                        filteredLessons.add(lesson);
                        // The break stops after the first matching label, so a lesson is added
                        // once even if it matches several languages.
                        break;
                    }
                }
            }

            lessonsToShow = filteredLessons;
        }

        // check if need to filter by type
        if (selectedTypeToFilterBy != null) {
            Log.d(TAG, "Should filter lessons by type: " + selectedTypeToFilterBy);
            ArrayList<Lesson> filteredLessons = new ArrayList<>();

            for (Lesson lesson : lessonsToShow) {
                // Type matching is a substring test of the saved value, as stored, against the
                // lowercased lesson type.
                if (lesson.type.toLowerCase().contains(selectedTypeToFilterBy)) {
                    filteredLessons.add(lesson);
                }
            }

            lessonsToShow = filteredLessons;
        }

        // check if need to filter by Magid Shiur
        if (selectedMagidShiursToFilterBy != null) {
            Log.d(TAG, "Should filter lessons by " + selectedMagidShiursToFilterBy.size() + " Magid Shiur");
            ArrayList<Lesson> filteredLessons = new ArrayList<>();
            for (Lesson lesson : lessonsToShow) {
                for (String selectedMagidId : selectedMagidShiursToFilterBy) {
                    try {
                        // Each selected id is parsed again for every lesson; an id that is not a
                        // number is logged and skipped rather than aborting the filter.
                        int magidId = Integer.parseInt(selectedMagidId);
                        if (lesson.magidShiorId == magidId) {
                            filteredLessons.add(lesson);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Could not filter by selected magid " + selectedMagidId);
                    }
                }
            }

            lessonsToShow = filteredLessons;
        }

        // The final list is published to the field used when the duration task is created and read
        // by notifyBack.
        filteredLessonsToShow = lessonsToShow;
    }

    /**
     * set callback to notify there is data to show
     */
    public void setCallback(Callback callback) {
        // A null argument clears the existing reference instead of replacing it, so the notify
        // methods then find no callback.
        if (callback != null) {
            callbackWeakRef = new WeakReference<>(callback);
        } else {
            callbackWeakRef.clear();
        }
    }

    /**
     * Called from the requesting thread: it resets the flag and the result list, drops queued
     * stage messages, and starts a new pipeline with the magid sort type.
     */
    public void fetchLessonsForSortByMagid(Context context, LessonParams lessonParams) {
        Log.d(TAG, "Asked to fetch lessons data for sort by magid");
        shouldNotifyBack = true;
        appContext = context.getApplicationContext();

        resetCurrentLessonsExtraDataTask();

        filteredLessonsToShow = new ArrayList<>();

        // Removing queued messages abandons any earlier request still waiting between stages.
        handler.removeCallbacksAndMessages(null);

        Message msg = handler.obtainMessage(WHAT_STATE_FETCH_USER_PREFS, ARG1_SORT_TYPE_MAGID, 0);
        Bundle bundle = new Bundle();
        // Params are serialized with Gson so they can travel in the Bundle as a plain string.
        bundle.putString(MSG_DATA_STRING_KEY_LESSON_PARAMS, lessonParams.toJsonString());
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Same as the magid fetch except for the sort type in arg1, which later selects the masehet
     * lookup and the duration query.
     */
    public void fetchLessonsForSortByMasehet(Context context, LessonParams lessonParams) {
        Log.d(TAG, "Asked to fetch lessons data for sort by Masehet");
        shouldNotifyBack = true;
        appContext = context.getApplicationContext();

        resetCurrentLessonsExtraDataTask();

        filteredLessonsToShow = new ArrayList<>();

        handler.removeCallbacksAndMessages(null);

        Message msg = handler.obtainMessage(WHAT_STATE_FETCH_USER_PREFS, ARG1_SORT_TYPE_MASEHET, 0);
        Bundle bundle = new Bundle();
        bundle.putString(MSG_DATA_STRING_KEY_LESSON_PARAMS, lessonParams.toJsonString());
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Notify callback there was an error
     */
    public void notifyBackError(final LessonParams lessonParams) {
        // The callback is read now, but shouldNotifyBack is read later on the main thread, so a
        // reset in between drops the error.
        final LessonsDataHandlerThreadTask.Callback callbackToNotifyBack = callbackWeakRef.get();
        if (callbackToNotifyBack != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shouldNotifyBack) {
                    callbackToNotifyBack.onLessonsQueryError(lessonParams.masehetId, lessonParams.page, lessonParams.magidId);
                }
            });
        } else {
            Log.w(TAG, "No callback object to notify about error while querying lessons");
        }
    }

    @Override
    public void onExtraDataQueryDone(HashMap<Integer, Integer> durationItemsList, LessonParams lessonParams) {
        Log.d(TAG, "Got " + durationItemsList.size() + " duration items for " + filteredLessonsToShow.size() + " lessons about to show");
        Log.d(TAG, "Update lessons with extra data and notify back");

        // update lessons with duration data
        for (Lesson lesson : filteredLessonsToShow) {
            Integer duration = durationItemsList.get(lesson.id);
            if (duration != null) {
                lesson.durationSeconds = duration;
            }
        }

        notifyBack(lessonParams);
    }

    @Override
    public void onExtraLessonDataQueryError(LessonParams lessonParams) {
        // A failed duration query still delivers the filtered list, just without updated
        // durations.
        Log.w(TAG, "Failed getting extra data for lessons, just notify back");
        notifyBack(lessonParams);
    }

    private void notifyBack(final LessonParams lessonParams) {
        final LessonsDataHandlerThreadTask.Callback callbackToNotifyBack = callbackWeakRef.get();
        if (callbackToNotifyBack != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shouldNotifyBack) {
                    // The list is read from the field when the runnable runs on the main thread,
                    // not when it was posted, and is passed along with the request's masehet, page
                    // and magid.
                    callbackToNotifyBack.onLessonsDataReady(filteredLessonsToShow, lessonParams.masehetId, lessonParams.page, lessonParams.magidId);
                }
            });
        } else {
            Log.w(TAG, "No callback object to notify about lessons data");
        }
    }

    /**
     * Drops pending stages, suppresses any already-posted results and cancels the duration query;
     * the next fetch call sets shouldNotifyBack back to true.
     */
    public void reset() {
        Log.d(TAG, "Inside reset");
        handler.removeCallbacksAndMessages(null);
        shouldNotifyBack = false;
        resetCurrentLessonsExtraDataTask();
    }

    private void resetCurrentLessonsExtraDataTask() {
        if (currentLessonsExtraDataTask != null) {
            // Uses appContext from the latest fetch; a task only exists after some fetch has set
            // that context.
            currentLessonsExtraDataTask.cancel(appContext);
            currentLessonsExtraDataTask = null;
        }
    }

    /**
     * Class to hold parameters for fetching lessons
     */
    public static class LessonParams {
        /**
         * -1 marks an unset value for each of the three fields below, and a new instance starts
         * with all three unset.
         */
        public static final int NO_MASEHET = -1;
        public static final int NO_MAGID = -1;
        public static final int NO_PAGE = -1;
        public static final int MASEHET_NIDA_ID = 40;

        public int magidId;
        public int masehetId;
        public int page;

        public LessonParams() {
            magidId = NO_MAGID;
            masehetId = NO_MASEHET;
            page = NO_PAGE;
        }

        public String toJsonString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        /**
         * Compares against raw values in magid, masehet, page order; it overloads rather than
         * overrides Object.equals.
         */
        public boolean equals(int magidId, int masehet, int page) {
            return (this.magidId == magidId
                    && this.masehetId == masehet
                    && this.page == page);
        }

        /**
         * True only when all three fields differ from -1.
         */
        public boolean hasMasehetMagidAndPageSet() {
            return this.masehetId != NO_MASEHET
                    && this.magidId != NO_MAGID
                    && this.page != NO_PAGE;
        }

        public void reset() {
            this.magidId = NO_MAGID;
            this.masehetId = NO_MASEHET;
            this.page = NO_PAGE;
        }

        public static LessonParams fromJsonString(String jsonString) {
            Gson gson = new Gson();
            // Gson builds the instance from the JSON fields; a null input string yields null.
            return gson.fromJson(jsonString, LessonParams.class);
        }

        /**
         * Returns default params with all three values at -1, as used for the error report when no
         * params were sent.
         */
        public static LessonParams noParams() {
            return new LessonParams();
        }
    }
}
