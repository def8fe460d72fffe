package com.fennolio.amilib.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ORMLite database object
 * <p>
 * Call init() method to initialize db and obtain a helper to handle it.
 * </p>
 **/

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application -- change to something appropriate for
    // your app
    private static String DATABASE_NAME;
    /**
     * Static and never cleared, so every init() call appends again; a class already listed is not
     * added a second time.
     */
    private static ArrayList<Class<?>> tableTypes = new ArrayList<>();

    // any time you make changes to your database objects, you may have to increase the database
    // version
    private static int DATABASE_VERSION = 1;

    /**
     * Reads the static name and version, so init() must set them before this runs.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Call init() method before initiating the database. It will set up the database with class types and return a new helper.
     *
     * @param context         Activity context
     * @param dbName          Database name
     * @param dbVersion       Database version. If the version is changed the tables will be recreated
     * @param managedDbTables Database table types that will be created
     */
    public static DatabaseHelper init(Context context, String dbName, int dbVersion, Class<?>... managedDbTables) {
        // These statics are shared by every helper instance, so a later init() with other values
        // changes what the next helper opens.
        DATABASE_NAME = dbName;
        DATABASE_VERSION = dbVersion;

        for (int i = 0; i < managedDbTables.length; i++) {
            if (!tableTypes.contains(managedDbTables[i])) {
                tableTypes.add(managedDbTables[i]);
            }
        }

        // Each call returns a new helper; nothing here caches or reuses an earlier one.
        return new DatabaseHelper(context);
    }

    /**
     * Creates one table per registered class, in registration order. A failure is rethrown
     * unchecked so the database is not left half set up without notice.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : tableTypes) {
                TableUtils.createTable(connectionSource, table);
            }
            Log.i(getClass().getSimpleName(), "Created DB tables successfully");


        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Any version change, up or down the number line, drops every registered table and recreates
     * it, so all stored rows are lost. Only tables of classes registered through init() are
     * dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            for (Class<?> table : tableTypes) {
                // The true argument ignores errors, so a table that does not exist yet does not
                // stop the upgrade.
                TableUtils.dropTable(connectionSource, table, true);
            }
            // after we drop the old databases, we create the new ones
            onCreate(sqLiteDatabase, connectionSource);
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Generic dao for a model class
     */
    public <T> Dao<T, Integer> getGenericDao(Class<T> classType) {
        // Returns null when the DAO cannot be built, so every caller below throws
        // NullPointerException in that case rather than SQLException.
        try {
            return getDao(classType);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delete all items from given table
     */
    public <T> int clearTable(Class<T> classType) {
        try {
            // Returns the number of rows deleted, or 0 when the delete fails.
            return getGenericDao(classType).deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Delete specific object from given table
     */
    public <T> int deleteItem(Class<T> classType, T object) {
        try {
            return getGenericDao(classType).delete(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Insert object into table
     */
    public <T> void insertItem(Class<T> classType, T object) {
        try {
            getGenericDao(classType).create(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Find an object in the table with the given id
     */
    public <T> T getItemById(Class<T> classType, int id) {
        // Stays null when the query fails or no row has this id; the two cases cannot be told
        // apart.
        T postList = null;
        try {
            postList = getGenericDao(classType).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return postList;
    }

    /**
     * Get all items from given table.
     */
    public <T> List<T> getItemList(Class<T> classType) {
        // Null signals a failed query, while an empty list means the table has no rows.
        List<T> itemList = null;

        try {
            itemList = getGenericDao(classType).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return itemList;
    }

    /**
     * Insert all items from the arraylist in a batch to the database.
     */
    public <T> void batchInsertItems(final Class<T> classType, final ArrayList<T> items) {
        try {
            final Dao<T, Integer> itemDao = getGenericDao(classType);
            // callBatchTasks runs all creates as one batch; a failing item aborts the rest, and
            // the error is only printed.
            itemDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (T item : items) {
                        itemDao.create(item);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
