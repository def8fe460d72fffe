/*
 * Gives one shared access point to the saved-pages database. Each call turns a page type id into a
 * saved-page class and hands the work to an OldSavedDataDBHelper. Nothing works until
 * setAppContext gets a non-null context: before that, every query returns null, an empty list or
 * false, and every update does nothing. Calls that cover all types (listing saved pages, checking
 * existence, refreshing) loop over OldSavedDataDBHelper.ALL_SAVED_PAGE_TYPE_CLASSES. Callers in
 * this program set the context just before each use.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;
import android.util.Log;

import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.utils.OldSavedDataDBHelper;

import java.util.ArrayList;
import java.util.List;

public class SavedShasPagesDBManager implements ISavedShasPagesDBManager {
    private static final String TAG = SavedShasPagesDBManager.class.getSimpleName();

    /**
     * The single instance is built eagerly, and the private constructor below keeps it the only
     * one.
     */
    private static final SavedShasPagesDBManager SAVED_SHAS_PAGES_DB_MANAGER_INST = new SavedShasPagesDBManager();

    private Context appContext;
    private OldSavedDataDBHelper savedPagesDBHelper;

    private SavedShasPagesDBManager(){}

    public static ISavedShasPagesDBManager getInstance(){
        return SAVED_SHAS_PAGES_DB_MANAGER_INST;
    }


    /**
     * A null context is ignored and keeps any earlier helper. Each non-null call builds a new
     * helper and replaces the previous one, so the last context given is the one used for queries
     * and refresh.
     */
    @Override
    public void setAppContext(Context context) {
        if(context != null) {
            appContext = context;
            savedPagesDBHelper = new OldSavedDataDBHelper(context);
        }

    }

    /**
     * Returns null both when no context was set and when the helper finds no completed
     * (non-pending) record for the page id in that type's table.
     */
    @Override
    public SavedPage getNonPendingSavedPageByPageId(int shasPageTypeId, int pageId) {
        SavedPage savedPage = null;
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPage = savedPagesDBHelper.getNonPendingSavedPageByPageId(savedPageType, pageId);
        }
        return savedPage;
    }

    @Override
    public SavedPage getPendingSavedPageByDownloadId(int shasPageTypeId, long downloadId) {
        SavedPage savedPage = null;
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPage = savedPagesDBHelper.getPendingSavedPageByDownloadId(savedPageType, downloadId);
        }
        return savedPage;
    }

    @Override
    public SavedPage getNonPendingSavedPageByDownloadId(int shasPageTypeId, long downloadId) {
        SavedPage savedPage = null;
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPage = savedPagesDBHelper.getNonPendingSavedPageByDownloadId(savedPageType, downloadId);
        }
        return savedPage;
    }

    /**
     * The empty list is returned only when no helper exists; otherwise the helper's list replaces
     * it as is.
     */
    @Override
    public List<? extends SavedPage> getAllSavePendingPages(int shasPageTypeId) {
        List<SavedPage> gottenPages = new ArrayList<>();
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            gottenPages = savedPagesDBHelper.getAllSavePendingPages(savedPageType);
        }
        return gottenPages;
    }

    /**
     * Joins the completed pages of every saved-page class into one list, in the order of
     * ALL_SAVED_PAGE_TYPE_CLASSES.
     */
    @Override
    public ArrayList<SavedPage> getAllNonPendingSavedPages() {
        ArrayList<SavedPage> gottenPages = new ArrayList<>();
        if(savedPagesDBHelper != null){
            for (Class pageClass : OldSavedDataDBHelper.ALL_SAVED_PAGE_TYPE_CLASSES) {
                List<SavedPage> gottenPagesOfType = savedPagesDBHelper.getAllNonPendingSavedPages(pageClass);
                gottenPages.addAll(gottenPagesOfType);
            }
        }
        return gottenPages;
    }

    /**
     * Java picks the overload by argument type: a long marks the pending row found by download id,
     * while an int goes to the pageId overload below. For example, passing an int page id of 42
     * calls the second method, not this one.
     */
    @Override
    public void updatePendingSavedPageAsSaved(int shasPageTypeId, long downloadId) {
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.updatePendingSavedPageAsSaved(savedPageType, downloadId);
        }
    }

    @Override
    public void updatePendingSavedPageAsSaved(int shasPageTypeId, int pageId) {
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.updatePendingSavedPageAsSaved(savedPageType, pageId);
        }
    }

    @Override
    public void insertNewPendingSavedPage(int shasPageTypeId, SavedPage savedPage) throws Exception {
        if(savedPagesDBHelper != null){
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.insertNewPendingSavedPage(savedPageType, savedPage);
        }
    }

    /**
     * Exceptions from the helper reach the caller. With no helper, the page is silently not
     * inserted and no exception is thrown.
     */
    @Override
    public void assignConsecutiveDownloadIdAndInsertNewPendingSavedPage(int shasPageTypeId, SavedPage savedPage) throws Exception {
        if(savedPagesDBHelper != null) {
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.assignConsecutiveDownloadIdAndInsertPending(savedPageType, savedPage);
        }
    }

    @Override
    public void deleteSavedPage(int shasPageTypeId, SavedPage deletedPage) {
        if(savedPagesDBHelper != null) {
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.deleteSavedPage(savedPageType, deletedPage);
        }
    }

    @Override
    public void deleteSavedPage(int shasPageTypeId, int pageId) {
        if(savedPagesDBHelper != null) {
            Class savedPageType = SavedPage.savedPageTypeByShasType(shasPageTypeId);
            savedPagesDBHelper.deleteSavedPage(savedPageType, pageId);
        }
    }

    /**
     * Stops at the first class that holds a record for this masechet, daf and side, so later
     * classes are not queried. Any exception while querying is logged and treated as no match. A
     * false result can therefore mean none found, no context set, or a failed query.
     */
    @Override
    public boolean isAnySavedPageExistsBy(int mesechetId, int mesechetDafNum, int faceSide){
        if(savedPagesDBHelper != null){
            try{
                for (Class savedPageClass : OldSavedDataDBHelper.ALL_SAVED_PAGE_TYPE_CLASSES) {
                    if(savedPagesDBHelper.isSavedPageExists(savedPageClass, mesechetId, mesechetDafNum, faceSide)){
                        return true;
                    }
                }
            }catch(Exception e){
                Log.e(TAG, "Could not query if any saved page data exists for masehet id " + mesechetId + " " +
                        "and page " + mesechetDafNum + " on page side " + faceSide + " due to: " + e);
            }
        }
        return false;
    }

    @Override
    public void listAll() {
        if(savedPagesDBHelper != null){
            savedPagesDBHelper.listAll();
        }
    }

    /**
     * Runs the helper's refresh for each saved-page class in turn, passing the context last given
     * to setAppContext.
     */
    @Override
    public void refresh() {
        if(savedPagesDBHelper != null){
            for (Class pageClass : OldSavedDataDBHelper.ALL_SAVED_PAGE_TYPE_CLASSES) {
                Log.d(TAG, "Refreshing data for class type "+pageClass);
                savedPagesDBHelper.refreshSavedDataByActualExists(appContext, pageClass);
            }
        }
    }
}
