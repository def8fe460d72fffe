/*
 * Manages a versioned SQLite database, through OrmLite, that records downloaded pages in four
 * tables, one per saved-page class. A row is first inserted as pending, optionally with a download
 * id one past the largest id across all four tables. It is later marked saved by download id or by
 * page id. Lookups, listing and deletion filter on pageId, downloadId and isPending.
 * refreshSavedDataByActualExists deletes rows whose file no longer exists on disk. Most methods
 * catch and log errors and return null, an empty list or nothing, while the insert and existence
 * methods throw to the caller.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatatra.dafyomi.data.EnglishShtainzaltzSavedPage;
import com.quatatra.dafyomi.data.HavrutaSavedPage;
import com.quatatra.dafyomi.data.HebrewShtainzaltzSavedPage;
import com.quatatra.dafyomi.data.SavedPage;

import java.util.ArrayList;
import java.util.List;

public class OldSavedDataDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = OldSavedDataDBHelper.class.getSimpleName();

    /**
     * The download id scan walks this list, so a saved-page class counts toward the shared maximum
     * only if it is listed here.
     */
    public static final ArrayList<Class<? extends SavedPage>> ALL_SAVED_PAGE_TYPE_CLASSES = new ArrayList<>();

    static {
        ALL_SAVED_PAGE_TYPE_CLASSES.add(SavedPage.class);
        ALL_SAVED_PAGE_TYPE_CLASSES.add(HavrutaSavedPage.class);
        ALL_SAVED_PAGE_TYPE_CLASSES.add(HebrewShtainzaltzSavedPage.class);
        ALL_SAVED_PAGE_TYPE_CLASSES.add(EnglishShtainzaltzSavedPage.class);
    }

    private static String NAME = "savedLessons";
    /**
     * Raising this version makes the platform call onUpgrade with the stored version the next time
     * the database is opened.
     */
    private static int CURRENT_VER = 9;


    public OldSavedDataDBHelper(Context context) {
        super(context, NAME, null, CURRENT_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.d(TAG, "Creating tables for saved DB");

        // All four tables share one try block, so a failure on one table skips the tables after
        // it, and the error is only logged.
        try {
            TableUtils.createTable(connectionSource, SavedPage.class);
            TableUtils.createTable(connectionSource, HavrutaSavedPage.class);
            TableUtils.createTable(connectionSource, HebrewShtainzaltzSavedPage.class);
            TableUtils.createTable(connectionSource, EnglishShtainzaltzSavedPage.class);
        } catch (Exception e) {
            Log.e(TAG, "Could not create DB tables due to: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading saved DB from version " + oldVersion + " to version " + newVersion);

        // The upgrade steps depend on the stored version. A database at version 5 runs both
        // blocks, one at 7 or 8 runs only the second block, and one at 9 runs neither.
        if (oldVersion < 7) {
            Log.d(TAG, "Try reset saved vagshal and havruta pages tables");
            // Each table is reset in its own try block, so a failure on one does not stop the
            // other. Any rows in these tables are discarded.
            try {
                TableUtils.dropTable(connectionSource, SavedPage.class, false);
                TableUtils.createTable(connectionSource, SavedPage.class);
            } catch (Exception e) {
                Log.e(TAG, "Could not reset vagshal saved pages table due to: " + e.getMessage());
            }
            try {
                TableUtils.dropTable(connectionSource, HavrutaSavedPage.class, false);
                TableUtils.createTable(connectionSource, HavrutaSavedPage.class);
            } catch (Exception e) {
                Log.e(TAG, "Could not reset havruta saved pages table due to: " + e.getMessage());
            }
        }

        if (oldVersion < 9) {
            // Only a stored version of exactly 8 drops the two tables before recreating them.
            // Lower versions go straight to creating them.
            if (oldVersion == 8) {
                Log.d(TAG, "Old version 8 has bad Shtainzaltz pages so try drop");
                try {
                    TableUtils.dropTable(connectionSource, HebrewShtainzaltzSavedPage.class, false);
                } catch (Exception e) {
                    Log.d(TAG, "Could not drop Hebrew Shtainzaltz table due to: " + e);
                }
                try {
                    TableUtils.dropTable(connectionSource, EnglishShtainzaltzSavedPage.class, false);
                } catch (Exception e) {
                    Log.d(TAG, "Could not drop English Shtainzaltz table due to: " + e);
                }
            }

            Log.d(TAG, "Try create new Shtainzaltz pages tables");

            try {
                TableUtils.createTable(connectionSource, HebrewShtainzaltzSavedPage.class);
                TableUtils.createTable(connectionSource, EnglishShtainzaltzSavedPage.class);
            } catch (Exception e) {
                Log.e(TAG, "Could not create Shtainzaltz saved pages tables due to: " + e.getMessage());
            }
        }
    }

    /**
     * Logs the row count of each of the four tables and returns nothing.
     */
    public void listAll() {
        try {
            List<SavedPage> savedVagshalPages = getDao(SavedPage.class).queryForAll();
            Log.d(TAG, "Have " + savedVagshalPages.size() + " records of saved Vagshal page");
            List<HavrutaSavedPage> savedHavrutaPages = getDao(HavrutaSavedPage.class).queryForAll();
            Log.d(TAG, "Have " + savedHavrutaPages.size() + " records of saved Havruta page");

            List<HebrewShtainzaltzSavedPage> savedHebrewShtainzaltzPages = getDao(HebrewShtainzaltzSavedPage.class).queryForAll();
            Log.d(TAG, "Have " + savedHebrewShtainzaltzPages.size() + " records of saved Hebrew Shtainzaltz page");
            List<EnglishShtainzaltzSavedPage> savedEnglishShtainzaltzPages = getDao(EnglishShtainzaltzSavedPage.class).queryForAll();
            Log.d(TAG, "Have " + savedEnglishShtainzaltzPages.size() + " records of saved English Shtainzaltz page");
        } catch (Exception e) {
            Log.e(TAG, "Could not query for all saved pages due to " + e);
        }
    }

    /**
     * Takes MAX(downloadId) over every class in ALL_SAVED_PAGE_TYPE_CLASSES, so the id is unique
     * across all the tables and not just within one. For example, maxima of 4, 9, 0 and 2 give a
     * downloadId of 10. Exceptions from the queries or from the insert propagate to the caller.
     */
    public <S extends SavedPage> void assignConsecutiveDownloadIdAndInsertPending(Class<S> savedPageClass, @NonNull SavedPage pageToSave) throws Exception {
        long downloadId = 0;

        for (int i = 0; i < ALL_SAVED_PAGE_TYPE_CLASSES.size(); i++) {
            Dao<? extends SavedPage, Integer> savedDao = (Dao<? extends SavedPage, Integer>) getDao(ALL_SAVED_PAGE_TYPE_CLASSES.get(i));
            QueryBuilder<? extends SavedPage, Integer> savedBuilder = savedDao.queryBuilder();
            // Selecting only the raw aggregate lets queryRawValue read back a single long.
            savedBuilder.selectRaw("MAX(downloadId)");

            downloadId = Math.max(downloadId, savedDao.queryRawValue(savedBuilder.prepareStatementString()));
        }

        pageToSave.downloadId = downloadId + 1;
        insertNewPendingSavedPage(savedPageClass, pageToSave);
    }

    public <S extends SavedPage> void insertNewPendingSavedPage(Class<S> savedPageClass, SavedPage pageToSave) throws Exception {
        // This changes the caller's object: isPending is set to true before the insert, so the row
        // always starts as pending whatever value was passed in.
        pageToSave.isPending = true;

        // The cast throws ClassCastException if pageToSave is not an instance of savedPageClass.
        int rowCount = getDao(savedPageClass).create(savedPageClass.cast(pageToSave));
        if (rowCount != 1) {
            Log.w(TAG, "Strange behaviour while inserting new saved page of type " + savedPageClass.getSimpleName() + ", got row count of " + rowCount);
        }
    }

    /**
     * Returns the first saved, non-pending row for the page id, or null when none matches. A query
     * error is swallowed and also yields null.
     */
    public <S extends SavedPage> S getNonPendingSavedPageByPageId(Class<S> savePageClass, int pageId) {
        S foundSavePage = null;

        try {
            Dao<S, Integer> dao = getDao(savePageClass);
            QueryBuilder<S, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("pageId", pageId).and().eq("isPending", false);
            foundSavePage = queryBuilder.queryForFirst();
        } catch (Exception e) {
        }

        return foundSavePage;
    }

    public <S extends SavedPage> S getNonPendingSavedPageByDownloadId(Class<S> savePageClass, long downloadId) {
        return getSavedPageByDownloadId(savePageClass, downloadId, false);
    }

    @Nullable
    public <S extends SavedPage> S getPendingSavedPageByDownloadId(Class<S> savePageClass, long downloadId) {
        return getSavedPageByDownloadId(savePageClass, downloadId, true);
    }

    @Nullable
    private <S extends SavedPage> S getSavedPageByDownloadId(Class<S> savePageClass, long downloadId, boolean isPending) {
        S foundSavedPage = null;
        try {
            Dao<S, Integer> dao = getDao(savePageClass);
            QueryBuilder<S, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq("downloadId", downloadId)
                    .and()
                    .eq("isPending", isPending);
            foundSavedPage = queryBuilder.queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "Could not query savePage item by download id due to: " + e);
        }

        return foundSavedPage;
    }

    public <S extends SavedPage> List<S> getAllSavePendingPages(Class<S> savePageClass) {
        return getAllSavedPages(savePageClass, true);
    }

    public <S extends SavedPage> List<S> getAllNonPendingSavedPages(Class<S> savePageClass) {
        return getAllSavedPages(savePageClass, false);
    }

    /**
     * Never returns null. On a query failure it logs the error and returns a new empty list.
     */
    private <S extends SavedPage> List<S> getAllSavedPages(Class<S> savePageClass, boolean isPending) {
        List<S> foundPages;
        try {
            foundPages = getDao(savePageClass).queryBuilder().where().eq("isPending", isPending).query();
            Log.d(TAG, "Got " + foundPages.size() + " number of " + (isPending ? "pending" : "non pending") + " saved lessons for page class " + savePageClass);
        } catch (Exception e) {
            Log.e(TAG, "Could not query for all saved " + (isPending ? "pending" : "non pending") + " pages of class " + savePageClass + " due to: " + e);
            foundPages = new ArrayList<>();
        }

        return foundPages;
    }

    /**
     * Clears isPending on every row of this class with the given download id, and the logged count
     * is 0 when none match. A long argument selects this overload, while an int argument selects
     * the pageId version below.
     */
    public <S extends SavedPage> void updatePendingSavedPageAsSaved(Class<S> savePageClass, long downloadId) {
        try {
            UpdateBuilder<S, ?> pageUpdateBuilder = getDao(savePageClass).updateBuilder();
            pageUpdateBuilder.where().eq("downloadId", downloadId);
            pageUpdateBuilder.updateColumnValue("isPending", false);
            int updateCount = pageUpdateBuilder.update();
            Log.d(TAG, "Number of rows for class type " + savePageClass.getSimpleName() + " got updated as not pending: " + updateCount);
        } catch (Exception e) {
            Log.e(TAG, "Could not update saved page of class" + savePageClass.getSimpleName() + " by download id " + downloadId + " as done pending due to: " + e);
        }
    }

    /**
     * Matches on page id, so every row of that page in this table is marked as saved.
     */
    public <S extends SavedPage> void updatePendingSavedPageAsSaved(Class<S> savePageClass, int pageId) {
        try {
            UpdateBuilder<S, ?> pageUpdateBuilder = getDao(savePageClass).updateBuilder();
            pageUpdateBuilder.where().eq("pageId", pageId);
            pageUpdateBuilder.updateColumnValue("isPending", false);
            int updateCount = pageUpdateBuilder.update();
            Log.d(TAG, "Number of rows for class type " + savePageClass.getSimpleName() + " got updated as not pending: " + updateCount);
        } catch (Exception e) {
            Log.e(TAG, "Could not update saved page of class" + savePageClass.getSimpleName() + " by page id " + pageId + " as done pending due to: " + e);
        }
    }

    public <S extends SavedPage> void deleteSavedPage(Class<S> savePageClass, SavedPage pageToDelete) {
        // Deletes by pageId rather than by row id, so any other rows for the same page in this
        // table are removed too.
        deleteSavedPage(savePageClass, pageToDelete.pageId);
    }

    public <S extends SavedPage> void deleteSavedPage(Class<S> savePageClass, int pageId) {
        try {
            DeleteBuilder<S, ?> deleteBuilder = getDao(savePageClass).deleteBuilder();
            deleteBuilder.where()
                    .eq("pageId", pageId);
            int removeCount = deleteBuilder.delete();
            Log.d(TAG, "removed " + removeCount + " row(s)");
            Log.d(TAG, "Finish removing from DB");
        } catch (Exception e) {
            Log.e(TAG, "Could not delete saved page by page id "+pageId+" due to " + e);
        }
    }

    /**
     * Builds an AND of up to three conditions. The masechet id is always used, while page number
     * and part are added only when they are zero or more, so passing -1 widens the match. For
     * example, (5, 12, -1) matches any part of page 12 of masechet 5, and (38, -1, -1) matches any
     * row stored under masechet id 40.
     */
    public <S extends SavedPage> boolean isSavedPageExists(Class<S> savePageClass, int masechtId, int pageNum, int pagePart) throws Exception {
        Dao<S, Integer> dao = getDao(savePageClass);
        QueryBuilder<S, Integer> queryBuilder = dao.queryBuilder();
        Where<S, Integer> where = queryBuilder.where();

        if (masechtId > 36) { // Ids above 36 are all stored under masechet id 40
            where.eq("masechtId", 40);
        } else {
            where.eq("masechtId", masechtId);
        }

        if (pageNum >= 0) {
            where.and().eq("pageNum", pageNum);
        }
        if (pagePart >= 0) {
            where.and().eq("pagePart", pagePart);
        }

        // Attaches the built where clause to the builder before the query runs.
        queryBuilder.setWhere(where);

        SavedPage savedPage = queryBuilder.queryForFirst();
        boolean isExists = savedPage != null;

        return isExists;
    }


    // Checks that on the actual files system all the pages that marked as done are exists (aka not deleted by user)
    public <S extends SavedPage> void refreshSavedDataByActualExists(Context context, Class<S> savePageClass) {
        List<S> savedPages = getAllNonPendingSavedPages(savePageClass);

        List<S> noneExistingPages = new ArrayList<>();
        // Missing pages are collected first and deleted only after the scan finishes.
        for (S savedPage : savedPages) {
            // A page counts as missing when the path returned by fullFilePath does not exist.
            if (!savedPage.fullFilePath(context).exists()) {
                noneExistingPages.add(savedPage);
            }
        }

        for (S noneExistingPage : noneExistingPages) {
            // Each missing page is deleted by page id, which also removes any other rows for that
            // page in the table.
            deleteSavedPage(savePageClass, noneExistingPage);
        }
    }


}
