package com.quatatra.dafyomi.utils;

import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;

import java.io.File;
import java.util.ArrayList;

/**
 * All events are sent with local broadcast so need to register receiver on Context with local broadcast manager.
 * Define events id and data keys for payload.
 * events:
 * 1. PDF file download finished. <br/>
 *    Use EVENT_HAVRUTA_PDF_DOWNLOAD_FINISH or  EVENT_VAGSHAL_PDF_DOWNLOAD_FINISH for identification.
 * 2. Saved page file downloaded successfully
 *    Use EVENT_HAVRUTA_DOWNLOAD_FINISH or  EVENT_VAGSHAL_DOWNLOAD_FINISH for identification.
 * 3. Saved page and its data deleted (including on disk)
 *    Use EVENT_HAVRUTA_DELETE_FINISH or  EVENT_VAGSHAL_DELETE_FINISH for identification.
 *
 * This interface defines all the behavior required from the classes that manage saved page files.
 * The different sources of page data (havruta and vagshal) are treated the same
 * while each has its own implementation.
 */
public interface IShasPageFilesManager {

    /**
     * Holds an int page id. The download finish and delete events carry only this extra, so
     * receivers reload the page data from the manager.
     */
    String EVENT_EXTRA_PAGE_ID = "com.quatatra.dafyomi.utils.IShasPageFilesManager.EVENT_EXTRA_PAGE_ID";
    /**
     * Holds a java.io.File and is sent only with the PDF download finish events, pointing at the
     * cached copy.
     */
    String EVENT_EXTRA_PDF_FILE = "com.quatatra.dafyomi.utils.IShasPageFilesManager.EVENT_EXTRA_PDF_FILE";
    /**
     * The havruta and vagshal action strings must stay distinct, since both managers broadcast on
     * the same local broadcast manager.
     */
    String EVENT_HAVRUTA_PDF_DOWNLOAD_FINISH = "com.quatatra.dafyomi.utils.HavrutaPageFilesManager.PDF_DOWNLOAD_FINISH";
    String EVENT_HAVRUTA_DELETE_FINISH = "com.quatatra.dafyomi.utils.HavrutaPageFilesManager.DELETE_FINISH";
    String EVENT_HAVRUTA_DOWNLOAD_FINISH = "com.quatatra.dafyomi.utils.HavrutaPageFilesManager.DOWNLOAD_FINISH";
    String EVENT_VAGSHAL_PDF_DOWNLOAD_FINISH = "com.quatatra.dafyomi.utils.VagshalPageFilesManager.PDF_DOWNLOAD_FINISH";
    String EVENT_VAGSHAL_DELETE_FINISH = "com.quatatra.dafyomi.utils.VagshalPageFilesManager.DELETE_FINISH";
    String EVENT_VAGSHAL_DOWNLOAD_FINISH = "com.quatatra.dafyomi.utils.VagshalPageFilesManager.DOWNLOAD_FINISH";

    /***
     * Add page to download queue. First check page not already saved.
     * @param pageIndex the page id
     * @param pageData meta data of the page to keep with the saved record
     */
    void queuePageToDownload(int pageIndex, ShasPageData pageData);

    /***
     * Get from DB the saved pages to show.
     * @return List of current saved pages
     */
    ArrayList<SavedPage> getAllSaved();

    /**
     * give reference to file containing specific page data.<br/>
     * Implementation will decide to return cached if available or from downloaded store. <br/>
     * Implementation should issue download to cache if had to return null.
     * @param index the page id
     * @return local pdf file from cache or downloaded pdf file
     */
    File getPDFFileForPage(int index);

    /**
     * @param index of page
     * @return unique source url for page file used to download the page data
     */
    String getPageSourceUrl(int index);

    /**
     * get cached pdf file path attached to specific page
     * @param index the page id
     * @return File - cache file either where file is or where to save
     */
    File getCachedPDFFile(int index);

    /***
     * Like deleteLocallySavedPage but here the record is found by its download id.
     * @param downloadId the download id of the saved page
     */
    void deleteLocallySavedPageById(long downloadId);

    /***
     * Delete No matter on download state. For sure delete from on-disk file and DB records.
     * If had not finished download need to get hold of and cancel it.
     * @param index the page id
     */
    void deleteLocallySavedPage(int index);

    /***
     * Get page from DB without giving full page data
     * return null if page not saved
     * @param index the page id (daf tractate dependent) of the page
     * @return the SavedPage with data if requested page was downloaded, null otherwise
     */
    SavedPage getSavedPage(int index);
}
