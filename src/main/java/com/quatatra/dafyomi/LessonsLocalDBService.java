/*
 * Runs a started and bindable Android service that saves lessons for offline use, deletes saved
 * ones, and answers queries about them from the app's SavedLesson table. Download and delete
 * requests arrive as start intents and go to a background HandlerThread worker as handler
 * messages. For downloads, the worker enqueues a DownloadManager request into the app's external
 * files directory and records a pending row. When the download completes, it moves the file into
 * private storage, marks the row saved and sends a local broadcast. The service stops itself only
 * once no save is pending, and waits for unbind if a client is bound. The query methods run on
 * whatever thread calls them through the LocalBinder.
 */
package com.quatatra.dafyomi;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.LessonDetails;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

//downloads, records and deletes locally saved lessons
public class LessonsLocalDBService extends Service {

    private static final String TAG = LessonsLocalDBService.class.getSimpleName();

    /**
     * Serialises download, cancel and delete work on one background looper; the download-complete
     * receiver is registered with this thread's handler, so completions are also handled here, in
     * order with the other messages.
     */
    private static class SavedLessonsWorker extends HandlerThread {

        private static final String TAG = SavedLessonsWorker.class.getSimpleName();
        /**
         * Bundle keys shared by the static downloadLesson helpers, which fill the bundle, and
         * handleDownload, which reads it back.
         */
        private static final String DOWNLOAD_DATA_URL_KEY = "SavedLessonsWorker.download_data_url";
        private static final String DOWNLOAD_DATA_MAGID_ID_KEY = "SavedLessonsWorker.download_magid_id";
        private static final String DOWNLOAD_DATA_MASEHET_ID_KEY = "SavedLessonsWorker.download_masehet_id";
        private static final String DOWNLOAD_DATA_PAGE_KEY = "SavedLessonsWorker.download_data_page";
        private static final String DOWNLOAD_DATA_LESSON_TYPE = "SavedLessonsWorker.download_lesson_type";
        /**
         * Slots of the three-int array carried as Message.obj for a delete; delete() writes it and
         * handleMessage reads it with the same indices.
         */
        private static final int DELETE_LESSON_MAGID_ID_INDEX = 0;
        private static final int DELETE_LESSON_MASECHET_ID_INDEX = 1;
        private static final int DELETE_LESSON_PAGE_INDEX = 2;

        //Worker messages define
        private static final int MSG_DOWNLOAD = 1;
        /**
         * Sent only by quit(), so the worker's last handled message cancels what is still pending
         * before the looper ends.
         */
        private static final int MSG_CANCEL_ALL_ONGOING_DOWNLOADS = 2;
        private static final int MSG_DELETE_SAVED_LESSON = 3;

        /**
         * Weak, so the worker thread does not keep the service reachable; every handler reads it
         * again and skips the work when it has been cleared.
         */
        private WeakReference<LessonsLocalDBService> srvContextWeakRef;
        private Handler selfHandler;
        /**
         * Set once by quit() and never reset; afterwards download() and delete() refuse new work,
         * and queued downloads and completions are ignored.
         */
        private AtomicBoolean isQuiting;
        /**
         * Registered in handleDownload only when no save was pending, and unregistered on
         * completion once none remain, so it is registered at most once at a time.
         */
        private BroadcastReceiver downloadCompleteReceiver;

        /**
         * The worker must still have start() called before download() or delete(), because that is
         * where selfHandler is created.
         */
        private SavedLessonsWorker(final LessonsLocalDBService context) {
            super(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            srvContextWeakRef = new WeakReference<>(context);
            isQuiting = new AtomicBoolean(false);
            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Got download manager event, check if relevant");
                    String action = intent.getAction();
                    if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        // A missing extra yields 0, which is then looked up like any other id and
                        // simply matches no pending row.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        Log.d(TAG, "Got download completed event for id: " + downloadId);
                        handleDownloadCompletedForId(downloadId);
                    }
                }

            };
        }

        /**
         * Finds the pending row that the finished download belongs to and moves the file into
         * private storage. On success the row is marked saved and a success broadcast goes out; on
         * failure the row is deleted and a failure broadcast goes out. Whether or not a row
         * matched, it then checks whether any save is still pending, and if none is, it
         * unregisters the receiver and asks the service to stop. A completion for an id with no
         * pending row therefore only triggers that check.
         */
        private void handleDownloadCompletedForId(long downloadId) {
            if(!isQuiting.get()) {
                //    find in DB item's record for this download id
                LessonsLocalDBService srv = srvContextWeakRef.get();
                if(srv != null) {
                    DYApp app = (DYApp)srv.getApplicationContext();
                    SavedLesson savePendingLesson =
                            app.getExtraAppDBHelper().getSavePendingLessonBy(downloadId);
                    if(savePendingLesson != null) {
                        Log.d(TAG, "Found matching save pending lesson by download id");
                        //  copy downloaded resource into private directory
                        if(moveFileFromPublicToPrivate(srv, savePendingLesson)) {
                            app.getExtraAppDBHelper().updatePendingSavedLessonAsSaved(downloadId);
                            notifyDownloadSucceeded(srv, savePendingLesson);
                        } else {
                            //    failure
                            Log.e(TAG, "Failed copy from private storage to public storage, so cancel and notify");
                            app.getExtraAppDBHelper().deleteSavedLesson(savePendingLesson);
                            notifyDownloadFailed(srv, savePendingLesson);
                        }
                    }
                    // This check comes after the row is updated or deleted, so the lesson just
                    // finished no longer counts as pending.
                    if(!app.getExtraAppDBHelper().isAnyLessonSavePending()) {
                        Log.d(TAG, "No more downloads so unregister and stop");
                        srv.unregisterReceiver(downloadCompleteReceiver);
                        srv.stopIfNoBound();
                    }
                } else {
                    Log.e(TAG, "Cannot add lesson when service is off");
                }

            }
        }

        /**
         * Copies the file that DownloadManager wrote under getExternalFilesDir(null) to the
         * lesson's private path and returns the result of the copy. Any old private file is
         * deleted first, so stale content never survives. The public file is deleted after the
         * copy even if the copy reported false, but it is left in place if the copy threw.
         */
        private boolean moveFileFromPublicToPrivate(LessonsLocalDBService srv, SavedLesson savedLesson) {
            File publicFile = new File(srv.getExternalFilesDir(null), savedLesson.filePath);
            File privateFile = savedLesson.fullFilePath(srv);
            if(privateFile.exists()) {
                Log.d(TAG, "Delete old existing internal file before copying current content");
                privateFile.delete();
            }
            boolean isSuccess = false;
            try {
                isSuccess = FileUtils.copy(publicFile, privateFile);
                publicFile.delete();
            } catch(Exception e) {
                Log.e(TAG, "Failed moving downloaded file to private storage due to: " + e);
            }
            return isSuccess;
        }

        /**
         * Broadcasts a failed save locally with the same extras as a success. The page is reported
         * as currPage - 2, the same numbering that clients pass to deleteLesson.
         */
        private void notifyDownloadFailed(LessonsLocalDBService srv, SavedLesson savedLesson) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(srv);
            Intent intent = new Intent(ACTION_SAVED_LESSONS_DOWNLOAD_FAILED);
            intent.putExtra(SAVED_LESSONS_EXTRA_MAGID_ID, savedLesson.magidId)
                    .putExtra(SAVED_LESSONS_EXTRA_MASECHET_ID, savedLesson.masechtId)
                    .putExtra(SAVED_LESSONS_EXTRA_CURRENT_PAGE, savedLesson.currPage - 2)
                    .putExtra(SAVED_LESSONS_EXTRA_REASON, UPDATE_REASON_ADDED)
                    .putExtra(SAVED_LESSONS_EXTRA_IS_VIDEO, savedLesson.isVideo());
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * Broadcasts locally that a lesson is now saved. For example, a stored currPage of 7 is
         * reported as page 5, which matches the page + 2 that the delete query uses.
         */
        private void notifyDownloadSucceeded(LessonsLocalDBService srv, SavedLesson savedLesson) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(srv);
            Intent intent = new Intent(ACTION_SAVED_LESSONS_UPDATED);
            intent.putExtra(SAVED_LESSONS_EXTRA_MAGID_ID, savedLesson.magidId)
                    .putExtra(SAVED_LESSONS_EXTRA_MASECHET_ID, savedLesson.masechtId)
                    .putExtra(SAVED_LESSONS_EXTRA_CURRENT_PAGE, savedLesson.currPage - 2)
                    .putExtra(SAVED_LESSONS_EXTRA_REASON, UPDATE_REASON_ADDED)
                    .putExtra(SAVED_LESSONS_EXTRA_IS_VIDEO, savedLesson.isVideo());
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * The handler is made here, on the starting thread, once the looper is ready (getLooper
         * waits for it), so the service's first command always finds it.
         */
        @Override
        public void start() {
            super.start();
            // Every case checks the service reference or the payload type first, so a message that
            // arrives after the service is gone, or with the wrong obj, is dropped without work.
            selfHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                        case MSG_DOWNLOAD:
                            if(srvContextWeakRef.get() != null) {
                                Bundle data = msg.getData();
                                if(data != null) {
                                    handleDownload(data);
                                }
                            }
                            break;
                        case MSG_CANCEL_ALL_ONGOING_DOWNLOADS:
                            if(srvContextWeakRef.get() != null) {
                                handleCancelAllCurrentDownloads();
                            }
                            break;
                        case MSG_DELETE_SAVED_LESSON:
                            // Only the int[] built by delete() is accepted; any other obj is
                            // ignored.
                            if(msg.obj instanceof int[]) {
                                int[] params = (int[])msg.obj;
                                int magidId = params[DELETE_LESSON_MAGID_ID_INDEX];
                                int masechetId = params[DELETE_LESSON_MASECHET_ID_INDEX];
                                int page = params[DELETE_LESSON_PAGE_INDEX];
                                handleDeleteLessonByParams(magidId, masechetId, page);
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }

                }

            };

        }

        /**
         * Turns a download bundle into a DownloadManager request and a pending SavedLesson row.
         * Missing ids default to -1 and a missing type defaults to audio. A null url or a cleared
         * service reference skips the whole request. The request's destination is the lesson's
         * default file name in the app's external files directory; completion later moves it to
         * private storage.
         */
        private void handleDownload(Bundle downloadBundle) {
            if(!isQuiting.get()) {
                LessonsLocalDBService srv = srvContextWeakRef.get();
                String url = downloadBundle.getString(DOWNLOAD_DATA_URL_KEY);
                int magidId = downloadBundle.getInt(DOWNLOAD_DATA_MAGID_ID_KEY, -1);
                int masechetId = downloadBundle.getInt(DOWNLOAD_DATA_MASEHET_ID_KEY, -1);
                int page = downloadBundle.getInt(DOWNLOAD_DATA_PAGE_KEY, -1);
                String type = downloadBundle.getString(DOWNLOAD_DATA_LESSON_TYPE, "audio");
                if (url != null && srv != null) {
                    DownloadManager dm = (DownloadManager) srv.getSystemService(Context.DOWNLOAD_SERVICE);
                    SavedLesson newSavedLesson = new SavedLesson(magidId, masechetId, page, type);
                    newSavedLesson.setDefaultFileName(srv);
                    //create new record
                    //downloaded file is later moved from public to private storage
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDestinationInExternalFilesDir(srv, null, newSavedLesson.filePath);
                    request.allowScanningByMediaScanner();

                    // The returned id is stored on the row, which is how
                    // handleDownloadCompletedForId and the cancel path find this lesson again.
                    long currentDownloadId = dm.enqueue(request);
                    newSavedLesson.downloadId = currentDownloadId;
                    // The pending check must run before the insert below, or the new row would
                    // always make it true and the receiver would never be registered for the first
                    // download.
                    DYApp appInstance = ((DYApp) srv.getApplicationContext());
                    //if there are currently no pending download requests - register to listen to events
                    if (!appInstance.getExtraAppDBHelper().isAnyLessonSavePending()) {
                        Log.d(TAG, "Got first download action so register");
                        // Passing selfHandler makes onReceive run on this worker thread. A
                        // completion that arrives before the insert finishes is therefore queued
                        // behind this message and still finds the row.
                        srv.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, selfHandler);
                    }
                    try {
                        ((DYApp) srv.getApplicationContext()).getExtraAppDBHelper().insertNewPendingSavedLesson(newSavedLesson);
                    } catch (Exception e) {
                        //delete enqueued download and notify item
                        Log.e(TAG, "Could not record saved lesson in DB so cancel download and notify");
                        // If the row cannot be recorded, the enqueued download is removed so that
                        // no download is left without a row.
                        dm.remove(currentDownloadId);
                        notifyDownloadFailed(srv, newSavedLesson);
                    }
                }
            }
        }

        /**
         * Removes every pending save from DownloadManager by its stored download id, then deletes
         * all pending rows in one call; saved rows and their files are untouched.
         */
        private void handleCancelAllCurrentDownloads() {
            LessonsLocalDBService srv = srvContextWeakRef.get();
            if(srv != null) {
                DYApp appInstance = ((DYApp) srv.getApplicationContext());
                List<SavedLesson> pendingSavedLessons = appInstance.getExtraAppDBHelper().getAllSavePendingLessons();
                DownloadManager dm = (DownloadManager) srv.getSystemService(Context.DOWNLOAD_SERVICE);
                for(SavedLesson pendingLesson : pendingSavedLessons) {
                    dm.remove(pendingLesson.downloadId);
                }
                appInstance.getExtraAppDBHelper().deleteAllPending();
                Log.d(TAG, "All pending saved lessons got removed");
            } else {
                Log.e(TAG, "Could not handle cancel all downloads since service is down");
            }
        }

        /**
         * Deletes the saved row that matches magid, masechet and page, deletes its private file,
         * and broadcasts the deletion with the caller's page numbering.
         */
        private void handleDeleteLessonByParams(int magidId, int masechetId, int page) {
            LessonsLocalDBService srv = srvContextWeakRef.get();
            if(srv != null) {
                try {
                    DYApp app = (DYApp) srv.getApplicationContext();
                    Dao<SavedLesson, Integer> savedLessonsDao = app.getExtraAppDBHelper().getDao(SavedLesson.class);
                    QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
                    // The stored currPage is page + 2, so a zero-based page of 5 matches currPage
                    // 7. The same Where is reused for both the lookup and the delete.
                    Where qWhere = qb.where();
                    qWhere.eq("magidId", magidId).and()
                            .eq("masechtId", masechetId).and()
                            .eq("currPage", page + 2);
                    qb.setWhere(qWhere);
                    // Only the first match is read, for its file path and video flag, but the
                    // DeleteBuilder removes every row matching the Where.
                    SavedLesson savedLesson = qb.queryForFirst();
                    if(savedLesson != null) {
                        DeleteBuilder<SavedLesson, Integer> db = savedLessonsDao.deleteBuilder();
                        db.setWhere(qWhere);
                        db.delete();
                        // The row is deleted before the file, so if the file delete fails, the row
                        // is already gone and nothing refers to the orphan file.
                        savedLesson.fullFilePath(srv).delete();
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(srv);
                        Intent intent = new Intent(ACTION_SAVED_LESSONS_UPDATED);
                        intent.putExtra(SAVED_LESSONS_EXTRA_MAGID_ID, magidId)
                                .putExtra(SAVED_LESSONS_EXTRA_MASECHET_ID, masechetId)
                                .putExtra(SAVED_LESSONS_EXTRA_CURRENT_PAGE, page)
                                .putExtra(SAVED_LESSONS_EXTRA_REASON, UPDATE_REASON_DELETED)
                                .putExtra(SAVED_LESSONS_EXTRA_IS_VIDEO, savedLesson.isVideo());
                        localBroadcastManager.sendBroadcast(intent);
                        Log.d(TAG, "Saved lessons by specific parameters got deleted");
                    }


                } catch (Exception e) {
                    Log.e(TAG, "Could not delete lesson due to error of: " + e.getMessage());
                }
                // Runs after a delete whether it succeeded, matched nothing or threw, so a
                // delete-only start asks the service to stop. While another lesson's download is
                // pending, its completion stops the service instead: stopping now would cancel it.
                if(!((DYApp) srv.getApplicationContext()).getExtraAppDBHelper().isAnyLessonSavePending()) {
                    srv.stopIfNoBound();
                }
            } else {
                Log.e(TAG, "Service is off, cannot handle delete for lesson of magid " +
                        magidId + " on masechet " + masechetId + " and page " + page + "2");
            }
        }

        /**
         * Queues a download for the worker thread and returns false, without queuing, once
         * quitting has begun or before start() has created the handler.
         */
        public boolean download(Bundle downloadData) {
            if(!isQuiting.get() && selfHandler != null) {
                Message selfMsg = selfHandler.obtainMessage(MSG_DOWNLOAD);
                selfMsg.setData(downloadData);
                selfHandler.sendMessage(selfMsg);
                return true;
            }
            return false;
        }

        /**
         * Queues a delete for the worker thread as a three-int array, and returns false once
         * quitting has begun.
         */
        public boolean delete(int magdidId, int masechetId, int page) {
            if(!isQuiting.get()) {
                int deleteData[] = new int[3];
                deleteData[DELETE_LESSON_MAGID_ID_INDEX] = magdidId;
                deleteData[DELETE_LESSON_MASECHET_ID_INDEX] = masechetId;
                deleteData[DELETE_LESSON_PAGE_INDEX] = page;
                Message selfMsg =
                        selfHandler.obtainMessage(MSG_DELETE_SAVED_LESSON, deleteData);
                selfHandler.sendMessage(selfMsg);
                return true;
            }
            return false;
        }

        /**
         * Shuts the worker down in order. The flag makes new requests fail at once, the cancel
         * message is queued behind any earlier work, and the real looper quit is posted after it.
         * So pending downloads are cancelled before the thread ends. Deletes already queued still
         * run, because handleDeleteLessonByParams does not check the flag.
         */
        @Override
        public boolean quit() {
            Log.d(TAG, "Quiting...");
            isQuiting.set(true);
            selfHandler.sendEmptyMessage(MSG_CANCEL_ALL_ONGOING_DOWNLOADS);
            // HandlerThread.quit() stops the looper at once, so it is deferred through the queue
            // rather than called directly here.
            selfHandler.post(new Runnable() {
                @Override
                public void run() {
                    SavedLessonsWorker.super.quit();
                }
            });
            return true;
        }
    }

    /**
     * Private start actions; clients reach them only through the static downloadLesson and
     * deleteLesson helpers.
     */
    private static final String ACTION_SAVED_LESSONS_DOWNLOAD = "com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_DOWNLOAD";
    private static final String ACTION_SAVED_LESSONS_DELETE = "com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_DELETE";

    /**
     * Values of SAVED_LESSONS_EXTRA_REASON in ACTION_SAVED_LESSONS_UPDATED broadcasts.
     */
    public static final int UPDATE_REASON_ADDED = 0;
    public static final int UPDATE_REASON_DELETED = 1;

    /**
     * Local broadcast actions that clients register for with LocalBroadcastManager; both carry the
     * magid, masechet, page, reason and video extras below.
     */
    public static final String ACTION_SAVED_LESSONS_UPDATED = "com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_UPDATED";
    public static final String ACTION_SAVED_LESSONS_DOWNLOAD_FAILED = "com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_DOWNLOAD_FAILED";

    public static final String SAVED_LESSONS_EXTRA_MAGID_ID = "com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_MAGID_ID";
    public static final String SAVED_LESSONS_EXTRA_MASECHET_ID = "com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_MASECHET_ID";
    public static final String SAVED_LESSONS_EXTRA_CURRENT_PAGE = "com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_CURRENT_PAGE";
    public static final String SAVED_LESSONS_EXTRA_REASON = "com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_REASON";
    public static final String SAVED_LESSONS_EXTRA_IS_VIDEO = "com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_IS_VIDEO";

    /**
     * Shared by the download and delete notifications, so a later start replaces the foreground
     * notification instead of adding one.
     */
    public static final int SERVICE_NOTIFICATION_ID = 124;


    /**
     * Created and started in onCreate, and quit by stopIfNoBound or onUnbind just before stopSelf.
     */
    private SavedLessonsWorker savedLessonsWorker;
    /**
     * True between bind or rebind and unbind; stopIfNoBound reads it to decide whether to stop now
     * or wait.
     */
    private boolean isAnyBounded;
    /**
     * Set when a stop was requested while a client was bound; onUnbind then performs the stop, and
     * any new start command clears it so new work is not cut off.
     */
    private boolean shouldStopSelfOnAllUnbound;

    public LessonsLocalDBService() {
    }

    /**
     * Hands bound clients the service through a weak reference, so getService returns null once
     * the service has been collected.
     */
    public static class LocalBinder extends Binder {

        WeakReference<LessonsLocalDBService> serviceWeakRef;

        public LocalBinder(LessonsLocalDBService service) {
            serviceWeakRef = new WeakReference<>(service);
        }

        public LessonsLocalDBService getService() {
            return serviceWeakRef.get();
        }

    }

    /**
     * Every bind gets a new LocalBinder and marks the service as bound, which defers any stop
     * requested by the worker until onUnbind.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Inside onBind");
        isAnyBounded = true;
        return new LocalBinder(this);
    }

    /**
     * The worker starts before any start command is delivered, and its start() creates the handler
     * synchronously, so onStartCommand can queue work at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Inside onCreate");
        savedLessonsWorker = new SavedLessonsWorker(this);
        savedLessonsWorker.start();
        isAnyBounded = false;
        shouldStopSelfOnAllUnbound = false;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "Inside onRebind");
        isAnyBounded = true;
    }

    /**
     * Performs a stop that stopIfNoBound deferred, by quitting the worker and stopping the
     * service. Returning true makes a later bind arrive through onRebind, which sets the bound
     * flag again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Inside onUnbind");
        isAnyBounded = false;
        if(shouldStopSelfOnAllUnbound) {
            //cancel action
            shouldStopSelfOnAllUnbound = false;
            if(savedLessonsWorker != null) {
                savedLessonsWorker.quit();
            }
            stopSelf();
        }
        return true; //will receive call to onRebind on next bind
    }

    /**
     * Handles the download and delete starts from the static helpers. Each one clears a deferred
     * stop, goes to the foreground immediately as startForegroundService requires, and queues the
     * work on the worker. A null intent or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_SAVED_LESSONS_DOWNLOAD.equals(action)) {
                shouldStopSelfOnAllUnbound = false;
                Log.d(TAG, "Started with download action");
                startForeground(SERVICE_NOTIFICATION_ID, buildDownloadNotification());
                Bundle downloadData = intent.getExtras();
                if(!savedLessonsWorker.download(downloadData)) {
                    Log.e(TAG, "Error while trying to download lesson");
                }
            } else if(ACTION_SAVED_LESSONS_DELETE.equals(action)) {
                shouldStopSelfOnAllUnbound = false;
                Log.d(TAG, "Started with delete action");
                startForeground(SERVICE_NOTIFICATION_ID, buildDeleteNotification());
                int magidId = intent.getIntExtra(SAVED_LESSONS_EXTRA_MAGID_ID, -1);
                int masechetId = intent.getIntExtra(SAVED_LESSONS_EXTRA_MASECHET_ID, -1);
                int page = intent.getIntExtra(SAVED_LESSONS_EXTRA_CURRENT_PAGE, -1);
                if(!savedLessonsWorker.delete(magidId, masechetId, page)) {
                    Log.e(TAG, "Error while trying to delete lesson");
                }
            }
        }
        // START_REDELIVER_INTENT has the system redeliver the last intent if the process is killed
        // before the service stops, so a request can be replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the ongoing foreground notification shown while a download start is handled. The
     * channel only exists from Android O on; below that the empty id is not used.
     */
    private Notification buildDownloadNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        } else {
            // If earlier version channel ID is not used
            channelId = "";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        String title = getString(R.string.downloading_lesson_in_progress);
        Notification myNotification = notificationBuilder.setOngoing(true)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.logo)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return myNotification;
    }

    /**
     * Same as the download notification apart from the title, and used while a delete start is
     * handled.
     */
    private Notification buildDeleteNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        } else {
            // If earlier version channel ID is not used
            channelId = "";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        String title = getString(R.string.removing_lesson_record_in_progress);
        Notification myNotification = notificationBuilder.setOngoing(true)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.logo)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return myNotification;
    }

    /**
     * Registers the service channel and returns its id; creating a channel whose id already exists
     * does not change that channel's importance on later calls.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId = "Daf_Yomi_Channel_ID";
        String channelName = "Daf Yomi Lessons Service Channel";
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Inside onDestroy");
        super.onDestroy();
    }

    /**
     * Called from the worker thread once no save is pending. With a client bound, it only records
     * that the stop is due, and onUnbind carries it out. Otherwise it quits the worker and stops
     * now.
     */
    public void stopIfNoBound() {
        if(isAnyBounded) {
            Log.d(TAG, "We are in bound state so wait to stop in unbind");
            shouldStopSelfOnAllUnbound = true;
        } else {
            Log.d(TAG, "We're not in bound state so can stop");
            if(savedLessonsWorker != null) {
                savedLessonsWorker.quit();
            }
            stopSelf();
        }
    }

    /**
     * Starts the service to save a lesson described by Lesson; the page is passed as given in
     * downloadPageAdjustedNum and later given to the SavedLesson constructor.
     */
    public static void downloadLesson(Context context, String downloadUrl, Lesson currentLessonData, int downloadPageAdjustedNum) {
        Intent downloadIntent = new Intent(context, LessonsLocalDBService.class);
        downloadIntent.setAction(ACTION_SAVED_LESSONS_DOWNLOAD);
        Bundle dataBundle = new Bundle();
        dataBundle.putString(SavedLessonsWorker.DOWNLOAD_DATA_URL_KEY, downloadUrl);
        dataBundle.putString(SavedLessonsWorker.DOWNLOAD_DATA_LESSON_TYPE, currentLessonData.type);
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_MAGID_ID_KEY, currentLessonData.magidShiorId);
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_MASEHET_ID_KEY, currentLessonData.masechtId);
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_PAGE_KEY, downloadPageAdjustedNum);
        downloadIntent.putExtras(dataBundle);
        ContextCompat.startForegroundService(context, downloadIntent);
    }

    /**
     * Same as the Lesson overload, but takes its type, ids and zero-based page from LessonDetails.
     */
    public static void downloadLesson(Context context, String downloadUrl, LessonDetails toSave) {
        Intent downloadIntent = new Intent(context, LessonsLocalDBService.class);
        downloadIntent.setAction(ACTION_SAVED_LESSONS_DOWNLOAD);
        Bundle dataBundle = new Bundle();
        dataBundle.putString(SavedLessonsWorker.DOWNLOAD_DATA_URL_KEY, downloadUrl);
        dataBundle.putString(SavedLessonsWorker.DOWNLOAD_DATA_LESSON_TYPE, toSave.getType());
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_MAGID_ID_KEY, toSave.magidId);
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_MASEHET_ID_KEY, toSave.masechetId);
        dataBundle.putInt(SavedLessonsWorker.DOWNLOAD_DATA_PAGE_KEY, toSave.zeroBasedPageNum);
        downloadIntent.putExtras(dataBundle);

        ContextCompat.startForegroundService(context ,downloadIntent);
    }

    public static void deleteLesson(Context context, LessonDetails toDelete) {
        deleteLesson(context, toDelete.magidId, toDelete.masechetId, toDelete.zeroBasedPageNum);
    }

    /**
     * Starts the service in the foreground with a delete action; the zero-based page is turned
     * into the stored page + 2 only on the worker.
     */
    public static void deleteLesson(Context context, int magidId, int masechetId, int zeroBasedPageNum) {
        Intent deleteIntent = new Intent(context, LessonsLocalDBService.class);
        deleteIntent.setAction(ACTION_SAVED_LESSONS_DELETE);
        deleteIntent.putExtra(SAVED_LESSONS_EXTRA_MAGID_ID, magidId);
        deleteIntent.putExtra(SAVED_LESSONS_EXTRA_MASECHET_ID, masechetId);
        deleteIntent.putExtra(SAVED_LESSONS_EXTRA_CURRENT_PAGE, zeroBasedPageNum);
        ContextCompat.startForegroundService(context, deleteIntent);
    }

    /**
     * Returns the content URI of a finished saved lesson, or null when there is no row, the row is
     * still pending, or it has no content URI string.
     */
    public Uri uriForLesson(int magidId, int masechetId, int page) {
        DYApp app = ((DYApp)getApplicationContext());
        //masechtot from 37 on are saved under masechet 40
        if(masechetId >= 37) masechetId = 40;
        // Unlike the delete path, page is passed to getSavedLesson unchanged.
        SavedLesson sl = app.getExtraAppDBHelper().getSavedLesson(magidId, masechetId, page);
        if(sl != null && !sl.isPending && sl.contentUriStr != null) {
            return Uri.parse(sl.contentUriStr);
        }
        return null;
    }

    //db interaction
    public boolean isMasechtDownloaded(MashechtotRow masechet) {
        // True when any non-pending row has this masechet id; a query failure is logged and
        // reported as false.
        boolean matchMasechtSaved = false;
        try
        {
            Dao<SavedLesson, Integer> savedLessonsDao = ((DYApp)getApplicationContext()).getExtraAppDBHelper().getDao(SavedLesson.class);
            QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
            Where qWhere = qb.where();
            qWhere.eq("masechtId", masechet._id)
                    .and()
                    .eq("isPending", false);
            qb.setWhere(qWhere);
            SavedLesson matchingSavedMasechet = qb.queryForFirst();
            if(matchingSavedMasechet != null) {
                matchMasechtSaved = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not query if Masechet saved due to: " + e.getMessage());
        }

        return matchMasechtSaved;
    }

    /**
     * True when a non-pending row exists for both this masechet and this magid; errors give false.
     */
    public boolean isMasechtDownloadedForMagid(MashechtotRow masechet, int magidId) {
        boolean matchMasechtSaved = false;
        try
        {
            Dao<SavedLesson, Integer> savedLessonsDao = ((DYApp)getApplicationContext()).getExtraAppDBHelper().getDao(SavedLesson.class);
            QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
            Where qWhere = qb.where();
            qWhere.eq("masechtId", masechet._id)
                    .and()
                    .eq("magidId", magidId)
                    .and()
                    .eq("isPending", false);
            qb.setWhere(qWhere);
            SavedLesson matchingSavedMasechet = qb.queryForFirst();
            if(matchingSavedMasechet != null) {
                matchMasechtSaved = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not query if Masehet saved for Magid due to: " + e.getMessage());
        }

        return matchMasechtSaved;
    }

    /**
     * Returns the first non-pending row for the magid, or null when none exists or the query
     * fails.
     */
    public SavedLesson getLessonAlreadySavedForMaid(int magidId) {
        SavedLesson matchMaidSaved = null;
        try
        {
            Dao<SavedLesson, Integer> savedLessonsDao = ((DYApp)getApplicationContext()).getExtraAppDBHelper().getDao(SavedLesson.class);
            QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
            Where qWhere = qb.where();
            qWhere.eq("magidId", magidId)
                    .and()
                    .eq("isPending", false);
            qb.setWhere(qWhere);
            matchMaidSaved = qb.queryForFirst();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not query for saved Magid due to: " + e.getMessage());
        }

        return matchMaidSaved;
    }

    /**
     * Removes the lesson's DownloadManager entry, which covers a download still in progress, and
     * then deletes its file and row. If the remove throws, the file and row are left in place.
     */
    public void deleteLessonAndStopIfDownloading(SavedLesson lessonToDelete) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(lessonToDelete.downloadId);
            deleteLesson(lessonToDelete);
        } catch (Exception e) {
            Log.e(TAG, "Unable to delete saved lesson due to: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes the private file first and then the row, on the caller's thread. Unlike the worker's
     * delete, it sends no broadcast and does not stop the service. A failed DB delete is only
     * logged and leaves a row whose file is gone.
     */
    public void deleteLesson(SavedLesson lessonToDelete) {
        File fileToDelete = lessonToDelete.fullFilePath(this);
        fileToDelete.delete();
        try {
            DYApp app = ((DYApp) getApplicationContext());
            Dao<SavedLesson, Integer> savedLessonsDao = app.getExtraAppDBHelper().getDao(SavedLesson.class);
            savedLessonsDao.delete(lessonToDelete);
            Log.d(TAG, "Saved lesson got deleted");
        } catch (Exception e) {
            Log.e(TAG, "Could not remove saved lesson from DB due to " + e.getMessage());
        }
    }

    /**
     * Matches any magid for this masechet and page among non-pending rows; page is compared
     * directly with the stored currPage, without the + 2 used by the delete path.
     */
    public boolean hasLessonBeenDownloadedForMasehetAndPage(int masecetId, int page) {
        boolean matchMasehetAndPageSaved = false;
        try
        {
            DYApp app = ((DYApp)getApplicationContext());
            Dao<SavedLesson, Integer> savedLessonsDao = app.getExtraAppDBHelper().getDao(SavedLesson.class);
            QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
            Where qWhere = qb.where();
            qWhere.eq("masechtId", masecetId)
                    .and()
                    .eq("currPage", page)
                    .and()
                    .eq("isPending", false);
            qb.setWhere(qWhere);
            SavedLesson matchingLesson = qb.queryForFirst();
            if(matchingLesson != null) {
                matchMasehetAndPageSaved = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "hasLessonBeenDownloadedForMasehetAndPage query failed due to: " + e.getMessage());
        }
        return matchMasehetAndPageSaved;
    }

    /**
     * As the masechet-and-page check, but also restricted to one magid.
     */
    public boolean hasLessonBeenDownloadedForMagidForMasehetAndPage(int magid, int masecetId, int page) {
        boolean matchSavedLesson = false;
        try
        {
            DYApp app = ((DYApp)getApplicationContext());
            Dao<SavedLesson, Integer> savedLessonsDao = app.getExtraAppDBHelper().getDao(SavedLesson.class);
            QueryBuilder<SavedLesson, Integer> qb = savedLessonsDao.queryBuilder();
            Where qWhere = qb.where();
            qWhere.eq("masechtId", masecetId)
            .and()
                    .eq("currPage", page)
                    .and()
                    .eq("magidId", magid)
                    .and()
                    .eq("isPending", false);
            qb.setWhere(qWhere);
            SavedLesson matchingLesson = qb.queryForFirst();
            if(matchingLesson != null) {
                matchSavedLesson = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "hasLessonBeenDownloadedForMagidForMasehetAndPage query failed due to: " + e.getMessage());
        }
        return matchSavedLesson;
    }

    /**
     * Deletes non-pending rows whose private file no longer exists, so queries stop reporting
     * lessons that are gone. Pending rows are kept because their file is not yet in private
     * storage.
     */
    public void refreshExistingLessonsState() {
        ArrayList<SavedLesson> lessonsToRemove = new ArrayList<>();
        Dao<SavedLesson, Integer> savedLessonsDao = null;
        try {
            DYApp app = ((DYApp) getApplicationContext());
            savedLessonsDao = app.getExtraAppDBHelper().getDao(SavedLesson.class);
            // Matches are only collected while the iterator is open; the deletes run after close,
            // so the table is not changed during the scan.
            CloseableIterator<SavedLesson> allDbLessonsIter = savedLessonsDao.iterator();
            try {
                for(;allDbLessonsIter.hasNext();) {
                    SavedLesson saved = allDbLessonsIter.next();
                    if(!saved.isPending && !saved.fullFilePath(getApplicationContext()).exists()) {
                        lessonsToRemove.add(saved);
                    }
                }
            } finally {
                allDbLessonsIter.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not query for all saved lessons");
        }
        // If the DAO could not be obtained, nothing is deleted. If the scan failed part way, the
        // rows collected before the failure are still deleted, each on its own so one failure does
        // not stop the rest.
        if(savedLessonsDao != null) {
            for (SavedLesson localLesson : lessonsToRemove) {
                try {
                    savedLessonsDao.delete(localLesson);
                    Log.d(TAG, "Saved lesson with no file on disk got deleted");
                } catch (Exception e) {
                    Log.e(TAG, "Could not delete lesson for magid " + localLesson.magidId +
                            ", masechet " + localLesson.masechtId + " and page " + localLesson.currPage +
                            " due to " + e.getMessage());
                }
            }
        }
    }
}
