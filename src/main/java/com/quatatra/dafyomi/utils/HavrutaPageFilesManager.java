package com.quatatra.dafyomi.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.quatatra.dafyomi.data.HavrutaSavedPage;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles havruta page PDFs in two places: a public download dir for pages the user saves (tracked
 * in the DB) and the app's external cache for pages fetched only to show. Call init before any
 * other method, or appContext stays null.
 */
public class HavrutaPageFilesManager implements IShasPageFilesManager {
  private static final String TAG = HavrutaPageFilesManager.class.getSimpleName();

  private static final String SHAS_HAVRUTA_URL_FORMAT = "http://files.pages.example/files/app/chavruta/%d.pdf";
  private static final String DAF_YOMI_DIR = "DafYomi";
  private static final String PDF_FILE_NAME_FORMAT = "havruta%d.pdf";

  private Context appContext;
  private BroadcastReceiver pageDownloadEventReceiver;
  private boolean isListeningToDownloadEvent;
  private ArrayList<Long> currentSessionDownloadsById;

  /**
   * Keeps only the application context, so a short-lived Activity passed in is not held by this
   * long-lived manager.
   */
  void init(Context appContext) {
    this.appContext = appContext.getApplicationContext();
    currentSessionDownloadsById = new ArrayList<>();
    initDownloadBroadcastReceiver();

    isListeningToDownloadEvent = false;
  }

  /**
   * The receiver unregisters itself and nulls its own field, so every download start must rebuild
   * and re-register it when missing; downloadPdfFileInVisibleMode does that.
   */
  private void initDownloadBroadcastReceiver() {
    pageDownloadEventReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
          Log.d(TAG, "Got download completed event");
          LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(appContext);
          // first make sure it is relevant event
          long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
          HavrutaSavedPage savedPage = (HavrutaSavedPage)getSavedPageByDownloadId(downloadId);
          // this means if page not null it is our event (and not other download requests that also send
          // such intent). NOTE: adding check for download id 0 to handle cache and copy to dir different flows.
          if ((savedPage != null) && (savedPage.downloadId != 0)) {
            Log.d(TAG, "The event is for relevant saved page so notify");
            Intent resIntent = new Intent(EVENT_HAVRUTA_DOWNLOAD_FINISH);
            // need only to send page id and client can pull data and not serialize full data
            resIntent.putExtra(EVENT_EXTRA_PAGE_ID, savedPage.pageId);
            localBroadcastMgr.sendBroadcast(resIntent);
          }
        }

        // Nothing in this class ever removes ids from currentSessionDownloadsById, so once a
        // download has been queued the list is never empty and this cleanup does not run.
        if (currentSessionDownloadsById.isEmpty()) {
          // cleanup
          context.unregisterReceiver(this);
          isListeningToDownloadEvent = false;
          pageDownloadEventReceiver = null;
        }
      }
    };
  }

  @Override
  public void queuePageToDownload(int index, ShasPageData pageData) {
    Log.d(TAG, "First check if not already in download");

    SavedPage cachedSavedPage = getSavedPage(index);
    if (cachedSavedPage == null) {
      // page is new to download so treat

      // get file where new downloaded pdf will be saved
      File localFile= getPDFDownloadedFile(index);
      long downloadId;
      // Files can be an issue when access external storage for writing
      // which is the location the download to be saved on is done in.
      if (localFile != null) {
        // we have where to download to - next step is check in cache
        File localCachedFile = getCachedPDFFile(index);
        // A page already fetched for viewing sits in the cache, so copying it saves a second
        // network fetch.
        if (localCachedFile.exists()) {
          // no need to fetch again - page already in cache so copy it to new download file
          Log.d(TAG, "Try first copy from cache to download");
          try {
            if (FileUtils.copy(localCachedFile, localFile)) {
              // if copied successfully simulate download call by issuing notification
              // just create fake download id from negated sys time so it does not clash with real IDs
              downloadId = -System.currentTimeMillis();

              LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(appContext);
              Intent resIntent = new Intent(EVENT_HAVRUTA_DOWNLOAD_FINISH);
              // need only to send page id and client can pull data and not serialize full data
              resIntent.putExtra(EVENT_EXTRA_PAGE_ID, index);
              localBroadcastMgr.sendBroadcast(resIntent);
            } else {
              Log.e(TAG, "Cannot copy cached file to download, re-fetch");
              downloadId = downloadPdfFileInVisibleMode(index, localFile);
            }
          } catch (Exception ex) {
            Log.e(TAG, "Cannot copy cached file to download, re-fetch");
            downloadId = downloadPdfFileInVisibleMode(index, localFile);
          }
        } else {
          // page not downloaded and no cached copy so must fetch on server
          Log.d(TAG, "No file in cache - download");
          downloadId = downloadPdfFileInVisibleMode(index, localFile);
        }
        // create saved page entry
        HavrutaSavedPage newSavedPage = new HavrutaSavedPage(index, localFile.getAbsolutePath(), downloadId);
        // better save all the meta data of downloaded page. Allows to show on download list without holding all data for this page
        newSavedPage.copyFrom(pageData);
        // add new page to DB and trust the notification and init GUI accordingly
        DYApp app = (DYApp)appContext;
        app.getOldSavedDataDBHelper().insertItem(HavrutaSavedPage.class, newSavedPage);
      } else {
        Log.e(TAG, "Issue with download file path cannot handle for page: " + index);
      }
    } else {
      // already saved so only log
      Log.d(TAG, String.format("Page id %d already in downloaded pages", index));
    }
  }

  @Override
  public SavedPage getSavedPage(int index) {
    SavedPage page = null;
    try {
      DYApp app = (DYApp)appContext;
      Dao<HavrutaSavedPage, Integer> pagesDao = app.getOldSavedDataDBHelper().getDao(HavrutaSavedPage.class);
      QueryBuilder<HavrutaSavedPage, Integer> query = pagesDao.queryBuilder();
      Where<HavrutaSavedPage, Integer> where = query.where();
      where.eq("pageId", index);
      query.setWhere(where);
      page = query.queryForFirst();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return page;
  }

  /**
   * Get local path for file that contains the PDF data for page. If path is null
   * that means there is no public download storage to save to.
   * @param index the page id
   * @return local path to download PDF file for page
   */
  private File getPDFDownloadedFile(int index) {
    File res = null;

    // make sure to access only public download dir
    if (FileUtils.hasPublicDownloadStorageFor(DAF_YOMI_DIR)) {
      res = FileUtils.buildFilePathInDownloadStorageFor(DAF_YOMI_DIR, String.format(Locale.ENGLISH, PDF_FILE_NAME_FORMAT, index));
    } else {
      Log.e(TAG, "Cannot save to download without public storage");
    }

    return res;
  }

  /**
   * Get local file for cached PDF version for given page.
   * @param index the page id
   * @return File to cache PDF data for page
   */
  @Override
  public File getCachedPDFFile(int index) {
    return new File(appContext.getExternalCacheDir(), String.format(Locale.ENGLISH, PDF_FILE_NAME_FORMAT, index));
  }

  /**
   * Manage downloading PDF resource file for the spec page index.
   * !!! NOTE: downloading is done in background so need to call this enough in advance before expected
   * @param index the page id
   * @param downloadToFile destination file of the download
   * @return Download Id given by Android system to file download request
   */
  private long downloadPdfFileInVisibleMode(int index, File downloadToFile) {
    long downloadRequestId;
    Uri pageSourceUri = Uri.parse(getPageSourceUrl(index));
    Log.d(TAG, "Downloading from url " + pageSourceUri);
    // classes and tools for downloading online resources and handle lifetime of download request
    // handled by system
    DownloadManager.Request pageDownloadReq = new DownloadManager.Request(pageSourceUri);
    // leave the request in standard notification manner
    pageDownloadReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true).setAllowedOverRoaming(true);
    // setRequiresCharging exists only from API 24, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      pageDownloadReq.setRequiresCharging(false);
    }

    // set download path
    pageDownloadReq.setDestinationUri(Uri.fromFile(downloadToFile));

    DownloadManager downloadManager = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    if (pageDownloadEventReceiver == null) {
      initDownloadBroadcastReceiver();
    }
    if (!isListeningToDownloadEvent) {
      // listen on "download complete" event only
      appContext.registerReceiver(pageDownloadEventReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
      isListeningToDownloadEvent = true;
    }

    // queue in android system download service the resource - again will get ID back which handle
    // for later get of complete status (after complete also can check for the file itself in device local
    // file system)
    downloadRequestId = downloadManager.enqueue(pageDownloadReq);
    currentSessionDownloadsById.add(downloadRequestId);

    return downloadRequestId;
  }

  @Override
  public String getPageSourceUrl(int index) {
    return String.format(Locale.ENGLISH, SHAS_HAVRUTA_URL_FORMAT, index);
  }

  /**
   * logic:
   * 1. try the downloaded file - if it exists return it.
   * 2. if not found check cache so if already fetched we can return the cached file
   * 3. if not in cache fetch in background (not visible to client) and return null
   */
  @Override
  public File getPDFFileForPage(int index) {
    File resPdfFile = null;

    // downloads check
    if (resPdfFile == null) {
      File downloadedPdfFile = getPDFDownloadedFile(index);
      if (downloadedPdfFile != null) {
        if (downloadedPdfFile.exists()) {
          resPdfFile = downloadedPdfFile;
        }
      }
    }

    // cache check
    if (resPdfFile == null) {
      File cachedPdfFile = getCachedPDFFile(index);
      if (cachedPdfFile.exists()) {
        resPdfFile = cachedPdfFile;
      }
    }

    // now quick fetch if all check are negative
    if (resPdfFile == null) {
      Log.d(TAG, String.format(Locale.ENGLISH, "No saved or cached file to show for page %d so fetch in background", index));
      downloadPdfFileNoneVisibleMode(index);
    }

    return resPdfFile;
  }

  /**
   * Fetch the PDF data as bytes and cache it. Done in none-visible mode so there is no progress
   * monitoring. Once finished notify by custom event so receiver can handle as needed.
   * @param pageId - data for which page is needed
   */
  private void downloadPdfFileNoneVisibleMode(final int pageId) {
    String pageSourceUrl = String.format(Locale.ENGLISH, SHAS_HAVRUTA_URL_FORMAT, pageId);
    // create byte[] request and download
    InputStreamVolleyReq pageDownloadReq = new InputStreamVolleyReq(pageSourceUrl, new Response.Listener<byte[]>() {
      @Override
      public void onResponse(byte[] response) {
        if (response != null) {
          Log.d(TAG, String.format("PDF page for id %d successfully downloaded", pageId));
          notifyPDFPageReady(pageId, response);
        } else {
          Log.e(TAG, "Could not fetch pdf file data as needed for id " + pageId);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Could not download PDF file for page: " + pageId);
      }
    });

    DYApp app = (DYApp)appContext;
    app.getVolleyReqQueue().add(pageDownloadReq);
  }

  /**
   * Cache received PDF data so later get it from cache and
   * notify receivers of event that page PDF download finished.
   * @param pageId the page id
   * @param pdfData the received PDF data
   */
  private void notifyPDFPageReady(int pageId, byte[] pdfData) {
    Log.d(TAG, String.format(Locale.ENGLISH, "pdf background download finished for page id %d", pageId));
    File cachedPdfFile = getCachedPDFFile(pageId);
    // first cache the data so next time can get directly from cache
    FileOutputStream fileWriter;
    try {
      // The cache file is fully written and closed before the event goes out, so a receiver can
      // open it at once. On any failure no event is sent.
      fileWriter = new FileOutputStream(cachedPdfFile);
      fileWriter.write(pdfData);
      fileWriter.close();

      Log.d(TAG, "Cached pdf file saved so notify completed");

      // notify receivers with page id and cached file
      Intent evtIntent = new Intent(EVENT_HAVRUTA_PDF_DOWNLOAD_FINISH);
      evtIntent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
      evtIntent.putExtra(EVENT_EXTRA_PDF_FILE, cachedPdfFile);
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
      localBroadcastManager.sendBroadcast(evtIntent);
    } catch (Exception e) {
      Log.e(TAG, "Could not handle received PDF due to " + e.getMessage());
    }
  }

  @Override
  public void deleteLocallySavedPage(int index) {
    // get reference for saved page held in local DB
    HavrutaSavedPage savedPage = (HavrutaSavedPage)getSavedPage(index);
    if (savedPage != null) {
      // cancel any running download before removing the page
      cancelDownload(savedPage.downloadId);
      deletePageFromDB(savedPage);
      deletePageFromDisk(savedPage);
      notifyPageDeleted(savedPage);
    } else {
      Log.d(TAG, "No record for saved page by index: " + index);
    }
  }

  private void cancelDownload(long downloadId) {
    // -1 means no download. Negative ids from the cache copy path are still passed to remove, and
    // any error there is only logged.
    if (downloadId != -1) {
      try {
        // instance of downloading service is needed for handling
        Log.d(TAG, "Start removing download request");
        DownloadManager downloadManager = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // just issue remove command
        downloadManager.remove(downloadId);
        Log.d(TAG, "Finish removing download request");
      } catch (Exception e) {
        Log.e(TAG, "Cannot stop or delete download page file with id: " + downloadId);
        e.printStackTrace();
      }
    }
  }

  private void deletePageFromDB(HavrutaSavedPage savedPage) {
    try {
      // remove from DB
      Log.d(TAG, "Start removing from DB");
      DYApp mainApp = (DYApp)appContext;
      DeleteBuilder<HavrutaSavedPage, Integer> deleteRowsOp =
          mainApp.getOldSavedDataDBHelper().getDao(HavrutaSavedPage.class).deleteBuilder();
      Where<HavrutaSavedPage, Integer> where = deleteRowsOp.where();
      where.eq("pageId", savedPage.pageId);
      deleteRowsOp.setWhere(where);
      int deletedRowCount = deleteRowsOp.delete();
      Log.d(TAG, "removed " + deletedRowCount + " row");
      Log.d(TAG, "Finish removing from DB");
    } catch (Exception e) {
      Log.e(TAG, "Cannot remove page record from DB for page index: " + savedPage.pageId);
    }
  }

  private void deletePageFromDisk(HavrutaSavedPage savedPage) {
    // no event handling here - notification is sent separately
    Log.d(TAG, "Start deleting file itself");
    // The path is rebuilt from the page id instead of using savedPage.filePath, and nothing is
    // deleted when public storage is unavailable.
    File pdfDownloadedFile = getPDFDownloadedFile(savedPage.pageId);
    if ((pdfDownloadedFile != null) && (pdfDownloadedFile.exists())) {
      boolean isDeleteSuccess = pdfDownloadedFile.delete();
      Log.d(TAG, "Finish deleting saved pdf file itself with " + (isDeleteSuccess ? "SUCCESS" : "FAILURE"));
    }
  }

  private void notifyPageDeleted(HavrutaSavedPage savedPage) {
    // send event to update GUI as needed
    LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(appContext);
    Intent evtIntent = new Intent(EVENT_HAVRUTA_DELETE_FINISH);
    // again have only id in order to leave heavy data processing to consumer
    evtIntent.putExtra(EVENT_EXTRA_PAGE_ID, savedPage.pageId);
    localBroadcastMgr.sendBroadcast(evtIntent);
  }

  @Override
  public void deleteLocallySavedPageById(long downloadId) {
    // download is not cancelled here - just handle DB and disk delete
    HavrutaSavedPage savedPage = getSavedPageByDownloadId(downloadId);

    if (savedPage != null) {
      // remove from DB
      deletePageFromDB(savedPage);
      // delete on disk
      deletePageFromDisk(savedPage);
      notifyPageDeleted(savedPage);
    } else {
      Log.d(TAG, "No record for saved page by download id: " + downloadId);
    }
  }

  private HavrutaSavedPage getSavedPageByDownloadId(long downloadId) {
    HavrutaSavedPage page = null;
    try {
      DYApp mainApp = (DYApp)appContext;
      Dao<HavrutaSavedPage, Integer> pagesDao = mainApp.getOldSavedDataDBHelper().getDao(HavrutaSavedPage.class);
      QueryBuilder<HavrutaSavedPage, Integer> queryOp = pagesDao.queryBuilder();
      Where<HavrutaSavedPage, Integer> where = queryOp.where();
      where.eq("downloadId", downloadId);
      queryOp.setWhere(where);
      page = queryOp.queryForFirst();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return page;
  }

  @Override
  public ArrayList<SavedPage> getAllSaved() {
    // use utility class to handle DB access
    ArrayList<HavrutaSavedPage> allSavedPages = new ArrayList<>();
    ArrayList<HavrutaSavedPage> pagesToRemove = new ArrayList<>();

    // much more nice if could do on background...
    try {
      DYApp app = (DYApp)appContext;
      Dao<HavrutaSavedPage, Integer> pagesDao = app.getOldSavedDataDBHelper().getDao(HavrutaSavedPage.class);
      List<HavrutaSavedPage> allPagesInDB = pagesDao.queryForAll();

      for (HavrutaSavedPage savedPage : allPagesInDB) {
        File pageDownloadedFile = new File(savedPage.filePath);
        if (!pageDownloadedFile.exists() && !currentSessionDownloadsById.contains(savedPage.downloadId)) {
          pagesToRemove.add(savedPage);
        } else {
          allSavedPages.add(savedPage);
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // remove records whose file no longer exists
    for (HavrutaSavedPage tmpPage : pagesToRemove) {
      deletePageFromDB(tmpPage);
    }

    // just fake cast as this is expected as only generic pages at receiver side (as it does not know to receive
    // concrete versions) and this is to avoid extra conversion logic
    return (ArrayList)allSavedPages;
  }
}
