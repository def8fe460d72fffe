/*
 * Fetches and stores PDF pages for one page type, which subclasses pick through shasPageType and
 * pageSourceUrl. Results are never returned directly; they go out as local broadcasts using the
 * event keys of IShasPageContentManager. For viewing, pdfFileForPage checks a temp cache file
 * first, then a finished saved page, and otherwise downloads with Volley into the cache. For
 * keeping, the system DownloadManager writes to a file that is then copied to the saved page's
 * final path. A pending record in the saved-pages database links each download id to its page
 * until the completion receiver marks it saved. setAppContext must be called first, with the DYApp
 * application object.
 */
package com.quatatra.dafyomi.managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.utils.FileUtils;
import com.quatatra.dafyomi.utils.InputStreamVolleyReq;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public abstract class BasePDFPageContentManager {
    private static final String TAG = BasePDFPageContentManager.class.getSimpleName();

    /**
     * Set through setAppContext and cast to DYApp before Volley requests, so it must be the
     * application object.
     */
    protected Context appContext;
    /**
     * Runs visible-download setup and completion handling on one background thread, so they never
     * overlap.
     */
    private Handler downloadUpdatesHandler;
    /**
     * Set to null after the last pending download of this type completes; the next visible
     * download builds a new one.
     */
    private BroadcastReceiver pageDownloadEventReceiver;
    /**
     * Prevents registering the same receiver twice while downloads are pending.
     */
    private boolean isListeningToDowloadEvent;


    /**
     * Each instance starts its own handler thread here, so a manager should be created once and
     * kept.
     */
    public BasePDFPageContentManager() {
        initDownloadHandler();
        initDownloadEventReceiver();
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Delivers its answer as an EVENT_PAGE_CONTENT_FETCHED broadcast with the file, or later as
     * EVENT_PAGE_CONTENT_FETCHING_ERROR if the download fails. The temp cache wins over a saved
     * copy, so a page viewed once is served from cache even if it was saved later.
     */
    public void pdfFileForPage(int pageId) {
        if (appContext == null) {
            Log.e(TAG, "Cannot provide a file with no context");
            return;
        }

        File cachedTempPdfFile = tempCacheFileByPageId(pageId);
        if (cachedTempPdfFile.exists()) {
            notifyCachedTempPDFReady(pageId, cachedTempPdfFile);

        } else {

            // Pending records are ignored because their files may still be downloading.
            ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
            svManager.setAppContext(appContext);
            SavedPage savedPageToShow = svManager.getNonPendingSavedPageByPageId(shasPageType(), pageId);

            // The record alone is not enough; the file must still exist on disk, otherwise the
            // page is fetched again.
            if (savedPageToShow != null && savedPageToShow.filePath != null && savedPageToShow.fullFilePath(appContext).exists()) {
                notifyCachedTempPDFReady(pageId, savedPageToShow.fullFilePath(appContext));

            } else {
                Log.d(getClass().getSimpleName(), String.format(Locale.ENGLISH, "No saved or cached file to show for page %d so fetch in background", pageId));
                downloadPdfFileNoneVisibleMode(pageId);
            }
        }
    }

    /**
     * The name has no extension: the simple name of this type's SavedPage subclass, an underscore
     * and the page id. For a subclass named Foo and page 42 this is Foo_42 in the external cache
     * dir.
     */
    private File tempCacheFileByPageId(int pageId) {
        return new File(appContext.getExternalCacheDir(), SavedPage.savedPageTypeByShasType(shasPageType()).getSimpleName()  + "_" + pageId);
    }

    /**
     * Shares only the temp cache copy, never the saved page file. It copies the cache file to the
     * same path plus .pdf, for example Foo_42.pdf. It returns null when there is no cache file or
     * the copy throws.
     */
    public File createFileToShareByTemp(int globalPageId) {
        File result = null;
        File cachedTempPdfFile = tempCacheFileByPageId(globalPageId);
        if (cachedTempPdfFile.exists()) {
            result = new File(cachedTempPdfFile.getAbsoluteFile() + ".pdf");
            try {
                FileUtils.copy(cachedTempPdfFile, result);
            } catch (Exception ex) {
                Log.e(TAG, "Could not create file to share due to: " + ex);
                result = null;
            }
        }
        return result;
    }


    /**
     * The File goes into the intent as a Serializable extra, so receivers read it with
     * getSerializableExtra.
     */
    private void notifyCachedTempPDFReady(int pageId, File pdFile) {
        Intent intent = new Intent(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED);
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, shasPageType());
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, pageId);
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PDF_FILE, pdFile);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Volley delivers both callbacks on its response thread. A null body is only logged and sends
     * no broadcast; a network error sends the fetching-error broadcast.
     */
    private void downloadPdfFileNoneVisibleMode(int pageId) {
        InputStreamVolleyReq pdfFileDownloadReq = new InputStreamVolleyReq(pageSourceUrl(pageId),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] pdfData) {
                        if (pdfData != null) {
                            Log.d(getClass().getSimpleName(), String.format("PDF page for id %d successfully downloaded", pageId));
                            cachePDFDataAsFileAndNotify(pageId, pdfData);
                        } else {
                            Log.e(getClass().getSimpleName(), "Could not fetch pdf file data as needed for id " + pageId);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(getClass().getSimpleName(), "Could not download PDF file for page: " + pageId);
                        notifyTempPDFError(pageId);
                    }
                });

        DYApp yiApp = (DYApp) appContext;
        yiApp.getVolleyReqQueue().add(pdfFileDownloadReq);
    }

    /**
     * Any delete, open or write failure is reported as a fetching error, the same way as a network
     * failure.
     */
    private void cachePDFDataAsFileAndNotify(int pageId, byte[] pdfData) {
        Log.d(getClass().getSimpleName(), String.format(Locale.ENGLISH, "pdf background download finished for page id %d", pageId));
        File cacheFile = tempCacheFileByPageId(pageId);
        try {
            if (cacheFile.exists()) {
                Log.d(TAG, "Deleting old temp cached file before writing content");
                // Stale content is removed first so the stream starts on a fresh file.
                cacheFile.delete();
            }

            FileOutputStream fileOut = new FileOutputStream(cacheFile);
            fileOut.write(pdfData);
            fileOut.close();
            Log.d(getClass().getSimpleName(), "Cached pdf file saved so notify completed");
            notifyCachedTempPDFReady(pageId, cacheFile);

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Could not handle received PDF due to " + ex.getMessage());
            notifyTempPDFError(pageId);
        }
    }

    private void notifyTempPDFError(int pageId) {
        Intent intent = new Intent(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR);
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, shasPageType());
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }



    /**
     * Returns at once; everything from the database lookups to enqueueing runs on the handler
     * thread.
     */
    public void downloadPdfFileInBGVisibleMode(final ShasPageData shasPageData) {
        Runnable downloadRun = () -> downloadPdfFileInVisibleMode(shasPageData);

        downloadUpdatesHandler.post(downloadRun);
    }

    private void downloadPdfFileInVisibleMode(ShasPageData shasPageData) {
        DownloadManager downloader = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Any earlier finished record for this page is deleted inside this call, so one page has
        // at most one record after the new pending one is inserted.
        SavedPage pageToSave = constructSavedPageBy(shasPageData);
        pageToSave.setDefaultFileName(appContext);
        Uri pageUri = Uri.parse(pageSourceUrl(shasPageData.globalPageId));

        Log.d(getClass().getSimpleName(), "Downloading from url " + pageUri);
        DownloadManager.Request downloadReq = new DownloadManager.Request(pageUri);
        downloadReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            downloadReq.setRequiresCharging(false);
        }

        // DownloadManager writes into the app's external files dir under the relative filePath.
        // handleDownloadDoneForId later copies it from there to fullFilePath.
        downloadReq.setDestinationInExternalFilesDir(appContext, null, pageToSave.filePath);

        // The receiver is nulled after the last pending download finishes, so it is rebuilt here
        // before registering.
        if (pageDownloadEventReceiver == null) {
            initDownloadEventReceiver();
        }

        // Registering before enqueue makes sure a fast completion is not missed.
        if (!isListeningToDowloadEvent) {
            appContext.registerReceiver(pageDownloadEventReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            isListeningToDowloadEvent = true;
        }

        try {
            // The pending record is inserted only after enqueue, because it needs the download id
            // that the completion broadcast will carry.
            pageToSave.downloadId = downloader.enqueue(downloadReq);

            ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
            svManager.setAppContext(appContext);
            svManager.insertNewPendingSavedPage(shasPageType(), pageToSave);

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Could not enqueue download task for Shas page due to: " + ex);
            // An id above zero means enqueue succeeded and only the database insert failed, so the
            // orphaned download is cancelled.
            if (pageToSave.downloadId > 0l) {
                downloader.remove(pageToSave.downloadId);
            }
            notifyDownloadErrorFor(pageToSave);
        }
    }

    /**
     * Reflection calls the subclass's int constructor with the global page id, then copies the
     * remaining fields from the page data. It returns null if construction fails.
     */
    private SavedPage constructSavedPageBy(ShasPageData shasPageData) {
        SavedPage existingSavedPage = getSavedPage(shasPageData.globalPageId);
        if (existingSavedPage != null) {
            Log.d(TAG, "delete current saved page record before insertion of new data");
            // Only the database record is removed here; its file is overwritten later by the copy
            // step.
            deletePageFromDB(existingSavedPage);
        }

        SavedPage result = null;
        try {
            result = (SavedPage) SavedPage.savedPageTypeByShasType(shasPageType()).getConstructor(int.class).newInstance(shasPageData.globalPageId);
            result.copyFrom(shasPageData);

        } catch (Exception ex) {
            Log.e(TAG, "Could not construct new SavedPage type instance due to: " + ex);
        }
        return result;
    }

    private SavedPage getSavedPage(int pageId) {
        ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
        svManager.setAppContext(appContext);
        return svManager.getNonPendingSavedPageByPageId(shasPageType(), pageId);
    }

    /**
     * start must come before getLooper, which waits until the thread's looper exists.
     */
    private void initDownloadHandler() {
        HandlerThread downloadUpdatesControllerThread = new HandlerThread(getClass().getSimpleName());
        downloadUpdatesControllerThread.start();
        downloadUpdatesHandler = new Handler(downloadUpdatesControllerThread.getLooper());
    }

    /**
     * Two managers can be registered at once. Each one receives every completion for the app, so a
     * download started by the other type finds no pending record here and is only logged.
     */
    private void initDownloadEventReceiver() {
        isListeningToDowloadEvent = false;
        pageDownloadEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intentAction)) {

                    Log.d(getClass().getSimpleName(), "Got download completed event");
                    if (downloadUpdatesHandler != null) {
                        // -1 means the intent carried no id; no pending record will match it.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        downloadUpdatesHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleDownloadDoneForId(downloadId);
                            }
                        });
                    } else {
                        Log.d(getClass().getSimpleName(), "downloadUpdatesHandler is unavailable so cannot update with download event");
                    }
                }
            }
        };
    }

    /**
     * Runs on the handler thread. On a successful copy it marks the record saved and broadcasts
     * EVENT_PAGE_CONTENT_STORED. On a failed copy it deletes the record and broadcasts a storing
     * error, so the page can be saved again.
     */
    private void handleDownloadDoneForId(long downloadId) {
        SavedPage correspondingSavedPage = getPendingSavedPageByDownloadId(downloadId);
        if (correspondingSavedPage != null) {
            Log.d(TAG, "Found matching save pending page by download id");

            if (moveFromPublicFolderToPrivateFolder(correspondingSavedPage)) {
                updateSavedPageDonePending(downloadId);

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                Intent intent = new Intent(IShasPageContentManager.EVENT_PAGE_CONTENT_STORED);
                intent.putExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, shasPageType());
                intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, correspondingSavedPage.pageId);
                broadcastManager.sendBroadcast(intent);
            } else {
                Log.e(TAG, "Failed copy from private storage to public storage, so cancel and notify");
                deletePageFromDB(correspondingSavedPage);
                notifyDownloadErrorFor(correspondingSavedPage);
            }

        } else {
            Log.e(TAG, "Got download complete for id " + downloadId + " without matching saved page record");
        }

        // Stops listening once no pending downloads of this type remain. The catch covers a
        // receiver that was already unregistered.
        if (!isExistPendingSavedPage()) {
            try {
                appContext.unregisterReceiver(pageDownloadEventReceiver);
            } catch (Exception ex) {
                Log.e(TAG, "Could not unregister download event receiver due to: " + ex);
            }
            isListeningToDowloadEvent = false;
            pageDownloadEventReceiver = null;
        }
    }

    private SavedPage getPendingSavedPageByDownloadId(long downloadId) {
        ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
        svManager.setAppContext(appContext);
        return svManager.getPendingSavedPageByDownloadId(shasPageType(), downloadId);
    }

    /**
     * The source is the DownloadManager destination set in downloadPdfFileInVisibleMode. It is
     * deleted even when copy returns false, and the copy's result is what is returned.
     */
    private boolean moveFromPublicFolderToPrivateFolder(SavedPage savedPage) {
        boolean isCopied = false;
        File tempPublicFile = new File(appContext.getExternalFilesDir(null), savedPage.filePath);
        File finalPrivateFile = savedPage.fullFilePath(appContext);
        if (finalPrivateFile.exists()) {
            Log.d(TAG, "Delete old existing internal file before copying current content");
            finalPrivateFile.delete();
        }

        try {
            isCopied = FileUtils.copy(tempPublicFile, finalPrivateFile);
            tempPublicFile.delete();

        } catch (Exception ex) {
            Log.e(TAG, "Failed moving downloaded file to private storage due to: " + ex);
        }
        return isCopied;
    }

    private void updateSavedPageDonePending(long downloadId) {
        ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
        svManager.setAppContext(appContext);
        svManager.updatePendingSavedPageAsSaved(shasPageType(), downloadId);
    }

    private void notifyDownloadErrorFor(SavedPage pageToSave) {
        Intent intent = new Intent(IShasPageContentManager.EVENT_PAGE_CONTENT_STORING_ERROR);
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, shasPageType());
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, pageToSave.pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private boolean isExistPendingSavedPage() {
        ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
        svManager.setAppContext(appContext);
        return svManager.getAllSavePendingPages(shasPageType()).size() > 0;
    }

    /**
     * After the looper quits and the field is nulled, the receiver logs completion events instead
     * of posting them.
     */
    private void quitDownload() {
        if (downloadUpdatesHandler != null) {
            downloadUpdatesHandler.getLooper().quit();
            downloadUpdatesHandler = null;
        }
    }




    /**
     * Only finished records are found by page id, so a page still downloading is not touched here.
     * The download is cancelled on the caller's thread. Removing the record, deleting the file and
     * broadcasting EVENT_STORED_PAGE_CONTENT_DELETED happen on a new thread.
     */
    public void deleteLocallySavedPage(final int pageId) {
        SavedPage savedPage = getSavedPage(pageId);
        if (savedPage != null) {
            cancelDownload(savedPage.downloadId);

            new Thread(new Runnable() {
                public void run() {
                    deletePageFromDB(savedPage);
                    deletePageFromDisk(savedPage);
                    notifyPageDeleted(savedPage);
                }
            }).start();

        } else {
            Log.d(getClass().getSimpleName(), "No record for saved page by index: " + pageId);
        }
    }

    private void cancelDownload(long downloadIdToStop) {
        // -1 is treated as no download to cancel. Failures from DownloadManager are logged and
        // ignored.
        if (downloadIdToStop != -1) {
            try {
                Log.d(getClass().getSimpleName(), "Start removing download request");
                DownloadManager downloader = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                downloader.remove(downloadIdToStop);
                Log.d(getClass().getSimpleName(), "Finish removing download request");
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "Cannot stop or delete download page file with id: " + downloadIdToStop);
                ex.printStackTrace();
            }
        }
    }

    private void deletePageFromDB(SavedPage savedPage) {
        if (savedPage != null) {
            ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
            svManager.setAppContext(appContext);
            svManager.deleteSavedPage(shasPageType(), savedPage);
        }
    }

    private void deletePageFromDisk(SavedPage savedPage) {
        boolean isFileDeleted = savedPage.fullFilePath(appContext).delete();
        Log.d(getClass().getSimpleName(), isFileDeleted ? "Successfully " : "Could not delete file saved in device's storage");
    }

    private void notifyPageDeleted(SavedPage savedPage) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent(IShasPageContentManager.EVENT_STORED_PAGE_CONTENT_DELETED);
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, shasPageType());
        intent.putExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, savedPage.pageId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike deleteLocallySavedPage, the lookup also runs on the new thread, and no download is
     * cancelled. A missing record is only logged.
     */
    public void deleteLocallySavedPageById(final long downloadIdToRemove) {
        new Thread(new Runnable() {
            public void run() {
                SavedPage savedPage = getNonPendingSavedPageByDownloadId(downloadIdToRemove);
                if (savedPage != null) {
                    deletePageFromDB(savedPage);
                    deletePageFromDisk(savedPage);
                    notifyPageDeleted(savedPage);

                } else {
                    Log.d(getClass().getSimpleName(), "No record for saved page by download id: " + downloadIdToRemove);
                }
            }
        }).start();
    }

    private SavedPage getNonPendingSavedPageByDownloadId(long downloadIdToRemove) {
        ISavedShasPagesDBManager svManager = SavedShasPagesDBManager.getInstance();
        svManager.setAppContext(appContext);
        return svManager.getNonPendingSavedPageByDownloadId(shasPageType(), downloadIdToRemove);
    }

    /**
     * The type constant picks the SavedPage subclass, the part of the database used, and the type
     * extra on every broadcast.
     */
    protected abstract int shasPageType();

    /**
     * The same URL feeds the Volley fetch, the DownloadManager request and
     * PDFShasPageContentManager.contentAsUrl.
     */
    protected abstract String pageSourceUrl(int pageId);
}
