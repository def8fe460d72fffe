/*
 * Keeps per-page PDF files for numbered pages, fetched from a URL template. A page can be saved
 * visibly, through Android's DownloadManager into a public download folder and recorded as a
 * SavedPage row in an ORMLite database. It can also be fetched silently through a Volley queue
 * into the external cache directory. Completion and deletion are announced as
 * LocalBroadcastManager intents carrying the page id. A completion receiver is registered before
 * the first visible download is enqueued and unregisters itself once every download it tracks has
 * finished. init must run before any other method, because it sets the context and the tracking
 * list that the other methods use.
 */
package com.quatatra.dafyomi.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page files manager that fetches a single pdf for the entire page from the daf-yomi.com site.
 */
public class VagshalPageFilesManager implements IShasPageFilesManager
{
    private static final String TAG = VagshalPageFilesManager.class.getSimpleName();
    private static final String DAF_YOMI_DIR = "DafYomi";
    private static final String OLD_METHOD_FILE_EXTENSION = ".png";
    /**
     * Shared by the cache copy and the public download copy; page 5 becomes "vagshal5.pdf".
     */
    private static final String PDF_FILE_NAME_FORMAT = "vagshal%d.pdf";
    /**
     * The %d is filled with the page index by getPageSourceUrl and downloadPdfFileNoneVisibleMode.
     */
    public static final String VAGSHAL_DISPLAY_BASE_URL = CompatUtils.urlFormatByPlatform("http://daf-yomi.com/Data/UploadedFiles/DY_Page/%d.pdf");


    /**
     * Cast to DYApp to reach the database helper and the Volley queue, so the application object
     * must be a DYApp or those casts throw ClassCastException.
     */
    private Context appContext;
    /**
     * Set to null when the receiver unregisters itself; downloadPdfFileInVisibleMode rebuilds it
     * in that case.
     */
    private BroadcastReceiver pageDownloadEventReceiver;
    /**
     * Guards against registering the same receiver twice while it is still listening.
     */
    private boolean isListeningToDowloadEvent;
    /**
     * Ids of DownloadManager downloads enqueued while the receiver listens; when the list becomes
     * empty the receiver unregisters itself.
     */
    private ArrayList<Long> currentSessionDownloadsById;

    /**
     * Builds the receiver but does not register it; registration waits for the first visible
     * download.
     */
    void init(Context context)
    {
        appContext = context.getApplicationContext();
        currentSessionDownloadsById = new ArrayList<>();
        initDownloadBroadcastReceiver();
        isListeningToDowloadEvent = false;
    }

    private void initDownloadBroadcastReceiver()
    {
        pageDownloadEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // handle the download completed by this session
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
                {
                    Log.d(TAG, "Got download completed event");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
                    // Falls back to -1 when the extra is absent, and such an id matches no tracked
                    // entry.
                    long eventLongId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // The cast makes this call remove(Object), matching by value, rather than
                    // remove(int), which would treat the id as a list position.
                    currentSessionDownloadsById.remove((Long)eventLongId);
                    SavedPage relevantSavedPage = getSavedPageByDownloadId(eventLongId);
                    // A row is found only for ids that queuePageToDownload stored, so completions
                    // of unrelated downloads send no DOWNLOAD_FINISH.
                    if (relevantSavedPage != null && relevantSavedPage.downloadId != 0)
                    {
                        Log.d(TAG, "The event is for relevant saved page so notify");
                        Intent eventIntent = new Intent("com.quatatra.dafyomi.utils.VagshalPageFilesManager.DOWNLOAD_FINISH");
                        eventIntent.putExtra(IShasPageFilesManager.EVENT_EXTRA_PAGE_ID, relevantSavedPage.pageId);
                        localBroadcastManager.sendBroadcast(eventIntent);
                    }
                }

                // if all currentSessionDownloadsById completed - stop listening broadcasts
                if (currentSessionDownloadsById.isEmpty())
                {
                    // The emptiness check runs on every event received. Unregistering uses the
                    // Context that delivered the event, and the null field makes the next visible
                    // download build and register a fresh receiver.
                    context.unregisterReceiver(this);
                    isListeningToDowloadEvent = false;
                    pageDownloadEventReceiver = null;
                }
            }
        };
    }

    /**
     * Does nothing if a row for the page already exists, and inserts no row when there is no
     * public download storage. Otherwise, if a cached PDF exists it is copied and DOWNLOAD_FINISH
     * is broadcast at once. If the copy returns false or throws, a real DownloadManager download
     * is enqueued instead. In each of these cases a row is inserted with the resulting id.
     */
    @Override
    public void queuePageToDownload(int pageIndex, ShasPageData forPageData)
    {
        Log.d(TAG, "First check if not already in download");
        SavedPage alreadyDownloadedToAdd = getSavedPage(pageIndex);
        if (alreadyDownloadedToAdd == null)
        {
            File outputPageFile = getPDFDownloadedFile(pageIndex);
            if (outputPageFile != null)
            {
                long downloadId;
                File needAsPdfFile = getCachedPDFFile(pageIndex);
                if (needAsPdfFile.exists())
                {
                    Log.d(TAG, "Try first copy from cache to download");
                    try {
                        if (FileUtils.copy(needAsPdfFile, outputPageFile))
                        {
                            // negative fake download id since no real download was enqueued
                            downloadId = -System.currentTimeMillis();
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
                            Intent eventIntent = new Intent("com.quatatra.dafyomi.utils.VagshalPageFilesManager.DOWNLOAD_FINISH");
                            eventIntent.putExtra(IShasPageFilesManager.EVENT_EXTRA_PAGE_ID, pageIndex);
                            localBroadcastManager.sendBroadcast(eventIntent);
                        }
                        else
                        {
                            Log.e(TAG, "Cannot copy cached file to download, re-fetch");
                            downloadId = downloadPdfFileInVisibleMode(pageIndex, outputPageFile);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Cannot copy cached file to download, re-fetch");
                        downloadId = downloadPdfFileInVisibleMode(pageIndex, outputPageFile);
                    }
                }
                else
                {
                    Log.d(TAG, "No file in cache - download");
                    downloadId = downloadPdfFileInVisibleMode(pageIndex, outputPageFile);
                }
                // The stored path points at the download target even before the file exists.
                // getAllSaved keeps such a row only while its download is still in progress.
                SavedPage newSavedPage = new SavedPage(pageIndex, outputPageFile.getAbsolutePath(), downloadId);
                newSavedPage.copyFrom(forPageData);
                ((DYApp)appContext).getOldSavedDataDBHelper().insertItem(SavedPage.class, newSavedPage);
            }
            else
            {
                // Log error - cannot handle the download for this page due to bad path
                Log.e(TAG, "Issue with download file path cannot handle for page: " + pageIndex);
            }
        }
        else
        {
            Log.d(TAG, String.format("Page id %d already in downloaded pages", pageIndex));
        }

    }

    /**
     * Returns the first row whose pageId equals the index. Returns null when there is no match or
     * when an SQLException is printed.
     */
    @Override
    public SavedPage getSavedPage(int pageIndex) {
        try {
            Dao<SavedPage, Long> orgDBDao = ((DYApp)appContext).getOldSavedDataDBHelper().getDao(SavedPage.class);
            QueryBuilder<SavedPage, Long> qb = orgDBDao.queryBuilder();
            Where<SavedPage, Long> where = qb.where();
            where.eq("pageId", pageIndex);
            qb.setWhere(where);
            return qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when there is no public download storage for the folder. getPDFFileForPage and
     * queuePageToDownload check for that null.
     */
    private File getPDFDownloadedFile(int pageIndex)
    {
        if (FileUtils.hasPublicDownloadStorageFor(DAF_YOMI_DIR))
        {
            return FileUtils.buildFilePathInDownloadStorageFor(DAF_YOMI_DIR, String.format(Locale.ENGLISH, PDF_FILE_NAME_FORMAT, pageIndex));
        }
        else
        {
            Log.e(TAG, "Cannot save to download without public storage");
            return null;
        }
    }

    /**
     * Always builds a File object for the path, whether or not the file exists on disk.
     */
    @Override
    public File getCachedPDFFile(int pageIndex)
    {
        return new File(appContext.getExternalCacheDir(), String.format(Locale.ENGLISH, PDF_FILE_NAME_FORMAT, pageIndex));
    }

    /**
     * The request shows a notification that stays after completion and allows metered and roaming
     * networks. The receiver is registered before enqueue so that the completion event of this
     * download is listened for.
     */
    private long downloadPdfFileInVisibleMode(int pageIndex, File outputPageFile)
    {
        Uri uri = Uri.parse(getPageSourceUrl(pageIndex));
        Log.d(TAG, "Downloading from url " +  uri);
        DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true);

        // setRequiresCharging exists only from API 24, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            request.setRequiresCharging(false);
        }
        request.setDestinationUri(Uri.fromFile(outputPageFile));

        // get download service and enqueue file
        DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (pageDownloadEventReceiver == null)
            initDownloadBroadcastReceiver();

        if (!isListeningToDowloadEvent)
        {
            appContext.registerReceiver(pageDownloadEventReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            isListeningToDowloadEvent = true;
        }
        long downloadId = downloadManager.enqueue(request);
        Log.d(TAG, "Add to handled downloads");
        // Tracking the id keeps the receiver registered until this download's completion event
        // arrives.
        currentSessionDownloadsById.add(downloadId);
        return downloadId;
    }

    @Override
    public String getPageSourceUrl(int pageIndex)
    {
        return String.format(Locale.ENGLISH, VAGSHAL_DISPLAY_BASE_URL, pageIndex);
    }

    /**
     * Looks first for the public download copy, then for the cache copy. When neither exists, it
     * starts a silent fetch and returns null; the caller learns of the result from the
     * PDF_DOWNLOAD_FINISH broadcast. Each call that finds no file adds another request.
     */
    @Override
    public File getPDFFileForPage(int pageIndex)
    {
        File fileToReturn = getPDFDownloadedFile(pageIndex);
        if (fileToReturn != null && fileToReturn.exists())
            return fileToReturn;

        fileToReturn = getCachedPDFFile(pageIndex);
        if (fileToReturn.exists())
            return fileToReturn;

        // start silent background fetch
        Log.d(TAG, String.format(Locale.ENGLISH,"No saved or cached file to show for page %d so fetch in background", pageIndex));
        downloadPdfFileNoneVisibleMode(pageIndex);
        return null;
    }

    /**
     * Response bytes go to notifyPDFReady. On an error or on null data, only a log line is written
     * and nothing is broadcast.
     */
    private void downloadPdfFileNoneVisibleMode(final int pageId)
    {
        String pageSourcePdf = String.format(Locale.ENGLISH, VAGSHAL_DISPLAY_BASE_URL, pageId);
        InputStreamVolleyReq imgRequest = new InputStreamVolleyReq(pageSourcePdf, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] pdfFileData) {
                if (pdfFileData != null)
                {
                    Log.d(TAG, String.format("PDF page for id %d successfully downloaded", pageId));
                    notifyPDFReady(pageId, pdfFileData);
                }
                else
                {
                    Log.e(TAG, "Could not fetch pdf file data as needed for id " + pageId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Could not download PDF file for page: " + pageId);
            }
        });

        ((DYApp)appContext).getVolleyReqQueue().add(imgRequest);
    }

    /**
     * Saves the fetched pdf to the cache file and notifies listeners;
     * if an old method download file exists, replaces it with a copy of the pdf in downloads.
     * @param pageIndex is the finished downloaded pdf page
     */
    private void notifyPDFReady(final int pageIndex, final byte[] pdfFileData)
    {
        Log.d(TAG, String.format(Locale.ENGLISH,"pdf background download finished for page id %d", pageIndex));
        File destinationFileToCreate = getCachedPDFFile(pageIndex);

        try {
            // Overwrites any earlier cache file for the page. The broadcast below is sent only
            // after the write and close succeed, because an exception jumps to the outer catch.
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFileToCreate);
            fileOutputStream.write(pdfFileData);
            fileOutputStream.close();

            Log.d(TAG, "Cached pdf file saved so notify completed");
            Intent cacheReadyIntent = new Intent("com.quatatra.dafyomi.utils.VagshalPageFilesManager.PDF_DOWNLOAD_FINISH");
            cacheReadyIntent.putExtra(EVENT_EXTRA_PAGE_ID, pageIndex);
            // Putting the File in the intent works because File is Serializable, which selects
            // putExtra(String, Serializable).
            cacheReadyIntent.putExtra(EVENT_EXTRA_PDF_FILE, destinationFileToCreate);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(cacheReadyIntent);

            // replace an old method download file with the pdf
            File outputPageFile;
            // Only a page saved with the old .png method is migrated; the .png is deleted only
            // after a successful copy.
            if ((outputPageFile = getOldDownloadFileByPageNum(pageIndex)).exists())
            {
                // copy from destinationFileToCreate to the pdf download file
                Log.d(TAG, "copy from cache to downloaded");
                try
                {
                    // Migration runs only on this silent-fetch path, so an old-method page is
                    // converted the first time it is fetched from the network.
                    if (FileUtils.copy(destinationFileToCreate, getPDFDownloadedFile(pageIndex)))
                        outputPageFile.delete();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Cannot copy cached to download due to " + e.getMessage());
                    // abort - delete that failed record so that next try will reinitiate download instead of serial failures
                    SavedPage toDeleteFromDB = getSavedPage(pageIndex);
                    if (toDeleteFromDB != null)
                        deletePageFromDB(toDeleteFromDB);
                }
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "Could not handle received PDF due to " + ex.getMessage());
        }
    }

    /**
     * Old-method names are the bare index plus ".png", so page 12 becomes "12.png". The file is in
     * the public folder when available, otherwise in the app's external files directory under the
     * same folder name.
     */
    private File getOldDownloadFileByPageNum(int pageIndex)
    {
        if (FileUtils.hasPublicDownloadStorageFor(DAF_YOMI_DIR))
            return FileUtils.buildFilePathInDownloadStorageFor(DAF_YOMI_DIR, pageIndex + OLD_METHOD_FILE_EXTENSION);
        else
            return new File(appContext.getExternalFilesDir(DAF_YOMI_DIR), pageIndex + OLD_METHOD_FILE_EXTENSION);
    }

    /**
     * Works in this order: cancel the download, delete the row, delete the files, then broadcast
     * DELETE_FINISH. Each helper catches its own failures, so the broadcast is sent even if the
     * row or file removal failed.
     */
    @Override
    public void deleteLocallySavedPage(int pageIndex)
    {
        SavedPage toDeleteFromDB = getSavedPage(pageIndex);

        if (toDeleteFromDB != null)
        {
            // cancel pending download if any
            cancelDownload(toDeleteFromDB.downloadId);

            // handle db first
            deletePageFromDB(toDeleteFromDB);

            // handle file itself
            deletePageFromDisk(toDeleteFromDB);

            // notify listeners that item removed
            notifyPageDeleted(toDeleteFromDB);
        }
        else
        {
            Log.d(TAG, "No record for saved page by index: " + pageIndex);
        }
    }

    /**
     * Only -1 is skipped, so any other stored id, including 0 and negative ids, is passed to
     * DownloadManager.remove. Exceptions from that call are logged and do not propagate.
     */
    private void cancelDownload(long downloadId) {
        if (downloadId != -1)
        {
            try {
                Log.d(TAG, "Start removing download request");
                DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(downloadId);
                Log.d(TAG, "Finish removing download request");
            } catch (Exception e)
            {
                Log.e(TAG, "Cannot stop or delete download page file with id: " + downloadId);
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every row with this pageId, so duplicate rows for one page go together. Failures are
     * logged, not thrown.
     */
    private void deletePageFromDB(SavedPage pageToDelete) {
        try {
            Log.d(TAG, "Start removing from DB");
            Dao<SavedPage, Long> orgDBDao = ((DYApp)appContext).getOldSavedDataDBHelper().getDao(SavedPage.class);
            DeleteBuilder<SavedPage, Long> deleteBuilder = orgDBDao.deleteBuilder();
            Where<SavedPage, Long> where = deleteBuilder.where();
            where.eq("pageId", pageToDelete.pageId);
            deleteBuilder.setWhere(where);
            int removed = deleteBuilder.delete();
            Log.d(TAG, "removed " + removed + " row");
            Log.d(TAG, "Finish removing from DB");
        } catch (Exception e)
        {
            Log.e(TAG, "Cannot remove page record from DB for page index: " + pageToDelete.pageId);
        }
    }

    /**
     * Deletes both the old .png copy and the public PDF copy at their computed paths; it does not
     * use the row's stored filePath. The cache copy is left in place.
     */
    private void deletePageFromDisk(SavedPage savedPageData)
    {
        Log.d(TAG, "Start deleting file itself");
        File savedFile = getOldDownloadFileByPageNum(savedPageData.pageId);
        boolean deleted;
        if (savedFile.exists())
        {
            deleted = savedFile.delete();
            Log.d(TAG, "Finish deleting old method file itself with " + (deleted? "SUCCESS" : "FAILURE"));
        }

        savedFile = getPDFDownloadedFile(savedPageData.pageId);
        if (savedFile != null && savedFile.exists())
        {
            deleted = savedFile.delete();
            Log.d(TAG, "Finish deleting saved pdf file itself with " + (deleted? "SUCCESS" : "FAILURE"));
        }


    }

    private void notifyPageDeleted(SavedPage pageToDelete) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        Intent eventIntent = new Intent("com.quatatra.dafyomi.utils.VagshalPageFilesManager.DELETE_FINISH");
        eventIntent.putExtra(IShasPageFilesManager.EVENT_EXTRA_PAGE_ID, pageToDelete.pageId);
        localBroadcastManager.sendBroadcast(eventIntent);
    }

    /**
     * Unlike deleteLocallySavedPage, this does not cancel any DownloadManager request before
     * removing the row and the files.
     */
    @Override
    public void deleteLocallySavedPageById(long downloadId) {
        SavedPage toDeleteFromDB = getSavedPageByDownloadId(downloadId);

        if (toDeleteFromDB != null)
        {
            // handle db first
            deletePageFromDB(toDeleteFromDB);

            // handle file itself
            deletePageFromDisk(toDeleteFromDB);

            // notify listeners that item removed
            notifyPageDeleted(toDeleteFromDB);
        }
        else
        {
            Log.d(TAG, "No record for saved page by download id: " + downloadId);
        }
    }

    /**
     * Used by the completion receiver and deleteLocallySavedPageById. Returns the first matching
     * row, or null on no match or on an SQLException.
     */
    private SavedPage getSavedPageByDownloadId(long downloadId) {
        try {
            Dao<SavedPage, Long> orgDBDao = ((DYApp)appContext).getOldSavedDataDBHelper().getDao(SavedPage.class);
            QueryBuilder<SavedPage, Long> qb = orgDBDao.queryBuilder();
            Where<SavedPage, Long> where = qb.where();
            where.eq("downloadId", downloadId);
            qb.setWhere(where);
            return qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only rows whose file exists and deletes the rest, except rows whose download is
     * still in progress, so this read also changes the DB.
     * If the query fails, it returns an empty list and deletes nothing.
     */
    @Override
    public ArrayList<SavedPage> getAllSaved()
    {
        ArrayList<SavedPage> savedPagesToReturn = new ArrayList<>();
        ArrayList<SavedPage> brokenRecordDbSavedPages = new ArrayList<>();
        try {
            Dao<SavedPage, Long> orgDBDao = ((DYApp)appContext).getOldSavedDataDBHelper().getDao(SavedPage.class);

            // Spread saved according to their actual files existance (cross check)
            List<SavedPage> dbSavedPages = orgDBDao.queryForAll();
            for (SavedPage current : dbSavedPages)
            {
                // Checks the path stored at queue time, which is the public PDF copy rather than
                // any cache file.
                File savedFile = new File(current.filePath);
                if (savedFile.exists())
                {
                    savedPagesToReturn.add(current);
                }
                else if (!isDownloadInProgress(current.downloadId))
                {
                    // add to broken records - in order to delete them afterwards
                    brokenRecordDbSavedPages.add(current);
                }
            }
        } catch (Exception e) {
            // If an exception occurs partway through the loop, rows collected before it are still
            // returned, and the broken rows collected so far are still deleted below.
            e.printStackTrace();
        }

        // cleanup broken DB records
        for (SavedPage currentBroken : brokenRecordDbSavedPages)
        {
            // delete db record for page without file
            deletePageFromDB(currentBroken);
        }
        return savedPagesToReturn;
    }

    /**
     * Returns true only when DownloadManager has a row with this id whose status is pending,
     * running or paused.
     */
    private boolean isDownloadInProgress(long downloadId)
    {
        // Non-positive ids, such as 0 or the fake id -5000 made from a cache copy, are never
        // queried. A missing file for such a row therefore counts as broken.
        if (downloadId <= 0)
            return false;
        DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId)
                .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
        if (cursor == null)
            return false;
        try {
            // moveToFirst is true only when the status filter left at least one row. The finally
            // block closes the cursor on every path.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
