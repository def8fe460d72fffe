/*
 * Gives read access to a prebuilt Aramaic-Hebrew dictionary shipped as an app asset. On first use
 * the asset is copied over the local SQLite file; after that, queries return Cursors on three
 * tables, and two helpers map a row into a DictionaryEntry. Call resetDBIfNeeded first, then
 * openDBIfNeeded before any query, and closeDBIfNeeded when done. Each query method returns null
 * while the database is not open or when the query throws. mDB is the single shared handle:
 * openDBIfNeeded sets it, and closeDBIfNeeded and resetDBIfNeeded clear it.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DictDB {

    private static final String TAG = DictDB.class.getSimpleName();

    /**
     * The local database file name; the asset named in DatabaseHelper is copied into this file.
     */
    private static final String DATABASE_NAME = "newDictDB";
    private static final String TABLE_ARAMAIC_TO_HEBREW = "ArToHeWordsTranslation";
    private static final String TABLE_HEBREW_TO_ARAMAIC = "HeToArWordsTranslation";
    private static final String TABLE_ARAMIC_KETA = "ArToHeKeta";

    public static final String KEY_ARAMAIC = "aramaic";
    public static final String KEY_DECOR_ARAMAIC = "decorated_aramaic";
    public static final String KEY_HEBREW = "hebrew";
    public static final String KEY_DECOR_HEBREW = "decorated_hebrew";
    public static final String KEY_SOURCE = "source";

    private final DatabaseHelper mDBHelper;
    /**
     * A null value means closed; every query method checks this first.
     */
    private SQLiteDatabase mDB;

    public DictDB(Context context) {
        mDBHelper = new DatabaseHelper(context);
        mDB = null;
    }

    /**
     * getWritableDatabase first makes the helper create the database file and directory, then the
     * helper is closed and the asset is written over it. On a copy failure the local file is
     * removed, so the copy is tried again on the next call.
     */
    public void resetDBIfNeeded() {
        if (!checkDataBaseExists()) {
            mDBHelper.getWritableDatabase();
            mDBHelper.close();
            mDB = null;
            Log.d(TAG, "No local DB so copy from assets");
            try {
                mDBHelper.copyToLocalDB();
            } catch (Exception e) {
                Log.e(TAG, "Could not copy due to: " + e);
                mDBHelper.context.deleteDatabase(DATABASE_NAME);
            }
        }
    }

    /**
     * Existence is tested by actually opening the file read-only. Any failure counts as missing,
     * so an unreadable file is treated like an absent one and gets replaced by the asset copy.
     */
    private boolean checkDataBaseExists() {
        Log.d(TAG, "Check if local DB exists");
        SQLiteDatabase dbForCheck = null;
        try {
            File localDbName = mDBHelper.context.getDatabasePath(DATABASE_NAME);

            //open the local db as read only to check if it exists
            dbForCheck = SQLiteDatabase.openDatabase(localDbName.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch(Exception e) {
            //database don't exist yet.
            Log.e(TAG, "Local DB is not available during check due to: " + e);
        }

        if(dbForCheck != null){
            dbForCheck.close();
        }

        // dbForCheck stays non-null after close, so its nullness still reports whether the open
        // succeeded.
        return dbForCheck != null;
    }

    /**
     * Repeated calls reuse the open handle. getWritableDatabase may trigger the helper's onCreate
     * or onUpgrade, and throws SQLException if the file cannot be opened.
     */
    public void openDBIfNeeded() throws SQLException
    {
        if (mDB == null) {
            mDB = mDBHelper.getWritableDatabase();
        }
    }

    /**
     * Closing through the helper closes the cached database; clearing mDB makes later queries
     * return null until the next open.
     */
    public void closeDBIfNeeded()
    {
        if (mDB != null) {
            mDBHelper.close();
            mDB = null;
        }
    }

    /**
     * Reads the whole table with no selection or ordering, so rows come back in whatever order
     * SQLite gives.
     */
    public synchronized Cursor getCursorForArToHeWordsTranslationAllData() {
        if (mDB == null) {
            return null;
        }

        try {
            return mDB.query(TABLE_ARAMAIC_TO_HEBREW, null, null, null, null,
                    null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not get cursor for AR to HE words translation due to: " + e);
            return null;
        }
    }

    /**
     * Prefix match: a filter of "ab" is bound as the parameter "ab%", so the filter text is not
     * parsed as SQL, though % or _ inside it still act as LIKE wildcards. An empty filter matches
     * every non-null Aramaic value. Results are sorted case-insensitively on the Aramaic column.
     */
    public synchronized Cursor getFilteredCursorForArToHeWordsTrans(String filterStr) {
        if (mDB == null) {
            return null;
        }

        try {
            return mDB.query(TABLE_ARAMAIC_TO_HEBREW, null, KEY_ARAMAIC + " like ?",
                    new String[]{filterStr + "%"}, null, null,
                    KEY_ARAMAIC + " COLLATE NOCASE ASC");
        } catch (Exception e) {
            Log.e(TAG,
                    "Could not get filtered cursor for AR to HE translation with filter " + filterStr + " due to: " + e);
            return null;
        }
    }

    public synchronized Cursor getCursorForHeToArWordsTranslationAllData() {
        if (mDB == null) {
            return null;
        }

        try {
            return mDB.query(TABLE_HEBREW_TO_ARAMAIC, null, null, null, null,
                    null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not get cursor for HE to AR words translation due to: " + e);
            return null;
        }
    }

    /**
     * The same prefix filter and sort, applied to the Hebrew column.
     */
    public synchronized Cursor getFilteredCursorForHeToArWordsTrans(String filterStr) {
        if (mDB == null) {
            return null;
        }

        try {
            return mDB.query(TABLE_HEBREW_TO_ARAMAIC, null, KEY_HEBREW + " like ?",
                    new String[]{filterStr + "%"}, null, null,
                    KEY_HEBREW + " COLLATE NOCASE ASC");
        } catch (Exception e) {
            Log.e(TAG,
                    "Could not get filtered cursor for HE to AR translation with filter " + filterStr + " due to: " + e);
            return null;
        }
    }

    /**
     * Reads the whole Keta table; its rows are meant for getKetaDictRowEntryFrom.
     */
    public synchronized Cursor getCursorForArToHeKetaAllData() {
        if (mDB == null) {
            return null;
        }

        try {
            return mDB.query(TABLE_ARAMIC_KETA, null, null, null, null,
                    null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not get cursor for Ar To He Keta translation due to: " + e);
            return null;
        }
    }

    /**
     * Maps the cursor's current row, so the caller must have it positioned on a row. Each column
     * is read only if the cursor has it, and a missing column leaves that field null. Any
     * exception yields null instead of a partial entry.
     */
    public DictionaryEntry getDictRowEntryFrom(Cursor cursor) {
        DictionaryEntry newEntry = null;
        try {
            newEntry = new DictionaryEntry();
            int tempIndx = cursor.getColumnIndex(KEY_ARAMAIC);
            if (tempIndx > -1) {
                newEntry.nonDecoratedAramaicPhrase = cursor.getString(tempIndx);
            }
            tempIndx = cursor.getColumnIndex(KEY_DECOR_ARAMAIC);
            if (tempIndx > -1) {
                newEntry.decoratedAramaicPhrase = cursor.getString(tempIndx);
            }
            tempIndx = cursor.getColumnIndex(KEY_HEBREW);
            if (tempIndx > -1) {
                newEntry.nonDecoratedHebrewPhrase = cursor.getString(tempIndx);
            }
            tempIndx = cursor.getColumnIndex(KEY_DECOR_HEBREW);
            if (tempIndx > -1) {
                newEntry.decoratedHebrewPhrases = cursor.getString(tempIndx);
            }
            tempIndx = cursor.getColumnIndex(KEY_SOURCE);
            if (tempIndx > -1) {
                newEntry.aramicPhraseSource = cursor.getString(tempIndx);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to construct dictionary entry for words table by given cursor due to: " + e);
            newEntry = null;
        }

        return newEntry;
    }

    /**
     * Keta rows fill only the plain Aramaic and the decorated Hebrew fields.
     */
    public DictionaryEntry getKetaDictRowEntryFrom(Cursor cursor) {
        DictionaryEntry newEntry = null;
        try {
            newEntry = new DictionaryEntry();
            int tempIndx = cursor.getColumnIndex(KEY_ARAMAIC);
            if (tempIndx > -1) {
                newEntry.nonDecoratedAramaicPhrase = cursor.getString(tempIndx);
            }
            tempIndx = cursor.getColumnIndex(KEY_DECOR_HEBREW);
            if (tempIndx > -1) {
                newEntry.decoratedHebrewPhrases = cursor.getString(tempIndx);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to construct dictionary entry for Keta table by given cursor due to: " + e);
            newEntry = null;
        }

        return newEntry;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which copies
         * the asset over the local file again.
         */
        private static final int DATABASE_VERSION = 1;

        private static final String ExternalDBName = "dict1.sqlite";

        private final Context context;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Intentionally empty: the tables come from the copied asset, not from SQL run here.
            Log.d(TAG, "oCreate called");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            try {
                // Copy failures are only logged, so opening the database still completes.
                copyToLocalDB();
            } catch (Exception e) {
                Log.e(TAG, "Could not reset local copy on upgrade due to: " + e);
            }
        }

        public void copyToLocalDB() throws IOException {
            Log.d(TAG, "Try copy to local");
            // Streams the asset into the database file path in 1 KB chunks, overwriting its
            // contents; read returns -1 at end of stream, which ends the loop. Throws IOException
            // if either the asset or the output file cannot be opened.
            InputStream myInput = context.getAssets().open(ExternalDBName);

            // Path to the just created empty db
            File localDbName = context.getDatabasePath(DATABASE_NAME);
            String outFileName = localDbName.getPath();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
    }
}
