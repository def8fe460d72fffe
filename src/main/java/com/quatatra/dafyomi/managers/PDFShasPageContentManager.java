/*
 * Implements the content contract by passing each call to one of two per-type PDF managers.
 * setShasPageType chooses which one. Both are created once in the constructor, so each keeps its
 * own handler thread and receiver state when the type changes.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;

import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;

import java.io.File;

public class PDFShasPageContentManager implements IShasPageContentManager {
    private BasePDFPageContentManager currentPageManager;
    private VagshalPageContentManager vagshalPageContentManager;
    private HavrutaPageContentManager havrutaPageContentManager;


    public PDFShasPageContentManager() {
        currentPageManager = null;
        vagshalPageContentManager = new VagshalPageContentManager();
        havrutaPageContentManager = new HavrutaPageContentManager();
    }

    @Override
    public void setShasPageType(int shasPageType) {
        // Any other type value leaves the previous selection as it was.
        if (ShasPageTypes.TYPE_VAGSHAL == shasPageType) {
            currentPageManager = vagshalPageContentManager;

        } else if (ShasPageTypes.TYPE_HAVRUTA == shasPageType) {
            currentPageManager = havrutaPageContentManager;
        }
    }

    @Override
    public void setAppContext(Context appContext) {
        // Only the selected manager gets the context. After switching to a type whose manager has
        // not had one yet, setAppContext must be called again.
        currentPageManager.setAppContext(appContext);
    }

    @Override
    public void fetchContentByShasPage(ShasPageData shasPageData) {
        currentPageManager.pdfFileForPage(shasPageData.globalPageId);
    }

    @Override
    public void storeFetchedContentByShasPage(ShasPageData shasPageData) {
        currentPageManager.downloadPdfFileInBGVisibleMode(shasPageData);
    }

    @Override
    public void deleteStoredContentByShasPage(ShasPageData shasPageData) {
        currentPageManager.deleteLocallySavedPage(shasPageData.globalPageId);
    }

    @Override
    public String contentAsUrl(ShasPageData shasPageData) {
        // Always the remote URL, even when a local copy exists.
        return currentPageManager.pageSourceUrl(shasPageData.globalPageId);
    }

    @Override
    public File contentAsFileToShare(ShasPageData shasPageData) {
        // Returns null unless this page is in the temp cache from an earlier fetch.
        return currentPageManager.createFileToShareByTemp(shasPageData.globalPageId);
    }

    @Override
    public void deleteAllByDownloadId(long downloadIdToDelete) {
        // Works only on the selected type's records, since lookups by download id are scoped by
        // page type.
        currentPageManager.deleteLocallySavedPageById(downloadIdToDelete);
    }

    @Override
    public String contentMimeType() {
        return "application/pdf";
    }
}
