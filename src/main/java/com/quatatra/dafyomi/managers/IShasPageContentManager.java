/*
 * Contract for page content managers, which fetch, store, share and delete a page's content.
 * Results come back as local broadcasts, and this interface defines their action names and extra
 * keys.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;

import com.quatatra.dafyomi.data.ShasPageData;

import java.io.File;

public interface IShasPageContentManager {

    public static class Content {
        public String textData;
        public File file;
    }

    /**
     * Each key is the interface's simple name plus a suffix, so senders and receivers must both
     * use these constants. Every event carries the type and page id extras.
     */
    public static final String EVENT_EXTRA_TYPE = IShasPageContentManager.class.getSimpleName() + ".EVENT_EXTRA_TYPE";
    public static final String EVENT_EXTRA_PAGE_ID = IShasPageContentManager.class.getSimpleName() + ".EVENT_EXTRA_PAGE_ID";
    public static final String EVENT_EXTRA_CONTEXT_TEXT = IShasPageContentManager.class.getSimpleName() + ".EVENT_EXTRA_CONTEXT_TEXT";
    /**
     * Used only with EVENT_PAGE_CONTENT_FETCHED, where it holds a File.
     */
    public static final String EVENT_EXTRA_PDF_FILE = IShasPageContentManager.class.getSimpleName() + ".EVENT_EXTRA_PDF_FILE";
    public static final String EVENT_PAGE_CONTENT_FETCHED = IShasPageContentManager.class.getSimpleName() + ".EVENT_PAGE_CONTENT_FETCHED";
    public static final String EVENT_PAGE_CONTENT_FETCHING_ERROR = IShasPageContentManager.class.getSimpleName() + ".EVENT_PAGE_CONTENT_FETCHING_ERROR";
    /**
     * Sent once a downloaded page is copied to its final path and its record is marked saved.
     */
    public static final String EVENT_PAGE_CONTENT_STORED = IShasPageContentManager.class.getSimpleName() + ".EVENT_PAGE_CONTENT_STORED";
    public static final String EVENT_STORED_PAGE_CONTENT_DELETED = IShasPageContentManager.class.getSimpleName() + ".EVENT_STORED_PAGE_CONTENT_DELETED";
    /**
     * Sent when enqueueing or the final copy fails; the page's record is removed or never created.
     */
    public static final String EVENT_PAGE_CONTENT_STORING_ERROR = IShasPageContentManager.class.getSimpleName() + ".EVENT_PAGE_CONTENT_STORING_ERROR";

    /**
     * Selects which content the other calls work on; PDFShasPageContentManager needs it before any
     * other call.
     */
    void setShasPageType(int shasPageType);

    void setAppContext(Context appContext);

    void fetchContentByShasPage(ShasPageData shasPageData);

    void storeFetchedContentByShasPage(ShasPageData shasPageData);

    void deleteStoredContentByShasPage(ShasPageData shasPageData);

    String contentAsUrl(ShasPageData shasPageData);

    File contentAsFileToShare(ShasPageData shasPageData);

    void deleteAllByDownloadId(long downloadIdToDelete);

    String contentMimeType();
}
