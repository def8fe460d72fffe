/*
 * Contract for saved-page records, kept apart by page type. A record is pending while its download
 * runs and non-pending once stored. Records are found by page id or download id. The base PDF
 * manager calls setAppContext before every query.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;

import com.quatatra.dafyomi.data.SavedPage;

import java.util.ArrayList;
import java.util.List;

public interface ISavedShasPagesDBManager {
    void refresh();

    void listAll();

    void setAppContext(Context appContext);

    /**
     * The base manager treats a failure here like a failed enqueue: it cancels the download and
     * broadcasts a storing error.
     */
    void insertNewPendingSavedPage(int shasPageType, SavedPage pageToInsert) throws Exception;

    void assignConsecutiveDownloadIdAndInsertNewPendingSavedPage(int shasPageType, SavedPage pageToInsert) throws Exception;

    List<? extends SavedPage> getAllSavePendingPages(int shasPageType);

    ArrayList<SavedPage> getAllNonPendingSavedPages();

    void updatePendingSavedPageAsSaved(int shasPageType, int pageId);

    void updatePendingSavedPageAsSaved(int shasPageType, long downloadId);

    SavedPage getNonPendingSavedPageByDownloadId(int shasPageType, long downloadId);

    SavedPage getPendingSavedPageByDownloadId(int shasPageType, long downloadId);

    SavedPage getNonPendingSavedPageByPageId(int shasPageType, int pageId);

    boolean isAnySavedPageExistsBy(int shasPageType, int pageId, int masechetId);

    void deleteSavedPage(int shasPageType, int pageId);

    void deleteSavedPage(int shasPageType, SavedPage savedPage);
}
