/*
 * Looks up a duration for each given lesson on one page, first from JSON files kept in the app
 * files directory and then, for the lessons still missing, with one Volley request per lesson.
 * execute runs the local stage right away on the calling thread, and it removes each lesson it
 * resolves from lessonIDsToQuery. It then sends requests for the rest. Each response or error is
 * posted to callbackHandler, where it counts down serverReqCountToHandle and fills
 * durationByLessonID. Server answers are also written back to the local files. Once the count
 * reaches zero, the callback receives the map. cancel stops loops and handlers, drops the callback
 * and cancels the queued requests by tag.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.ServerLessonData;
import com.quatatra.dafyomi.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Queries further data for the given lessons, first from local kept files and then from network for
 * those the local files could not supply
 */
public class LessonsExtraDataTask {

    /**
     * Serves as the log tag and as the first part of the Volley request tag.
     */
    private static final String TAG = LessonsExtraDataTask.class.getSimpleName();

    /**
     * Filled with the lesson id and the app page, not the server page. For example, lesson 12 on
     * page 5 gives "LessonsExtra/L12/P5". The reader and updateLocal both use it, so they always
     * agree on the path.
     */
    private static final String LOCAL_FILE_BY_ID_AND_DAF_FORMAT = "LessonsExtra/L%d/P%d";
    /**
     * The four %d slots take, in order, the server masechet id, the same server page twice, and
     * the server magid id.
     */
    private static final String SERVICE_URL_FORMAT = "http://app.lessons-service.example/AjaxHandler.ashx?medialist=1&pagesize=15&page=1&massechet=%d&medaf=%d&addaf=%d&safa=&maggid=%d&chofshi=&sort=massechet&dir=1";

    /**
     * Responses and callbacks are posted here, so all server-side state changes run on this
     * handler's thread.
     */
    private final Handler callbackHandler;
    /**
     * Held weakly so that this task does not keep the caller alive. cancel swaps in an empty
     * reference, and the response listeners then stop posting.
     */
    private WeakReference<Callback> callbackWeakRef;
    private Context appContext;

    /**
     * Filled once in the constructor and read only to build each lesson's server URL.
     */
    private HashMap<Integer, Integer> masehetIDByLessonID;
    private HashMap<Integer, Integer> magidIDByLessonID;

    /** We start with all the lesson IDs to query data for, then remove those whose data was found
     * in local files, so the rest are queried from server */
    private ArrayList<Integer> lessonIDsToQuery;
    /**
     * Filled by both stages and handed to the callback as is. A 0 put from a server answer means
     * that no duration was found.
     */
    private HashMap<Integer, Integer> durationByLessonID;

    /**
     * Set in queryServerForExtraData and decreased once per non-canceled success or error.
     * Reaching zero ends the run.
     */
    private int serverReqCountToHandle;
    private LessonsDataHandlerThreadTask.LessonParams lessonParams;
    /**
     * isCanceled makes both loops stop early and makes the handlers ignore late responses.
     * isExecuting rejects a second execute while one is running.
     */
    private boolean isCanceled;
    private boolean isExecuting;


    /**
     * Duplicate lesson ids appear twice in lessonIDsToQuery, while the two id maps keep the last
     * lesson's values.
     */
    public LessonsExtraDataTask(LessonsDataHandlerThreadTask.LessonParams params,
                                ArrayList<Lesson> lessons, Callback callback, Handler callbackHandler) {
        isCanceled = false;
        callbackWeakRef = new WeakReference<>(callback);
        this.callbackHandler = callbackHandler;

        durationByLessonID = new HashMap<>();
        magidIDByLessonID = new HashMap<>();
        masehetIDByLessonID = new HashMap<>();
        lessonIDsToQuery = new ArrayList<>(lessons.size());
        for (int l = 0; l < lessons.size(); l++) {
            Lesson lesson = lessons.get(l);
            lessonIDsToQuery.add(lesson.id);
            masehetIDByLessonID.put(lesson.id, lesson.masechtId);
            magidIDByLessonID.put(lesson.id, lesson.magidShiorId);
        }

        lessonParams = params;
    }

    /**
     * Posts onExtraLessonDataQueryError when there are no lessons or the page is negative. The
     * context from the first call is kept and reused on later calls.
     */
    public void execute(Context context) {
        if (isExecuting) {
            Log.d(TAG, "cannot restart executing while in progress");
            return;
        }

        if (appContext == null) {
            // The application context is kept because queryServerForExtraData casts it to DYApp.
            appContext = context.getApplicationContext();
        }

        if (lessonIDsToQuery.size() > 0 && lessonParams.page >= 0) {
            isExecuting = true;
            isCanceled = false;
            // Runs synchronously and shrinks lessonIDsToQuery, so the size check below decides
            // whether the network is needed at all.
            queryLocalKeptForExtraData();
            if (lessonIDsToQuery.size() > 0) {
                Log.d(TAG, "Local data not enough, should query server");
                queryServerForExtraData();
            } else {
                Log.d(TAG, "Got all we need from local");
                Callback callback = callbackWeakRef.get();
                if (null != callback) {
                    // Posted, rather than called directly, so that the callback runs on the same
                    // handler thread as in the server path.
                    callbackHandler.post(() -> callback.onExtraDataQueryDone(durationByLessonID, lessonParams));
                }
            }
        } else {
            Callback callback = callbackWeakRef.get();
            if (callback != null) {
                callbackHandler.post(() -> callback.onExtraLessonDataQueryError(lessonParams));
            }
        }
    }

    private void queryLocalKeptForExtraData() {
        for (int l = 0; l < lessonIDsToQuery.size() && !isCanceled; l++) {
            int lessonId = lessonIDsToQuery.get(l);

            // The same path format as updateLocal, so a file written after a server answer is
            // found here on the next run.
            String localFileRelPath = String.format(Locale.ENGLISH, LOCAL_FILE_BY_ID_AND_DAF_FORMAT, lessonId,
                    lessonParams.page);
            File localFile = new File(appContext.getFilesDir(), localFileRelPath);
            if (localFile.exists()) {
                Log.d(TAG, "Query data for lesson id " + lessonId + " and page " + lessonParams.page
                        + " using local kept");
                try {
                    String dataTxt = FileUtils.getTextFileContent(localFile);
                    Gson gson = new Gson();

                    // Files store the server page, so a file for app page 5 must hold page 7.
                    int serverPage = ServerLessonArgsConvertor.serverPageByAppPage(lessonParams.page);
                    ServerLessonData data = gson.fromJson(dataTxt, ServerLessonData.class);
                    // Rejects file content that belongs to another lesson or page. Such a lesson
                    // stays in the list for the server.
                    if (data.appLessonId == lessonId && data.page == serverPage) {
                        // A zero duration older than one hour (3,600,000 ms) counts as stale: the
                        // lesson is not put, so it stays queued for the server, and updateLocal
                        // later rewrites the file. A fresh zero is accepted as is.
                        if (data.duration == 0 &&
                                System.currentTimeMillis() - data.timeStampMillis  >= 60 * 60 * 1000) {

                            Log.w(TAG, "Local data for id:" + lessonId + " and page:" + serverPage +
                                    " is invalid");
                            // We will ask server and update local file
                        } else {
                            durationByLessonID.put(lessonId, data.duration);
                        }
                    } else {
                        Log.e(TAG, "We got a mismatch in local, expected id:" + lessonId +
                                " and page:" + serverPage + " but actual got id:" + data.appLessonId +
                                " and page:" + data.page);
                    }
                } catch (Exception e) {
                    // Any read or parse failure, including a null result, leaves the lesson to the
                    // server.
                    Log.e(TAG, "Could not get extra data from local due to " + e);
                }
            }
        }

        // Removing after the loop keeps the loop indexes valid. Passing an Integer selects
        // ArrayList.remove(Object), so the id value is removed rather than the element at that
        // index.
        for (Integer lessonIDHandledLocally : durationByLessonID.keySet()) {
            lessonIDsToQuery.remove(lessonIDHandledLocally);
        }
    }

    private void queryServerForExtraData() {
        RequestQueue volleyReqQueue = ((DYApp) appContext).getVolleyReqQueue();
        // Counts every queued lesson before any request is sent, so an early answer cannot bring
        // the count to zero too soon.
        serverReqCountToHandle = lessonIDsToQuery.size();
        for (int l = 0; l < lessonIDsToQuery.size() && !isCanceled; l++) {
            askExtraDataForLesson(lessonIDsToQuery.get(l), volleyReqQueue);
        }
    }

    private void askExtraDataForLesson(int lessonToAskPageAboutId, RequestQueue reqQueue) {
        // A missing id becomes -1 and still goes through the converter.
        Integer masechetId = masehetIDByLessonID.get(lessonToAskPageAboutId);
        Integer magidId = magidIDByLessonID.get(lessonToAskPageAboutId);

        // For example, app masechet 3, page 5 and magid 90 give 285, 7, 7 and 90.
        String reqUrl = String.format(Locale.ENGLISH, SERVICE_URL_FORMAT,
                ServerLessonArgsConvertor.serverMasehetIdByAppId((masechetId == null ? -1 : masechetId)),
                ServerLessonArgsConvertor.serverPageByAppPage(lessonParams.page),
                ServerLessonArgsConvertor.serverPageByAppPage(lessonParams.page),
                ServerLessonArgsConvertor.serverMagidIdForAppId((magidId == null ? -1 : magidId)));

        Log.d(TAG, "going to query server for lesson id " + lessonToAskPageAboutId + " on page " + lessonParams.page +
                " with url " + reqUrl);
        // Both listeners only post work to callbackHandler, and only while a callback is still
        // held, so nothing runs for a response that arrives after cancel.
        StringRequest req = new com.android.volley.toolbox.StringRequest(reqUrl, response -> {
            Callback callback = callbackWeakRef.get();
            if (null != callback) {
                callbackHandler.post(() -> handleSuccessfulResponse(response, lessonToAskPageAboutId));
            }

        }, error -> {
            Callback callback = callbackWeakRef.get();
            if (null != callback) {
                callbackHandler.post(() -> handleBadResponse(error));
            }
        });

        // All requests of this task share one tag, so cancel can drop them together with
        // cancelAll.
        req.setTag(getVolleyReqTag());
        // Uses a 3000 ms timeout and one retry. The 0.5 backoff multiplier raises the retry's
        // timeout to 4500 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(3000, 1, (float) 0.5));
        reqQueue.add(req);
    }

    private void handleSuccessfulResponse(String response, int lessonToAskPageAboutId) {
        Log.d(TAG, "Request ended with some data in response");
        // Canceled responses are not counted, so no done callback follows a cancel.
        if (isCanceled) {
            Log.d(TAG, "Request got canceled so skip success notifying");
            return;
        }

        serverReqCountToHandle--;

        try {
            Gson gson = new Gson();
            ServerLessonData[] dataList = gson.fromJson(response, ServerLessonData[].class);
            ServerLessonData serverLessonData = null;
            // Take the first item having a duration, or the last one if none has
            for (int i = 0; i < dataList.length && (serverLessonData == null || serverLessonData.duration == 0); i++) {
                serverLessonData = dataList[i];
            }
            if (serverLessonData != null) {
                durationByLessonID.put(lessonToAskPageAboutId, serverLessonData.duration);

                // Stamping the lesson id and time lets the kept file pass the id check and the
                // one-hour rule on the next local read.
                serverLessonData.appLessonId = lessonToAskPageAboutId;
                serverLessonData.timeStampMillis = System.currentTimeMillis();
                updateLocal(lessonToAskPageAboutId, serverLessonData);

            } else {
                Log.w(TAG, "No actual duration found in server response for id " + lessonToAskPageAboutId);
                // Marks the lesson as answered with 0.
                durationByLessonID.put(lessonToAskPageAboutId, 0); // used as null
            }

        } catch(Exception e) {
            // The request was already counted, so a response that fails to parse leaves this
            // lesson with no entry in the map.
            Log.e(TAG, "Could not parse extra data as JSON due to: " + e.getMessage());
        }

        // Called directly because this already runs on callbackHandler's thread.
        if (serverReqCountToHandle <= 0) {
            isExecuting = false;
            Log.d(TAG, "done querying for all lessons");
            Callback callback = callbackWeakRef.get();
            if (callback != null) {
                callback.onExtraDataQueryDone(durationByLessonID, lessonParams);
            } else {
                Log.e(TAG, "No callback to notify that all lesson data is ready");
            }
        }
    }

    /**
     * Replaces any old file for the lesson and page. Every failure is only logged, and the
     * duration already put in the map stands.
     */
    private void updateLocal(int lessonId, ServerLessonData dataToWrite) {
        try {
            String localFileRelPath = String.format(Locale.ENGLISH, LOCAL_FILE_BY_ID_AND_DAF_FORMAT, lessonId,
                    lessonParams.page);
            File localFile = new File(appContext.getFilesDir(), localFileRelPath);
            if (localFile.exists()) {
                Log.w(TAG, "Local data for lesson id " + lessonId + " and page " + lessonParams.page
                        + " already exists but properly invalid so re-create");
                localFile.delete();
            }

            // This is the "LessonsExtra/L<id>" directory, created on first use.
            File subDir = new File(localFile.getParent());
            if (!subDir.exists()) {
                if (!subDir.mkdirs()) {
                    Log.e(TAG, "Could not make the needed sub directory for local data files");
                    return;
                }
            }
            // createNewFile returns false if the file already exists, which can happen if it
            // appears after the delete above.
            if (!localFile.createNewFile()) {
                Log.e(TAG, "Could not create new local file for id " + lessonId);
                return;
            }

            Gson gson = new Gson();
            String json = gson.toJson(dataToWrite);
            FileUtils.copy(json, localFile);
        } catch (Exception e) {
            // No big deal if not kept local but still log
            Log.e(TAG, "Could not make local data copy for lesson id " + lessonId +
                    " due to: " + e);
        }

    }

    /**
     * An error counts as one handled request but puts nothing in the map, so the lesson has no
     * entry in the result.
     */
    private void handleBadResponse(VolleyError error) {
        Log.e(TAG, "Request ended with error in response: " + error.getMessage());
        if (isCanceled) {
            Log.d(TAG, "Request got canceled so skip error notifying");
            return;
        }

        serverReqCountToHandle--;

        if (serverReqCountToHandle <= 0) {
            isExecuting = false;
            Log.d(TAG, "done querying for all lessons");
            // The callback may be gone by the time this posted handler runs, so check it again.
            Callback callback = callbackWeakRef.get();
            if (callback != null) {
                callback.onExtraDataQueryDone(durationByLessonID, lessonParams);
            } else {
                Log.e(TAG, "No callback to notify that all lesson data is ready");
            }
        }
    }

    /**
     * With masehetId 3, page 5 and magidId 7 this gives "LessonsExtraDataTask|3|5|7". Tasks built
     * with equal params share the tag.
     */
    private String getVolleyReqTag() {
        int masechetId = (lessonParams != null ? lessonParams.masehetId : -1);
        int magidId = (lessonParams != null ? lessonParams.magidId : -1);
        int page = (lessonParams != null ? lessonParams.page : -1);
        return String.format(Locale.ENGLISH, "%s|%d|%d|%d",
                TAG, masechetId, page, magidId);
    }

    private static class ServerLessonArgsConvertor {
        /**
         * Added to the app masechet id, so 3 becomes 285.
         */
        private static final int SEVER_MASECHET_OFFSET = 282;
        /**
         * The bounds span 84 to 145, which is 62 ids, matching the array length.
         */
        private static final int MIN_ID_TO_MAP_IN_RANGE = 84;
        private static final int MAX_ID_TO_MAP_IN_RANGE = 145;
        private static final int SERVER_PAGE_OFFSET = 2;

        private static final int NO_MAP = -1;
        /**
         * Every slot starts as NO_MAP. Only the slots set below remap an id.
         */
        private static int[] APP_ID_TO_WEB_ID_MAP = new int[62];

        static {
            for (int i = 0; i < APP_ID_TO_WEB_ID_MAP.length; i++) {
                APP_ID_TO_WEB_ID_MAP[i] = NO_MAP;
            }

            APP_ID_TO_WEB_ID_MAP[0] = 20;
            APP_ID_TO_WEB_ID_MAP[1] = 20;

            APP_ID_TO_WEB_ID_MAP[2] = 42;
            APP_ID_TO_WEB_ID_MAP[3] = 42;

            APP_ID_TO_WEB_ID_MAP[4] = 69;
            APP_ID_TO_WEB_ID_MAP[5] = 69;

            APP_ID_TO_WEB_ID_MAP[7] = 76;

            APP_ID_TO_WEB_ID_MAP[8] = 36;
            APP_ID_TO_WEB_ID_MAP[9] = 36;

            APP_ID_TO_WEB_ID_MAP[14] = 98;
            APP_ID_TO_WEB_ID_MAP[47] = 98;

            APP_ID_TO_WEB_ID_MAP[15] = 16;
            APP_ID_TO_WEB_ID_MAP[16] = 16;

            APP_ID_TO_WEB_ID_MAP[19] = 102;
            APP_ID_TO_WEB_ID_MAP[20] = 102;

            APP_ID_TO_WEB_ID_MAP[29] = 110;
            APP_ID_TO_WEB_ID_MAP[30] = 110;

            APP_ID_TO_WEB_ID_MAP[32] = 115;
            APP_ID_TO_WEB_ID_MAP[33] = 115;

            APP_ID_TO_WEB_ID_MAP[48] = 127;
            APP_ID_TO_WEB_ID_MAP[49] = 127;

            APP_ID_TO_WEB_ID_MAP[51] = 123;
            APP_ID_TO_WEB_ID_MAP[52] = 123;
            APP_ID_TO_WEB_ID_MAP[61] = 123;
            APP_ID_TO_WEB_ID_MAP[60] = 123;
        }

        /**
         * 84 maps through index 0 to 20. 90 maps through index 6, which is NO_MAP, so it stays 90.
         * Ids outside 84 to 145, such as -1, pass through unchanged.
         */
        static int serverMagidIdForAppId(int appMagidId) {
            int serverMagidId = appMagidId;

            if (appMagidId >= MIN_ID_TO_MAP_IN_RANGE && appMagidId <= MAX_ID_TO_MAP_IN_RANGE &&
                    APP_ID_TO_WEB_ID_MAP[appMagidId - MIN_ID_TO_MAP_IN_RANGE] != NO_MAP) {

                serverMagidId = APP_ID_TO_WEB_ID_MAP[appMagidId - MIN_ID_TO_MAP_IN_RANGE];
            }

            return serverMagidId;
        }

        static int serverMasehetIdByAppId(int appMasehetId) {
            return appMasehetId + SEVER_MASECHET_OFFSET;
        }

        /**
         * Adds 2, so app page 5 becomes server page 7.
         */
        static int serverPageByAppPage(int appPage) {
            return appPage + SERVER_PAGE_OFFSET;
        }
    }

    /**
     * Any context works, since only its application DYApp is used to reach the queue. The tag
     * matches the one set in askExtraDataForLesson because lessonParams never changes after the
     * constructor.
     */
    public void cancel(Context context) {
        isCanceled = true;
        isExecuting = false;
        callbackWeakRef = new WeakReference<>(null);
        ((DYApp)context.getApplicationContext()).getVolleyReqQueue().cancelAll(getVolleyReqTag());
    }

    public interface Callback {
        /**
         * Receives the task's own map, which holds one entry per lesson resolved locally or
         * answered by the server.
         */
        void onExtraDataQueryDone(HashMap<Integer, Integer> durationByLessonDesc,
                                  LessonsDataHandlerThreadTask.LessonParams queryParams);
        void onExtraLessonDataQueryError(LessonsDataHandlerThreadTask.LessonParams queryParams);
    }
}
