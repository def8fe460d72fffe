/*
 * Supplies English Shtainzaltz page text as HTML. It keeps fetched text in memory per global page
 * id and reports every outcome through local broadcasts rather than return values. A fetch is
 * served from memory first, then from a file recorded in the saved-pages database, and only then
 * from the server through EnglishTextForShasPagesTask, whose callbacks land in
 * onSteinsaltzTextReady or onShtainzaltzTextError. Storing writes the cached text to a file,
 * tracked as a pending and then saved database record; deleting removes both record and file.
 * Database and file work runs on new threads, with broadcasts posted back to the main thread.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.EnglishShtainzaltzSavedPage;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.MasehetPageData;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.dataTasks.EnglishTextForShasPagesTask;
import com.quatatra.dafyomi.dataTasks.SteinsaltzDataOnShasTask;
import com.quatatra.dafyomi.utils.FileUtils;

import java.io.File;

public class ShtainzaltzEnglishContentManager implements IShasPageContentManager, SteinsaltzDataOnShasTask.Listener{
    private static final String TAG = ShtainzaltzEnglishContentManager.class.getSimpleName();

    /**
     * Set by the first setAppContext call only; later calls are ignored. It must be a DYApp, since
     * it is cast when the task is built.
     */
    private Context appContext;

    /**
     * Page HTML keyed by global page id. It is filled only in onSteinsaltzTextReady and is the
     * only source used for storing and sharing.
     */
    private SparseArray<String> englishPageHtmlPerId = new SparseArray<>();

    private EnglishTextForShasPagesTask englishTextForShasPagesTask;

    /**
     * Ignored, since this provider only serves the English text type.
     */
    @Override
    public void setShasPageType(int type) {
        //It's always ENGLISH
    }

    @Override
    public void setAppContext(Context context) {
        if(this.appContext == null){
            this.appContext = context;
            englishTextForShasPagesTask = new EnglishTextForShasPagesTask((DYApp)appContext, this);
        }
    }

    /**
     * A cache hit broadcasts the text at once on the caller's thread. A miss returns immediately,
     * and the result arrives later as a broadcast.
     */
    @Override
    public void fetchContentByShasPage(ShasPageData data) {
        String htmlContext = englishPageHtmlPerId.get(data.globalPageId);
        if(htmlContext == null) {
            Log.d(TAG, "Try retrieve text from stored file for id: " + data.globalPageId);
            retrieveContentFromStoredFileIfCan(data.globalPageId);
        }else{
            Log.d(TAG, "Got relevant content right in memory for id: " + data.globalPageId);
            notifyTextReadyForPageId(data.globalPageId, htmlContext);
        }
    }

    private void retrieveContentFromStoredFileIfCan(int pageId){
        new Thread(()->{
            String pageContent = null;
            ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
            savedShasPagesDBManager.setAppContext(appContext);
            SavedPage englishDbSavedPage = savedShasPagesDBManager.getNonPendingSavedPageByPageId(ShasPageTypes.TYPE_ENGLISH_TEXT, pageId);
            // All three checks are needed: a missing record, a record with no file path, and a
            // path whose file is gone all fall through to the server fetch.
            if(englishDbSavedPage != null && englishDbSavedPage.filePath != null && englishDbSavedPage.fullFilePath(appContext).exists()){
                //Retrieving the English text from the stored file
                try {
                    pageContent = FileUtils.getTextFileContent(englishDbSavedPage.fullFilePath(appContext));
                    // An empty file counts as missing, so the page is fetched again rather than
                    // shown blank.
                    if (pageContent.isEmpty()) {
                        pageContent = null;
                    }
                }catch(Exception e){
                    Log.e(TAG, "Could not retrieve text from existing stored file due to: " + e);
                    pageContent = null;
                }
            }
            if(pageContent != null){
                String finalPageContent = pageContent;
                // Delivered through onSteinsaltzTextReady on the main thread, so text read from
                // the file also enters the cache and can later be stored or shared.
                new Handler(Looper.getMainLooper()).post(()-> onSteinsaltzTextReady(englishDbSavedPage.pageId, finalPageContent));
            }else{
                onRetrievingFromStoredFileFailed(pageId);
            }
        }).start();
    }

    /**
     * Switches to the main thread before starting the task. Without a DYApp context there is no
     * page mapping to build the request from, so a fetching error is broadcast instead.
     */
    private void onRetrievingFromStoredFileFailed(int pageId) {
        new Handler(Looper.getMainLooper()).post(()->{
            if(appContext instanceof DYApp){
                Log.d(TAG, "Fetch data from server for id: " + pageId);
                MasechtotPageMapping mapping = ((DYApp) appContext).getMasechtotPageMapping();
                // Converts the one-based global page id into masechet page data using the app's
                // mapping; that data is what the task takes as input.
                MasehetPageData pageData = MasehetPageData.buildPageDataByGlobalOneBasedPageId(mapping, pageId);
                englishTextForShasPagesTask.execute(pageData);
            }else{
                onShtainzaltzTextError(pageId);
            }
        });

    }

    private void notifyTextReadyForPageId(int pageId, String pageText) {
        Intent intent = new Intent(EVENT_PAGE_CONTENT_FETCHED);
        intent.putExtra(EVENT_EXTRA_TYPE, ShasPageTypes.TYPE_ENGLISH_TEXT);
        intent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
        intent.putExtra(EVENT_EXTRA_CONTEXT_TEXT, pageText);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Only text already in the cache can be stored, so the page must have been fetched first. A
     * missing or empty entry broadcasts a storing error at once.
     */
    @Override
    public void storeFetchedContentByShasPage(ShasPageData data) {
        String htmlToSave = englishPageHtmlPerId.get(data.globalPageId);
        if(htmlToSave != null && !htmlToSave.isEmpty()) {
            EnglishShtainzaltzSavedPage shtainzaltzSavedPage = new EnglishShtainzaltzSavedPage(data.globalPageId);
            shtainzaltzSavedPage.copyFrom(data);
            shtainzaltzSavedPage.setDefaultFileName(appContext);
            handlePageTextStoringInBG(htmlToSave, shtainzaltzSavedPage);
        }else{
            Log.e(TAG, "No text available for page id "+data.globalPageId+" to store");
            notifyStoreErrorForPageId(data.globalPageId);
        }
    }

    /**
     * Order matters here. The record is first inserted as pending with a consecutive download id,
     * the file is written next, and only then is the record marked saved. A record therefore
     * becomes saved only after its file has been written.
     */
    private void handlePageTextStoringInBG(String htmlToSave, EnglishShtainzaltzSavedPage shtainzaltzSavedPage) {
        new Thread(()->{
            try {
                ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
                savedShasPagesDBManager.setAppContext(appContext);
                savedShasPagesDBManager.assignConsecutiveDownloadIdAndInsertNewPendingSavedPage(ShasPageTypes.TYPE_ENGLISH_TEXT, shtainzaltzSavedPage);
                File targetFile = shtainzaltzSavedPage.fullFilePath(appContext);
                // A file already at this path is treated as stale and deleted before writing.
                if(targetFile.exists()){
                    Log.d(TAG, "Got an old irrelevant copy, so delete first");
                    targetFile.delete();
                }
                FileUtils.copy(htmlToSave, targetFile);
                handleStoreSuccess(shtainzaltzSavedPage.pageId);
            }catch(Exception e) {
                Log.d(TAG, "Failed storing page text for page id " + shtainzaltzSavedPage.pageId + " due to: " + e);
                handleStoreFailed(shtainzaltzSavedPage.pageId);
            }
        }).start();
    }

    /**
     * Runs on the storing thread, so the database update stays off the main thread. Passing an int
     * selects the page-id overload of updatePendingSavedPageAsSaved.
     */
    private void handleStoreSuccess(int pageId) {
        ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
        savedShasPagesDBManager.setAppContext(appContext);
        savedShasPagesDBManager.updatePendingSavedPageAsSaved(ShasPageTypes.TYPE_ENGLISH_TEXT, pageId);
        new Handler(Looper.getMainLooper()).post(()-> notifyStoreSuccessForPageId(pageId));
    }

    private void handleStoreFailed(int pageId){
        deletePageFromDB(pageId);
        new Handler(Looper.getMainLooper()).post(()-> notifyStoreErrorForPageId(pageId));
    }

    private void deletePageFromDB(int pageId){
        ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
        savedShasPagesDBManager.setAppContext(appContext);
        savedShasPagesDBManager.deleteSavedPage(ShasPageTypes.TYPE_ENGLISH_TEXT, pageId);
    }

    private void notifyStoreSuccessForPageId(int pageId) {
        Intent intent = new Intent(EVENT_PAGE_CONTENT_STORED);
        intent.putExtra(EVENT_EXTRA_TYPE, ShasPageTypes.TYPE_ENGLISH_TEXT);
        intent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private void notifyStoreErrorForPageId(int pageId) {
        Intent intent = new Intent(EVENT_PAGE_CONTENT_STORING_ERROR);
        intent.putExtra(EVENT_EXTRA_TYPE, ShasPageTypes.TYPE_ENGLISH_TEXT);
        intent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Runs on a new thread and removes the record before its file. The deleted broadcast is sent
     * even when no completed record existed, so listeners always get an answer.
     */
    @Override
    public void deleteStoredContentByShasPage(ShasPageData data) {
        new Thread(() -> {
            ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
            savedShasPagesDBManager.setAppContext(appContext);
            SavedPage englishDbSavedPage = savedShasPagesDBManager.getNonPendingSavedPageByPageId(ShasPageTypes.TYPE_ENGLISH_TEXT, data.globalPageId);
            if(englishDbSavedPage != null) {
                deletePageFromDB(data.globalPageId);
                deleteStoredPage(englishDbSavedPage);

            }else{
                Log.e(TAG, "Was asked to delete non existing record of Hebrew saved page by id "+data.globalPageId);
            }
            new Handler(Looper.getMainLooper()).post(()-> notifyPageDeleted(data.globalPageId));
        }).start();
    }

    /**
     * A failed file deletion is only logged; in both callers the record is already gone by this
     * point.
     */
    private void deleteStoredPage(SavedPage englishDbSavedPage) {
        boolean isPageDeleted = englishDbSavedPage.fullFilePath(appContext).delete();
        Log.d(TAG, (isPageDeleted ? "Successfully " : "Could not delete file saved in device's storage"));
    }

    private void notifyPageDeleted(int pageId) {
        Intent intent = new Intent(EVENT_STORED_PAGE_CONTENT_DELETED);
        intent.putExtra(EVENT_EXTRA_TYPE, ShasPageTypes.TYPE_ENGLISH_TEXT);
        intent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Answered by the task rather than by this class's cache.
     */
    @Override
    public String contentAsUrl(ShasPageData data) {
        return englishTextForShasPagesTask.urlUsedForId(data.globalPageId);
    }

    @Override
    public File contentAsFileToShare(ShasPageData data) {
        File targetFile;
        String pageHtml = englishPageHtmlPerId.get(data.globalPageId);
        if(pageHtml != null){
            // The charset meta tag is added in front so that a viewer opening the shared file
            // decodes the text as UTF-8.
            String htmlContent = "<meta charset=\"utf-8\">\n" + pageHtml;
            // For example, page id 42 gives ShteinsaltzEnglish_42.html in the app's external cache
            // directory.
            targetFile = new File(appContext.getExternalCacheDir(), "ShteinsaltzEnglish_"+data.globalPageId+".html");
            try {
                FileUtils.copy(htmlContent, targetFile);
            } catch (Exception e) {
                Log.e(TAG, "Could not prepare file to share due to: "+e);
                targetFile = null;
            }
        }else{
            // Returns null when the page is not cached in memory, even if it is stored on disk.
            targetFile = null;
        }
        return targetFile;
    }

    @Override
    public String contentMimeType() {
        return "text/html";
    }

    /**
     * This is the task's listener callback, and the stored-file path also reaches it. Any cache
     * entry for the id is replaced, then the text is broadcast.
     */
    @Override
    public void onSteinsaltzTextReady(int pageId, String pageText) {
        englishPageHtmlPerId.put(pageId, pageText);
        Log.d(TAG, "English Shtainzaltz html text for page " + pageId +" stored in memory");
        notifyTextReadyForPageId(pageId, pageText);
    }

    /**
     * Broadcasts a fetching error carrying the page id; nothing is cached.
     */
    @Override
    public void onShtainzaltzTextError(int pageId) {
        Intent intent = new Intent(EVENT_PAGE_CONTENT_FETCHING_ERROR);
        intent.putExtra(EVENT_EXTRA_TYPE, ShasPageTypes.TYPE_ENGLISH_TEXT);
        intent.putExtra(EVENT_EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Matches only completed (non-pending) records by download id. When none is found nothing is
     * broadcast, unlike in deleteStoredContentByShasPage.
     */
    @Override
    public void deleteAllByDownloadId(long downloadId) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                ISavedShasPagesDBManager savedShasPagesDBManager = SavedShasPagesDBManager.getInstance();
                savedShasPagesDBManager.setAppContext(appContext);
                SavedPage englishDbSavedPage = savedShasPagesDBManager.getNonPendingSavedPageByDownloadId(ShasPageTypes.TYPE_ENGLISH_TEXT, downloadId);
                if(englishDbSavedPage != null) {
                    deletePageFromDB(englishDbSavedPage.pageId);
                    deleteStoredPage(englishDbSavedPage);
                    new Handler(Looper.getMainLooper()).post(() -> notifyPageDeleted(englishDbSavedPage.pageId));
                }else{
                    Log.d(TAG, "No record for saved page by download id: " + downloadId);
                }
            }
        }).start();
    }
}
