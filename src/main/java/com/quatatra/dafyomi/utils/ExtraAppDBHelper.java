/*
 * Manages a second SQLite database through ORMLite, creating and migrating the SavedLesson and
 * MarkedMasehetPage tables and serving the reads and writes made on them. Saved lessons move
 * between two states kept in the isPending column: they are inserted as pending, later flipped to
 * saved by their download id, and pending ones can be listed, looked up one at a time or cleared
 * in bulk. Marked pages use their one-based global page id as the row id, so marking inserts a row
 * and unmarking or checking works by that id alone. Most methods catch their own failures, log
 * them and hand back null, false or an empty list; insertNewPendingSavedLesson instead lets its
 * exception through.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatatra.dafyomi.data.LessonDetails;
import com.quatatra.dafyomi.data.MarkedMasehetPage;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;

import java.util.ArrayList;
import java.util.List;

public class ExtraAppDBHelper extends OrmLiteSqliteOpenHelper {
    private final static String TAG = ExtraAppDBHelper.class.getSimpleName();

    private static String NAME = "extraDB";
    /**
     * Raising this value makes the open helper call onUpgrade on devices that hold an older
     * version, so any change here needs a matching branch in onUpgrade.
     */
    private static int CURERNT_VER = 6;

    public ExtraAppDBHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, NAME, null, CURERNT_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.d(TAG, "Creating tables for extra DB");

        // Each table is created inside its own try, so a failure on the first still lets the
        // second be created.
        tryCreateSavedLessonsDB(connectionSource);
        tryCreateMarkedShasPageDB(connectionSource);
    }

    private void tryCreateSavedLessonsDB(ConnectionSource connectionSource) {
        Log.d(TAG, "inside tryCreateSavedLessonsDB");

        try {
            // createTable issues a plain CREATE TABLE, so an existing table makes it throw; that
            // error is only logged.
            TableUtils.createTable(connectionSource, SavedLesson.class);
        } catch (Exception e) {
            Log.e(TAG, "Could not create saved lessons DB tables due to: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        Log.d(TAG, "Upgrading extra DB from version " + oldVer + " to version " + newVer);

        if (newVer > 1) {
            // A version 2 database has its marked pages table dropped so that the create at the
            // end of this method rebuilds it from the current MarkedMasehetPage fields.
            if (oldVer == 2) {
                try {
                    TableUtils.dropTable(connectionSource, MarkedMasehetPage.class, false);
                } catch (Exception e) {
                    Log.w(TAG, "Could not drop marked pages table, probably does not exist");
                }
            }
            // Any database older than version 6 loses every saved lesson row, because the table is
            // dropped and recreated empty. Drop and create share one try, so if the drop throws
            // the create is skipped too. Example: oldVer 2 runs both this branch and the one
            // above, while oldVer 5 runs only this one.
            if (oldVer < 6) {
                Log.d(TAG, "Try reset saved lesson table");
                try {
                    TableUtils.dropTable(connectionSource, SavedLesson.class, false);
                    TableUtils.createTable(connectionSource, SavedLesson.class);
                } catch (Exception e) {
                    Log.w(TAG, "Could not reset saved lessons table due to " + e);
                }
            }

            // Runs on every upgrade. Where the table still exists the create throws and is only
            // logged, so the marked pages already stored stay in place.
            tryCreateMarkedShasPageDB(connectionSource);
        }
    }

    private void tryCreateMarkedShasPageDB(ConnectionSource connectionSource) {
        Log.d(TAG, "Inside tryCreateMarkedShasPageDB");

        try {
            TableUtils.createTable(connectionSource, MarkedMasehetPage.class);
        } catch (Exception e) {
            Log.e(TAG, "Could not create marked masehet page DB table due to: " + e);
        }
    }

    /**
     * Generic insert for any mapped class. Failures are logged and not thrown, and a row count
     * other than 1 only produces a warning, so the caller cannot tell whether the row was stored.
     */
    public <T> void insertItem(Class<T> clazz, T item) {
        try {
            int rowsChanged = getDao(clazz).create(item);
            if (rowsChanged != 1) {
                Log.w(TAG, "Strange behaviour with insert to table " + clazz + ", got row count of " + rowsChanged);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot insert item " + item + " due to: " + e);
        }
    }

    /**
     * The flag is set on the caller's own object before the insert, so that instance shows pending
     * afterwards. Exceptions reach the caller here, unlike insertItem.
     */
    public void insertNewPendingSavedLesson(SavedLesson newSavedLesson) throws Exception {
        newSavedLesson.isPending = true;
        int rowsChangedCount = getDao(SavedLesson.class).create(newSavedLesson);
        if (rowsChangedCount != 1) {
            Log.w(TAG, "Strange behaviour while inserting new pending saved lesson, got row count of " + rowsChangedCount);
        }
        Log.d(TAG, "Pending saved lesson inserted");
    }

    public void deleteSavedLesson(SavedLesson item) {
        try {
            // ORMLite deletes by the item's id field, so the item must carry the id of a stored
            // row; an id that matches nothing deletes nothing and raises no error.
            getDao(SavedLesson.class).delete(item);
            Log.d(TAG, "Saved lesson deleted");
        } catch (Exception e) {
            Log.e(TAG, "Could not delete saved lesson by download id due to: " + e);
        }
    }

    public void deleteAllPending() {
        try {
            DeleteBuilder<SavedLesson, ?> deleteBuilder = getDao(SavedLesson.class).deleteBuilder();
            // Removes every row still flagged pending, whatever its download id.
            deleteBuilder.where().eq("isPending", true);
            int rowsChangedCount = deleteBuilder.delete();
            Log.d(TAG, "Successfully deleted " + rowsChangedCount + " amount of save pending lesson rows");
        } catch (Exception e) {
            Log.e(TAG, "Could not delete all lessons save pending due to: " + e);
        }
    }

    public void updatePendingSavedLessonAsSaved(long downloadId) {
        try {
            UpdateBuilder<SavedLesson, ?> updateBuilder = getDao(SavedLesson.class).updateBuilder();
            // Every row with this download id is set to not pending, whether or not it was pending
            // before; no match shows only as a count of 0 in the log.
            updateBuilder.where().eq("downloadId", downloadId);
            updateBuilder.updateColumnValue("isPending", false);
            int updatedRowCount = updateBuilder.update();
            Log.d(TAG, "Done updating " + updatedRowCount + " saved lesson rows as done pending");
        } catch (Exception e) {
            Log.e(TAG, "Could not update saved lesson by download id " + downloadId + " as done pending due to: " + e);
        }
    }

    public List<SavedLesson> getAllNonPendingSavedLessons() {
        return getAllSavedLessons(false);
    }

    public List<SavedLesson> getAllSavePendingLessons() {
        return getAllSavedLessons(true);
    }

    /**
     * A failed query returns an empty list, so callers such as isAnyLessonSavePending never
     * receive null.
     */
    private List<SavedLesson> getAllSavedLessons(boolean isPending) {
        List<SavedLesson> retList;

        try {
            QueryBuilder<SavedLesson, ?> queryBuilder = getDao(SavedLesson.class).queryBuilder();
            queryBuilder.where().eq("isPending", isPending);
            retList = queryBuilder.query();
            Log.d(TAG, "Got " + retList.size() + " number of " + (isPending ? "pending" : "non pending") + " saved lessons");
        } catch (Exception e) {
            Log.e(TAG, "Could not query for all saved " + (!isPending ? "non pending" : "pending") + " lessons due to: " + e);
            retList = new ArrayList<>();
        }

        return retList;
    }

    public SavedLesson getSavePendingLessonBy(long downloadId) {
        SavedLesson ret = null;

        try {
            QueryBuilder<SavedLesson, ?> queryBuilder = getDao(SavedLesson.class).queryBuilder();
            // Both conditions must hold. If several pending rows share the download id only the
            // first returned is used, and null means none matched or the query threw.
            queryBuilder.where().eq("downloadId", downloadId).and().eq("isPending", true);
            List<SavedLesson> queryResults = queryBuilder.query();

            int numberOfResults = queryResults.size();
            Log.d(TAG, "Got " + numberOfResults + " number of saved lesson that are pending with the given download id: " + downloadId);

            if (numberOfResults > 0) {
                ret = queryResults.get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not query saved lesson by download id to know if pending due to: " + e);
        }

        return ret;
    }

    public boolean isAnyLessonSavePending() {
        // Loads the whole pending list just to count it; a failed query gives an empty list and
        // therefore false.
        int savePendingSize = getAllSavePendingLessons().size();
        return savePendingSize > 0;
    }

    public void markShasPage(MarkedMasehetPage item) {
        insertItem(MarkedMasehetPage.class, item);
    }

    public void markShasPage(int globalPageIdOneBased, MashechtotRow masehet, int pageNumberTwoBased, boolean isAmudA) {
        // The masehet's _id and name are copied into the row, and the page numbers are stored
        // exactly as given with no conversion. Any insert failure, such as a page id that is
        // already marked, is logged inside insertItem.
        MarkedMasehetPage newPage = new MarkedMasehetPage();
        newPage.globalPageIdOneBased = globalPageIdOneBased;
        newPage.masehetId = masehet._id;
        newPage.masehetHebName = masehet.name;
        newPage.pageNumTwoBased = pageNumberTwoBased;
        newPage.isAmudA = isAmudA;

        insertItem(MarkedMasehetPage.class, newPage);
    }

    public void unmarkShasPage(int globalPageIdOneBased) {
        try {
            // The explicit type arguments give a Dao keyed by Integer, so the int page id can be
            // passed to deleteById. Deleting a page that is not marked removes nothing and is not
            // an error.
            this.<Dao<MarkedMasehetPage, Integer>, MarkedMasehetPage>getDao(MarkedMasehetPage.class).deleteById(globalPageIdOneBased);
        } catch (Exception e) {
            Log.e(TAG, "could not remove marked page with id " + globalPageIdOneBased + " due to " + e);
        }
    }

    public boolean isShasPageMarked(int globalPageIdOneBased) {
        boolean retVal = false;
        try {
            // Stays false both when the page is not marked and when the lookup throws.
            retVal = this.<Dao<MarkedMasehetPage, Integer>, MarkedMasehetPage>getDao(MarkedMasehetPage.class).idExists(globalPageIdOneBased);
        } catch (Exception e) {
            Log.e(TAG, "failed while trying to find if page " + globalPageIdOneBased + " marked due to " + e);
        }

        return retVal;
    }

    public SavedLesson getSavedLesson(LessonDetails lessonDetails) {
        return getSavedLesson(lessonDetails.magidId, lessonDetails.masechetId, lessonDetails.zeroBasedPageNum);
    }

    public SavedLesson getSavedLesson(int magidId, int masechetId, int zeroBasedPageNum) {
        SavedLesson ret = null;

        try {
            QueryBuilder<SavedLesson, ?> queryBuilder = getDao(SavedLesson.class).queryBuilder();
            // The stored currPage is two more than the zero-based page number, so zeroBasedPageNum
            // 0 matches currPage 2 and 5 matches 7. All three conditions must hold for a row to
            // match.
            Where where = queryBuilder.where();
            where.eq("magidId", magidId).and().eq("masechtId", masechetId)
                    .and().eq("currPage", zeroBasedPageNum+2);
            queryBuilder.setWhere(where);

            // queryForFirst returns null when no row matches; with several matches only the first
            // is returned.
            ret = queryBuilder.queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "Could not query for saved lesson due to: " + e.getMessage());
        }

        return ret;
    }
}
