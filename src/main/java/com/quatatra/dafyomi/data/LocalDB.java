/*
 * Keeps the app's local SQLite store behind one class: a bundled catalogue of masechtot and
 * lessons, plus user-written calendar notes, calendar checks and per-page notes. On first
 * construction the nested helper creates an empty database file and then overwrites it with a
 * database asset shipped in the app. Each public method calls open(), which fetches the helper's
 * writable database into mDB, works on it, and calls close() when it finishes normally. Query
 * results pass through private cursor readers that map rows into Lesson, MashechtotRow or Note
 * objects. Most failures are logged and turned into an empty list, null or -1 rather than thrown.
 */
package com.quatatra.dafyomi.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * All methods share the mDB handle; the synchronized methods serialize their open, work and close
 * on this instance.
 */
public class LocalDB {

	/**
	 * Column holding the note text in the calendar notes table.
	 */
	public static final String NOTE_KEY_NOTE = "noteText";


	/**
	 * The CHECK_ and NOTE_ date keys name the same three columns, so the notes and checks tables
	 * share one date layout and the range readers can query both with the NOTE_ keys.
	 */
	public static final String CHECK_KEY_MONTH_INT = "monthId";

	public static final String CHECK_KEY_YEAR_INT = "yearId";

	public static final String CHECK_KEY_DAY_INT = "dayId";



	/**
	 * Month, year and day are stored as text columns; the range queries compare them with integer
	 * literals, and the month follows Calendar's 0-based numbering.
	 */
	public static final String NOTE_KEY_MONTH_INT = "monthId";

	public static final String NOTE_KEY_YEAR_INT = "yearId";

	public static final String NOTE_KEY_DAY_INT = "dayId";

	/**
	 * Primary key of the masechtot table; lessons use the same column name through LESS_KEY_ID.
	 */
	public static final String KEY_ID = "_id";

	public static final String KEY_NAME = "name";
	public static final String KEY_ENGLISH_NAME = "EnglishName";
	public static final String KEY_NUMBER_OF_PAGES = "numberOfPages";
	public static final String KEY_FIRST_PAGE_INDEX = "firstPageIndex";
	public static final String KEY_LAST_PAGE_SIDE = "lastPageSide";

	/**
	 * Column names of the lessons table; LESS_KEY_CONTENT_TYPE names a column that insertLessons
	 * adds when an existing table lacks it.
	 */
	public static final String LESS_KEY_ID = "_id";
	public static final String LESS_KEY_MAGID = "magidShior";
	public static final String LESS_KEY_MAGID_ID = "magidShiorId";
	public static final String LESS_KEY_LANG = "language";
	public static final String LESS_KEY_SUFFIX = "additionlSuffix";
	public static final String LESS_KEY_BASEURL = "audioBaseUrl";
	public static final String LESS_KEY_FILENAME = "fileName";
	public static final String LESS_KEY_CONTENT_TYPE = "type";
	
	/**
	 * Preferred display order of magid ids for getMegidim; ids not listed here come afterwards in
	 * ascending order.
	 */
	private static final int[] MAGID_ORDER_BY_ID = {24, 37, 15, 101, 86,
		87, 71, 88, 89, 99, 100, 84, 85, 74, 47, 43, 98, 92, 93, 94, 91,
		96, 18, 107, 108, 54, 17, 40, 50, 82};
	
	public static final String LESS_KEY_MASECHT_ID = "masechtId";

	/**
	 * The page index is the integer primary key of the page-notes table, so each page holds at
	 * most one note.
	 */
	public static final String SHAS_NOTE_KEY_ID = "pageId";
	public static final String SHAS_NOTE_KEY_CONTENT = "noteContent";
	
	private static final String TAG = LocalDB.class.getSimpleName();

	/**
	 * File name under the app's database directory; the helper checks for this file and copies the
	 * asset into it.
	 */
	private static final String DATABASE_NAME = "masechtotDB";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file whose stored version
	 * is lower.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Reassigned by every open(); close() closes the helper and with it this database.
	 */
	private SQLiteDatabase mDB;

	/**
	 * Owns the file, its creation and upgrades; built once per LocalDB.
	 */
	private DatabaseHelper mDBHelper;

	/**
	 * Constructing the helper may copy the bundled asset database on first run, so this
	 * constructor can do file I/O.
	 */
	public LocalDB(Context ctx) {
		this.mDBHelper = new DatabaseHelper(ctx);

	}

	/**
	 * Adds a masechet row only when no row with the same _id exists; returns the new row id, or -1
	 * when the row already existed or the insert failed.
	 */
	public synchronized long insert(MashechtotRow mash) {

		long result = -1;
		try {
			open();
			boolean mashechtExist = false;

			// If this existence query throws, mashechtExist stays false and the insert below is
			// still attempted.
			try {
				// first check if mashechet exist

				Cursor cursor = mDB.query(TABLE_MASEHTOT, null, KEY_ID
						+ "=" + mash._id, null, null, null, null);

				if (cursor != null) {
					mashechtExist = cursor.moveToFirst();
					cursor.close();
				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			if (!mashechtExist) {
				try {
					ContentValues cv = new ContentValues();
					cv.put(KEY_ID, mash._id);
					cv.put(KEY_NAME, mash.name);
					cv.put(KEY_ENGLISH_NAME, mash.EnglishName);
					cv.put(KEY_NUMBER_OF_PAGES, mash.numberOfPages);
					cv.put(KEY_FIRST_PAGE_INDEX, mash.firstPageIndex);
					cv.put(KEY_LAST_PAGE_SIDE, mash.lastPageSide);

					// SQLiteDatabase.insert returns -1 on a constraint failure instead of
					// throwing, so result can stay -1 without reaching the catch.
					result = mDB.insert(TABLE_MASEHTOT, null, cv);

					Log.d(TAG, "insert mashechtot " + cv + " : " + result);
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}

			} else {

				Log.d(TAG, "mashechtot already in mashechtot database");
			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Returns every lesson whose masechtId matches, in the order the table returns them; an error
	 * yields whatever list was built so far, usually empty.
	 */
	public synchronized ArrayList<Lesson> getLessonsForMassechet(int mashechtId) {

		ArrayList<Lesson> result = new ArrayList<Lesson>();
		try {
			open();
			try {
				Cursor cursor = mDB.query(TABLE_LESSONS, null,
						LESS_KEY_MASECHT_ID + "=" + mashechtId, null, null,
						null, null);

				if (cursor != null) {

					result = getLessonsFromCursor(cursor);

					cursor.close();

				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;

	}

	/**
	 * Narrows the lessons of one masechet to a single magid by matching both ids; the result can
	 * hold several rows, for example different languages or types.
	 */
	public ArrayList<Lesson> getFullLessonForMagid(int magidId, int masechId) {

		ArrayList<Lesson> result = new ArrayList<Lesson>();

		String sqlQuery;
		try {

			open();

			try {
				// select all lesson fields for the given masechet and magid
				sqlQuery = "SELECT * FROM " + TABLE_LESSONS + " WHERE "
						+ LESS_KEY_MASECHT_ID + " = " + masechId + " AND "
						+ TABLE_LESSONS + "." + LESS_KEY_MAGID_ID + " = "
						+ magidId;
				Cursor cursor = mDB.rawQuery(sqlQuery, null);

				if (cursor != null) {
					result = getLessonsFromCursor(cursor);

					cursor.close();

				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}

			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Builds a DISTINCT list over magid id, name, language and type, so each Lesson here carries
	 * only those four fields and masechtId stays at its default.
	 */
	public ArrayList<Lesson> getMegidim() {

		ArrayList<Lesson> result = new ArrayList<Lesson>();
		try {
			open();
			try {
				// The descending sort puts the largest magidShiorId first, which the array sizing
				// below depends on.
				Cursor cursor = mDB.query(true, TABLE_LESSONS,
						new String[] { LESS_KEY_MAGID_ID, LESS_KEY_MAGID,
								LESS_KEY_LANG, LESS_KEY_CONTENT_TYPE }, null,
						null, null, null, LESS_KEY_MAGID_ID + " DESC", null);

				if (cursor != null) {

					ArrayList<Lesson> magidimFromCursor = getMagidFromCursor(cursor);

					cursor.close();

					// Done with querying data
					// Lets re-order the magidim by best order
					Lesson[] magidim = null;		
					// Row 0 holds the largest id, so this is the array length needed to index by
					// id; with ids {3, 24, 50, 120} it is 121. When the table is empty, get(0)
					// throws, the catch logs it and an empty list is returned.
					int magidimCount = magidimFromCursor.get(0).magidShiorId + 1;
					magidim = new Lesson[magidimCount];
					// One slot per id, so when DISTINCT returns two rows with the same id (for
					// example differing in language), the later row replaces the earlier one.
					for (Lesson magid : magidimFromCursor) {
						magidim[magid.magidShiorId] = magid;
					}
					// Ids from the fixed order are taken first, and each is cleared from the array
					// after use; for {3, 24, 50, 120} this adds 24, then 50.
					for (int i = 0; i < LocalDB.MAGID_ORDER_BY_ID.length; i++) {
						int currIndex = LocalDB.MAGID_ORDER_BY_ID[i];
						if (currIndex < magidimCount && magidim[currIndex] != null) {
							result.add(magidim[currIndex]);
							magidim[currIndex] = null;
						}
					}
					// in case we missed on magidim from list (because not familiar), insert them anyway...
					for (int i = 0; i < magidimCount; i++) {
						// Remaining ids go in ascending id order, so the example ends with 3, then
						// 120.
						if (magidim[i] != null) {
							result.add(magidim[i]);
							magidim[i] = null;						
						}
					}
				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;

	}

	/**
	 * Runs two queries: the masechet ids that have lessons by this magid, then the masechtot rows
	 * for those ids after the remapping below.
	 */
	public ArrayList<MashechtotRow> getMasechtotForMegid(int magidId) {

		ArrayList<MashechtotRow> result = new ArrayList<MashechtotRow>();
		try {
			open();
			try {
				// first get masechtot id's that has magid
				final String sqlQueryLessonForMagid = String.format(Locale.ENGLISH, "SELECT %s.%s FROM %s WHERE %s.%s=%d", 
						TABLE_LESSONS, LESS_KEY_MASECHT_ID, TABLE_LESSONS, TABLE_LESSONS, LESS_KEY_MAGID_ID, magidId);
				
				// The same masechet id can appear once per matching lesson; duplicates inside the
				// IN list do not duplicate result rows.
				Cursor cursor = mDB.rawQuery(sqlQueryLessonForMagid, null);
				if (cursor != null) {
					final int columnNumMasechtId = cursor.getColumnIndex(LESS_KEY_MASECHT_ID);
					ArrayList<Integer> masechtIds = new ArrayList<Integer>();
					while (cursor.moveToNext()) {
						masechtIds.add(cursor.getInt(columnNumMasechtId));
					}
					cursor.close();
					// With no matching lessons the second query is skipped and an empty list is
					// returned.
					if (masechtIds.size() > 0) {						
						Log.d(TAG, String.format(Locale.ENGLISH, "We got %d masechtot for magid id %d", masechtIds.size(), magidId));
						// for 40 we'll get 37 as a valid masechet 
						// for all other masechtot with id > 36 we'll get 36 as valid masechet
						StringBuilder buffer = new StringBuilder("SELECT ");
						buffer.append(TABLE_MASEHTOT).append(".").append(KEY_ID).append(", ").append(TABLE_MASEHTOT)
						.append(".").append(KEY_NAME).append(", ")
						.append(TABLE_MASEHTOT).append(".").append(KEY_ENGLISH_NAME).append(", ")
						.append(TABLE_MASEHTOT).append(".").append(KEY_NUMBER_OF_PAGES).append(", ")
						.append(TABLE_MASEHTOT).append(".").append(KEY_FIRST_PAGE_INDEX).append(", ")
						.append(TABLE_MASEHTOT).append(".").append(KEY_LAST_PAGE_SIDE);
						buffer.append(" FROM ").append(TABLE_MASEHTOT).append(" WHERE ").append(TABLE_MASEHTOT)
						.append(".").append(KEY_ID).append(" IN (");
						// Example: ids [5, 38, 40] build "IN (5, 36, 37)"; each id is followed by
						// ", ".
						for (int masechtId : masechtIds) {
							if (masechtId == 40) {
								buffer.append("37").append(", ");
							} else if (masechtId > 36) {
								buffer.append("36").append(", ");
							} else {
								buffer.append(masechtId).append(", ");
							}
						}
						// The list is non-empty here, so there is always a trailing ", " to strip.
						buffer.delete(buffer.length() - 2, buffer.length()); // remove last ', '
						buffer.append(")");
						cursor = mDB.rawQuery(buffer.toString(), null);
						if (cursor != null) {
							Log.d(TAG, "Got masechtoto data for magid");
							result = getMashechtotFromCursor(cursor);
							cursor.close();
						}						
					}
				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;

	}

	/**
	 * Maps every remaining row of the cursor to a full Lesson; a missing column makes
	 * getColumnIndex return -1, and the read that uses it usually throws, ending the loop with the
	 * rows gathered so far.
	 */
	private ArrayList<Lesson> getLessonsFromCursor(Cursor cursor) {
		ArrayList<Lesson> result = new ArrayList<Lesson>();

		try {
			int iRowID = cursor.getColumnIndex(LESS_KEY_ID);
			int iMasechtID = cursor.getColumnIndex(LESS_KEY_MASECHT_ID);
			int iMagid = cursor.getColumnIndex(LESS_KEY_MAGID);
			int iMagidId = cursor.getColumnIndex(LESS_KEY_MAGID_ID);
			int iLang = cursor.getColumnIndex(LESS_KEY_LANG);
			int iSuffix = cursor.getColumnIndex(LESS_KEY_SUFFIX);
			int iAudio = cursor.getColumnIndex(LESS_KEY_BASEURL);
			int iFile = cursor.getColumnIndex(LESS_KEY_FILENAME);

			int iType = cursor.getColumnIndex(LESS_KEY_CONTENT_TYPE);

			while (cursor.moveToNext()) {
				int id = cursor.getInt(iRowID);
				int masechtId = cursor.getInt(iMasechtID);
				String magid = cursor.getString(iMagid);
				int magidId = cursor.getInt(iMagidId);
				String lang = cursor.getString(iLang);
				String suffix = cursor.getString(iSuffix);
				String audio = cursor.getString(iAudio);
				String file = cursor.getString(iFile);

				String type;

				// The type read has its own catch so that a failure on the type column alone turns
				// into an empty type string instead of dropping the row.
				try {

					type = cursor.getString(iType);

				} catch (Exception e) {
					Log.d(TAG, e.toString());
					type = "";
				}

				Lesson less = new Lesson(id, masechtId, magid, lang, suffix,
						audio, magidId, file, type);

				result.add(less);

			}

		} catch (Exception e) {
			Log.d(TAG, e.toString());

		}

		return result;
	}

	/**
	 * Reads the reduced column set from getMegidim; masechtId is read only when the cursor
	 * contains that column, which that query does not select.
	 */
	private ArrayList<Lesson> getMagidFromCursor(Cursor cursor) {
		ArrayList<Lesson> result = new ArrayList<Lesson>();

		try {

			int idRowMagidShiorId = cursor
					.getColumnIndex(LESS_KEY_MAGID_ID);
			int idMagidShior = cursor
					.getColumnIndex(LESS_KEY_MAGID);
			int idLang = cursor
					.getColumnIndex(LESS_KEY_LANG);
			
			int idMasechtId = cursor.getColumnIndex(LESS_KEY_MASECHT_ID);

			int idType = cursor.getColumnIndex(LESS_KEY_CONTENT_TYPE);

			while (cursor.moveToNext()) {
				String magidShior = cursor.getString(idMagidShior);
				int magidShiorId = cursor.getInt(idRowMagidShiorId);
				String language = cursor.getString(idLang);
				String type = cursor.getString(idType);

				Lesson mgr = new Lesson();
				mgr.magidShior = magidShior;
				mgr.magidShiorId = magidShiorId;
				mgr.language = language;
				mgr.type = type;
				if (idMasechtId != -1) {
					mgr.masechtId = cursor.getInt(idMasechtId);					
				}
				result.add(mgr);

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Replaces the whole lessons table with the given list inside one transaction, so readers see
	 * either the old set or the complete new one.
	 */
	public synchronized void insertLessons(ArrayList<Lesson> lessons) {
		try {
			open();
			mDB.beginTransaction();

			// First we delete all lessons from database.
			mDB.delete(TABLE_LESSONS, null, null);
			
			// before insertion of new lessons (very old db might not support this)
			if (!isLessonsTableHasTypeColumn()) {
				// Adds the type column with default "audio" to tables created without it; this
				// runs before the inserts that write the type value.
				mDB.execSQL("ALTER TABLE lessons ADD COLUMN type STRING DEFAULT audio");
			}
		
			// A failing row is logged and skipped without rolling back the others; only an
			// exception outside this per-row catch keeps setTransactionSuccessful from running.
			for (Lesson lesson : lessons) {
				try {
					ContentValues cv = new ContentValues();
					cv.put(LESS_KEY_MASECHT_ID, lesson.masechtId);
					cv.put(LESS_KEY_MAGID_ID, lesson.magidShiorId);
					cv.put(LESS_KEY_MAGID, lesson.magidShior);
					cv.put(LESS_KEY_LANG, lesson.language);
					cv.put(LESS_KEY_SUFFIX, lesson.additionlSuffix);
					cv.put(LESS_KEY_BASEURL, lesson.audioBaseUrl);
					cv.put(LESS_KEY_FILENAME, lesson.fileName);
					cv.put(LESS_KEY_CONTENT_TYPE, lesson.type);

					// Lesson _id is not put, so SQLite assigns new row ids on every reload.
					long rId = mDB.insert(TABLE_LESSONS, null, cv);
					Log.d(TAG, "insert lessons " + cv + " : " + rId);
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}
			// Without this call endTransaction rolls back, restoring the deleted lessons.
			mDB.setTransactionSuccessful();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			// Runs on both paths: commits when marked successful, otherwise rolls back, then
			// closes the helper.
			mDB.endTransaction();
			close();
		}
	}

	private boolean isLessonsTableHasTypeColumn() {
		Cursor data = mDB.rawQuery("PRAGMA table_info(lessons)", null);
		while (data.moveToNext()) {
			if (data.getString(1).equals("type")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the masechet row with this _id; zero matched rows is not an error and logs a result
	 * of 0.
	 */
	public synchronized void delete(int id) {
		try {
			open();
			try {
				long result = mDB.delete(TABLE_MASEHTOT, KEY_ID + "="
						+ id, null);
				Log.d(TAG, "delete result " + result);

			} catch (Exception e) {
				Log.d(TAG, e.toString());

			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

	}

	/**
	 * Takes a 0-based index and looks up _id index+1, formatted with two digits: 4 becomes "05",
	 * which SQL reads as the number 5. Returns the first matching row or null.
	 */
	public synchronized MashechtotRow get(int masechtId) {
		MashechtotRow result = null;
		try {
			open();
			try {
				String index = String.format("%02d", (masechtId + 1));
				Cursor cursor = mDB.query(TABLE_MASEHTOT, null, KEY_ID
						+ "=" + index, null, null, null, null);

				if (cursor != null) {

					ArrayList<MashechtotRow> mashechtot = getMashechtotFromCursor(cursor);

					for (MashechtotRow curr : mashechtot) {
						result = curr;
						break;

					}

					cursor.close();

				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			close();

		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;

	}

	/**
	 * True when at least one masechtot row has this _id, unlike get(), which adds 1 to its
	 * argument.
	 */
	public synchronized boolean has(int masechtId) {
		boolean result = false;
		try {
			open();
			Cursor cursor = null;

			try {
				cursor = mDB.query(TABLE_MASEHTOT, null, KEY_ID + "="
						+ masechtId, null, null, null, null);

				if (cursor != null) {

					result = (cursor.getCount() > 0) ? true : false;

					cursor.close();

				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}

			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Returns all masechtot rows sorted by _id ascending.
	 */
	public synchronized ArrayList<MashechtotRow> getAll() {
		ArrayList<MashechtotRow> result = new ArrayList<MashechtotRow>();

		try {
			open();
			Cursor cursor = null;

			try {
				cursor = mDB.query(TABLE_MASEHTOT, null, null, null,
						null, null, KEY_ID);

				if (cursor != null) {

					result = getMashechtotFromCursor(cursor);
					cursor.close();

				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}

			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Fetches the writable database each time; the helper reopens it after an earlier close().
	 */
	private LocalDB open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's open database; mDB must not be used afterwards until the next open().
	 */
	private void close() {
		mDBHelper.close();
	}

	/**
	 * Totals the page sides of every masechet: two per page, minus one for a masechet whose last
	 * side is the given escaped character. Example: rows of 64 and 10 pages, the second ending on
	 * that side, give 128 + 19 = 147.
	 */
	public int getPagesSum() {
		int result = 0;

		try {
			open();
			Cursor cursor = null;

			try {

				cursor = mDB.query(false, TABLE_MASEHTOT, null, null,
						null, null, null, null, null);

				if (cursor != null) {

					int iPages = cursor.getColumnIndex(KEY_NUMBER_OF_PAGES);

					int iLastSide = cursor.getColumnIndex(KEY_LAST_PAGE_SIDE);

					while (cursor.moveToNext()) {

						String strPages = cursor.getString(iPages);

						// The page count is stored as text; a value that does not parse throws,
						// and the catch returns the sum reached so far.
						result += Integer.valueOf(strPages) * 2;

						String side = cursor.getString(iLastSide);

						// a masechet ending on side "\u05d0" lacks its last side
						if (side != null && side.equals("\u05d0")) {
							result -= 1;
						}

					}

					cursor.close();

				}
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}

			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Builds a MashechtotRow from whichever masechtot columns the cursor holds; any absent column
	 * leaves id -1 or a null string, so partial projections still map.
	 */
	private ArrayList<MashechtotRow> getMashechtotFromCursor(Cursor cursor) {
		ArrayList<MashechtotRow> result = new ArrayList<MashechtotRow>();
		try {

			int idRowID = cursor.getColumnIndex(KEY_ID);
			int idName = cursor.getColumnIndex(KEY_NAME);
			int idEName = cursor.getColumnIndex(KEY_ENGLISH_NAME);
			int idPages = cursor.getColumnIndex(KEY_NUMBER_OF_PAGES);
			int idFirstPage = cursor.getColumnIndex(KEY_FIRST_PAGE_INDEX);
			int idLastSide = cursor.getColumnIndex(KEY_LAST_PAGE_SIDE);

			while (cursor.moveToNext()) {

				int id = -1;
				String heName = null;
				String enName = null;
				String numberOfPages = null;
				String firstPageIndex = null;
				String lastPageSide = null;

				if (idRowID != -1) {

					id = cursor.getInt(idRowID);

				}

				if (idName != -1) {
					heName = cursor.getString(idName);
				}

				if (idEName != -1) {
					enName = cursor.getString(idEName);
				}

				if (idPages != -1) {
					numberOfPages = cursor.getString(idPages);
				}

				if (idFirstPage != -1) {
					firstPageIndex = cursor.getString(idFirstPage);
				}

				if (idLastSide != -1) {
					lastPageSide = cursor.getString(idLastSide);
				}

				MashechtotRow mash = new MashechtotRow(id, heName, enName,
						numberOfPages, firstPageIndex, lastPageSide);

				result.add(mash);

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());

		}

		return result;
	}

	/**
	 * The table names are declared here but are used throughout the class and by the helper's
	 * create and upgrade statements.
	 */
	private static final String TABLE_MASEHTOT = "masechtot";

	public static final String TABLE_LESSONS = "lessons";

	public static final String TABLE_NOTES = "calendarNotes";
	public static final String TABLE_CHECKS = "calendarChecks";


	/**
	 * Collects notes for days consecutive days starting at year/month/day, month 0-based as in
	 * Calendar; days of 0 or less returns an empty list.
	 */
	public synchronized ArrayList<Note> getNotesSinceDay(int year, int month,
			int day, int days) {

		ArrayList<Note> result = new ArrayList<Note>();

		try {
			open();
			Cursor cursor = null;

			// Only the month length is taken from the calendar; the walk itself advances the three
			// ints by hand.
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.set(year, month, day);
			int ceiling = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			String query;
			try {
				// One query per day, so a range of 30 days issues 30 queries.
				for (int i = 0; i < days; i++) {
					query = NOTE_KEY_YEAR_INT + "=" + year + " AND "
							+ NOTE_KEY_MONTH_INT + "=" + month + " AND "
							+ NOTE_KEY_DAY_INT + "=" + day;

					cursor = mDB.query(TABLE_NOTES, null, query, null,
							null, null, null);

					if (cursor != null) {
						Log.d(TAG, String.format(Locale.ENGLISH, "New note found for date %d/%d/%d", day, month + 1, year));
						result.addAll(getNotesFromCursor(cursor));

						cursor.close();

					}

					// Rolls over by hand: day 31 of a 30-day month becomes day 1 of the next
					// month, and month 11 wraps to 0 with year + 1.
					day++;

					if (day > ceiling) {
						month++;
						day = 1;

						if (month > 11) {
							month = 0;
							year++;
						}
					}

					// The calendar is moved to the new date so the length of a newly entered month
					// is used for the next rollover check.
					calendar.set(year, month, day);
					ceiling = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				}
			} catch (Exception e) {
				Log.e(TAG, "Failed while querying notes table");
			}

			close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to open notes table");
		}

		return result;
	}


	/**
	 * Same day-by-day walk as getNotesSinceDay, over the checks table; the returned Notes have a
	 * null note text.
	 */
	public synchronized ArrayList<Note> getChecksSinceDay(int year, int month, int day,
			int days) {
		
		ArrayList<Note> result = new ArrayList<Note>();

		try {
			open();
			Cursor cursor = null;

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.set(year, month, day);
			int ceiling = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			String query;
			try {
				// The NOTE_ keys hold the same column names as the CHECK_ keys, so this filter
				// matches the checks table.
				for (int i = 0; i < days; i++) {
					query = NOTE_KEY_YEAR_INT + "=" + year + " AND "
							+ NOTE_KEY_MONTH_INT + "=" + month + " AND "
							+ NOTE_KEY_DAY_INT + "=" + day;

					cursor = mDB.query(TABLE_CHECKS, null, query, null,
							null, null, null);

					if (cursor != null) {
						Log.d(TAG, String.format(Locale.ENGLISH, "New check found for date %d/%d/%d", day, month + 1, year));
						result.addAll(getChecksFromCursor(cursor));

						cursor.close();

					}

					day++;

					if (day > ceiling) {
						month++;
						day = 1;

						if (month > 11) {
							month = 0;
							year++;
						}
					}

					calendar.set(year, month, day);
					ceiling = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				}
			} catch (Exception e) {
				Log.e(TAG, "Failed while querying checks table");
			}
			
			close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to open checks table");
		}

		return result;
	}

	/**
	 * Reads only the three date columns; the Note constructor receives the month, day and year as
	 * strings in that order.
	 */
	private ArrayList<Note> getChecksFromCursor(Cursor cursor) {
		ArrayList<Note> result = new ArrayList<Note>();

		try {

			int idMonth = cursor.getColumnIndex(CHECK_KEY_MONTH_INT);
			int idDay = cursor.getColumnIndex(CHECK_KEY_DAY_INT);
			int idYear = cursor.getColumnIndex(CHECK_KEY_YEAR_INT);

			while (cursor.moveToNext()) {
				String month = cursor.getString(idMonth);
				String day = cursor.getString(idDay);
				String year = cursor.getString(idYear);

				Note check = new Note(null, month, day, year);
				result.add(check);

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Like getChecksFromCursor but also reads the note text.
	 */
	private ArrayList<Note> getNotesFromCursor(Cursor cursor) {
		ArrayList<Note> result = new ArrayList<Note>();

		try {

			int idNotes = cursor.getColumnIndex(NOTE_KEY_NOTE);
			int idMonth = cursor.getColumnIndex(NOTE_KEY_MONTH_INT);
			int idDay = cursor.getColumnIndex(NOTE_KEY_DAY_INT);
			int idYear = cursor.getColumnIndex(NOTE_KEY_YEAR_INT);

			while (cursor.moveToNext()) {
				String note = cursor.getString(idNotes);
				String month = cursor.getString(idMonth);
				String day = cursor.getString(idDay);
				String year = cursor.getString(idYear);

				Note mgr = new Note(note, month, day, year);
				result.add(mgr);

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Marks a date as checked when no check exists for it; returns the new row id, or -1 when one
	 * existed or the insert failed.
	 */
	public synchronized long insertCheck(String month, String year, String day) {

		long result = -1;
		try {
			open();
			boolean noteExist = false;

			try {
				// Bound arguments follow the placeholder order year, month, day.
				Cursor cursor = mDB.query(TABLE_CHECKS, null,
						CHECK_KEY_YEAR_INT + "=? AND "
								+ CHECK_KEY_MONTH_INT + "=? AND "
								+ CHECK_KEY_DAY_INT + "=?", new String[] { year, month, day },
						null, null, null);

				if (cursor != null) {
					noteExist = cursor.moveToFirst();
					Log.d(TAG, "note exists already");
					cursor.close();

				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			// The "exists" log above is written whether or not a row matched; this flag is what
			// decides.
			if (!noteExist) {
				try {
					ContentValues cv = new ContentValues();

					cv.put(CHECK_KEY_MONTH_INT, month);
					cv.put(CHECK_KEY_YEAR_INT, year);
					cv.put(CHECK_KEY_DAY_INT, day);

					result = mDB.insert(TABLE_CHECKS, null, cv);

					Log.d(TAG, "insert note " + cv + " : " + result);
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}

			} else {

				Log.d(TAG, "note already in mashechtot database");
			}
			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;

	}	

	/**
	 * Deletes every check row for the date; argument order matches the year, month, day
	 * placeholders.
	 */
	public void deleteCheck(String monthInt, String yearInt, String dayInt) {
		try {
			open();
			try {

				// A date with no check simply deletes zero rows.
				long result = mDB.delete(TABLE_CHECKS, CHECK_KEY_YEAR_INT
						+ "=? AND " + CHECK_KEY_MONTH_INT + "=?"
						+ " AND " + CHECK_KEY_DAY_INT + "=?", new String[] { yearInt, monthInt, dayInt });

				Log.d(TAG, "delete result " + result);

			} catch (Exception e) {
				Log.d(TAG, e.toString());

			}
			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		
	}

	/**
	 * Upsert of a date's note: an existing row gets its text replaced and -1 is returned;
	 * otherwise a new row is inserted and its id returned.
	 */
	public synchronized long insertNote(String note, String month, String year, String day) {

		long result = -1;
		try {
			open();
			boolean noteExist = false;

			try {
				// Here the placeholders are month, year, day, and the argument array follows that
				// same order.
				Cursor cursor = mDB.query(TABLE_NOTES, null,

				NOTE_KEY_MONTH_INT + "=? AND " + NOTE_KEY_YEAR_INT
						+ "=? AND " + NOTE_KEY_DAY_INT + "=?",
						new String[] { month, year, day }, null, null, null);

				if (cursor != null) {
					noteExist = cursor.moveToFirst();

					ContentValues cv = new ContentValues();
					cv.put(NOTE_KEY_NOTE, note);

					// The update runs even when no row matched; it then changes zero rows and the
					// insert below adds the note.
					mDB.update(TABLE_NOTES, cv, NOTE_KEY_MONTH_INT + "=? AND "
							+ NOTE_KEY_YEAR_INT + "=? AND "
							+ NOTE_KEY_DAY_INT + "=?", new String[] { month, year, day });

					Log.d(TAG, "note updated");
					cursor.close();

				}

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			// If the lookup or update threw, noteExist may still be false and a second row for the
			// date can be inserted.
			if (!noteExist) {
				try {
					ContentValues cv = new ContentValues();

					cv.put(NOTE_KEY_NOTE, note);
					cv.put(NOTE_KEY_MONTH_INT, month);
					cv.put(NOTE_KEY_YEAR_INT, year);
					cv.put(NOTE_KEY_DAY_INT, day);

					result = mDB.insert(TABLE_NOTES, null, cv);

					Log.d(TAG, "insert note " + cv + " : " + result);
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}

			} else {

				Log.d(TAG, "note already in mashechtot database");
			}
			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}

		return result;
	}	

	/**
	 * Deletes every note row for the date; argument order matches the year, month, day
	 * placeholders.
	 */
	public void deleteNote(String monthInt, String yearInt, String dayInt) {
		try {
			open();
			try {

				long result = mDB.delete(TABLE_NOTES, NOTE_KEY_YEAR_INT
						+ "=? AND " + NOTE_KEY_MONTH_INT + "=?"
						+ " AND " + NOTE_KEY_DAY_INT + "=?", new String[] { yearInt, monthInt, dayInt });

				Log.d(TAG, "delete result " + result);

			} catch (Exception e) {
				Log.d(TAG, e.toString());

			}
			close();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		
	}
	
	/**
	 * Created in onCreate and by the upgrade from version 1 or below.
	 */
	public static final String TABLE_SHAS_NOTE = "shasPageNotes";	
	
	/**
	 * Returns the stored text for the page, or null when there is no row or a failure occurs.
	 */
	public String getShasNote(int pageIndex) {
		try {
			open();
			String query = LocalDB.SHAS_NOTE_KEY_ID + "=" + pageIndex;
			Cursor cursor = null;
			String result = null;
			try {
				cursor = this.mDB.query(TABLE_SHAS_NOTE, null, query, null, null, null, null);
				
				// moveToFirst is false on an empty cursor, leaving result null.
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(SHAS_NOTE_KEY_CONTENT));
					cursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not fetch shas note properly due to: " + e.getMessage());
			}
			
			return result;
			
		} catch (Exception e) {
			Log.e(TAG, "Could not handle DB due to: " + e.getMessage());
			return null;
		}
		
	}

	/**
	 * Insert or update shas note in the local db
	 * @param pageId - represents Shas page index
	 * @param content - representing the note itself
	 * @return the id for the new inserted item, -1 if no new item was inserted
	 */
	public synchronized long insertShasNote(int pageId, String content) {
		// -1 is returned both when an existing note was updated and when an insert failed.
		long result = -1;
		try {
			open();
			boolean noteExist = false;
			
			final String findNoteQuery = LocalDB.SHAS_NOTE_KEY_ID + "=" + pageId;
			try {
				// The page id is an int, so concatenating it into the filter yields a plain
				// numeric comparison.
				Cursor cursor = mDB.query(TABLE_SHAS_NOTE, null,
							findNoteQuery, null, null, null, null);
				
				if (cursor != null) {
					noteExist = cursor.moveToFirst();

					ContentValues cv = new ContentValues();
					cv.put(SHAS_NOTE_KEY_CONTENT, content);

					// Replaces the content of the page's row when one exists; with no row it
					// updates nothing and the insert below follows.
					mDB.update(TABLE_SHAS_NOTE, cv, findNoteQuery, null);

					Log.d(TAG, "Shas page note updated");
					cursor.close();

				}
			} catch (Exception e) {
				Log.e(TAG, "Could not update shas note in DB due to " + e.getMessage());
			}
			
			// Because pageId is the primary key, inserting for a page that already has a row fails
			// and leaves result at -1.
			if (!noteExist) {
				try {
					ContentValues cv = new ContentValues();

					cv.put(SHAS_NOTE_KEY_ID, pageId);
					cv.put(SHAS_NOTE_KEY_CONTENT, content);					

					result = mDB.insert(TABLE_SHAS_NOTE, null, cv);

					Log.d(TAG, "New shas note inserted in DB, result id is: " + result);
				} catch (Exception e) {
					Log.e(TAG, "Could not insert new shas note to DB due to " + e.getMessage());
				}

			} else {
				Log.d(TAG, "DB already holds note for page id " + pageId);
			}
			
			close();
		} catch (Exception e) {
			Log.e(TAG, "Could not handle DB due to: " + e.getMessage());
		}
		
		return result;            
	}
	
	/**
	 * Delete shas note from the local db
	 * @param pageIndex - shas page index
	 */
	public void deleteShasNote(int pageIndex) {
		try {
			open();	
			try {
				// Removes the page's note; the logged value is the count of deleted rows, 0 when
				// none existed.
				long deleteResult = this.mDB.delete(TABLE_SHAS_NOTE, SHAS_NOTE_KEY_ID + 
						"=" + pageIndex, null);
				
				Log.d(TAG, "Shas note delete result id: " + deleteResult);
				
			} catch (Exception e) {
				Log.e(TAG, "Could not delete shas note from DB due to: " + e.getMessage());
			}
			
			close();
			
		} catch (Exception e) {
			Log.e(TAG, "Could not handle DB due to: " + e.getMessage());
		}
	}

	/**
	 * Opens the app database by name and version; on first use it places the bundled asset there,
	 * and on later version changes it adjusts tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static String DB_PATH = "com.quatatra.dafyomi/databases/";

		private static final String ExternalDBName = "DafYomi.sqlite";

		private Context mContext;

		// Notes table create statement
		private static final String TABLE_CREATE_PARAMS = KEY_ID
				+ " integer primary key, " + LocalDB.NOTE_KEY_NOTE
				+ " text, " + CHECK_KEY_YEAR_INT
				+ " text, " + CHECK_KEY_DAY_INT + " text, "
				+ CHECK_KEY_MONTH_INT + " text);";

		// Checks table create statement
		private static final String TABLE_CREATE_PARAMS2 = KEY_ID
				+ " integer primary key, " 
				+ CHECK_KEY_DAY_INT + " text, "
				+ CHECK_KEY_YEAR_INT	+ " text, " + CHECK_KEY_MONTH_INT + " text);";

		/**
		 * Appended after "create table <name> (", so the closing ");" is part of each of these
		 * parameter strings.
		 */
		private static final String SHAS_NOTE_TABLE_CREATE_PARAMS = LocalDB.SHAS_NOTE_KEY_ID +
				" integer primary key, " + LocalDB.SHAS_NOTE_KEY_CONTENT + " text);";

		/**
		 * First run: getWritableDatabase creates the file and runs onCreate, close releases it,
		 * and copyDataBase then overwrites the file byte for byte with the asset, so the asset's
		 * tables replace those just created.
		 */
		public DatabaseHelper(Context context) {
			super(context, LocalDB.DATABASE_NAME, null, LocalDB.DATABASE_VERSION);
			this.mContext = context;

			// Existence is judged by the file alone, not by its contents or version.
			boolean dbexist = checkDataBase(this.mContext);
			if (dbexist) {
				Log.d(TAG, "Database is already exists");
			} else {
				Log.d(TAG, "Database is not set - create and populate with default data");

				// Creates the file so the path exists before the copy writes to it.
				this.getWritableDatabase();
				close();

				try {
					Log.d(TAG, "copying database...");
					// A failed copy is logged only, leaving the empty database created by onCreate
					// in place.
					copyDataBase();
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}

		}

		/**
		 * Runs when the file has no stored version yet; each statement needs the closing ");"
		 * carried in its parameter string.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			try {
				Log.d(TAG, "Inside onCreate");

				// Plain "create table" fails if the table already exists; that failure skips the
				// statements after it in this try.
				String createNotesTableCommand = "create table " + TABLE_NOTES
						+ " (" + TABLE_CREATE_PARAMS;

				db.execSQL(createNotesTableCommand);

				String createCheckTableCommand = "create table " + TABLE_CHECKS
						+ " (" + TABLE_CREATE_PARAMS2;

				db.execSQL(createCheckTableCommand);

				// "if not exists" lets this statement run without error when the table is already
				// present.
				String createShasNoteTableCommand = "create table if not exists " + TABLE_SHAS_NOTE
						+ " (" + SHAS_NOTE_TABLE_CREATE_PARAMS;
				
				db.execSQL(createShasNoteTableCommand);
			} catch (Exception e) {
				Log.d(TAG, "Could not create DB due to " + e.getMessage());
			}

		}

		// Method is called during an upgrade of the database,
		// e.g. if you increase the database version
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Steps are cumulative by version: a file at version 1 gets the page-notes table and
			// also the table drops when moving to 3.
			Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);

			// Page notes arrived after version 1, so only files that old need the table.
			if (oldVersion <= 1) {
				try {
					String createShasNoteTableCommand = "create table if not exists " + TABLE_SHAS_NOTE
							+ " (" + SHAS_NOTE_TABLE_CREATE_PARAMS;
					db.execSQL(createShasNoteTableCommand);
				} catch (Exception e) {
					Log.d(TAG, "Could not update DB from version 1 and bellow due to "+ e.getMessage());
				}
			}

			// Checks the target version, not the old one, so these drops are attempted on every
			// upgrade to version 3 or higher.
			if (newVersion >= 3) {
				Log.d(TAG,"Trying to delete unused tables");
				try {
					// Both drops share one try: if the first table is already gone, "DROP TABLE"
					// without "if exists" throws and the second drop is skipped.
					db.execSQL("DROP TABLE " + "savedLessons");
					db.execSQL("DROP TABLE " + "SavedPages");
				} catch (Exception e) {
					Log.e(TAG, "Could not drop old tables of savedLessons and SavedPages from localDB");
				}

			}
		}

		/**
		 * Copies your database from your local assets-folder to the just
		 * created empty database in the system folder, from where it can be
		 * accessed and handled. This is done by transferring bytestream.
		 */
		private void copyDataBase() throws IOException {
			// Open your local db as the input stream
			InputStream myInput = mContext.getAssets().open(ExternalDBName);

			// Writes to the same path that checkDataBase tests and SQLiteOpenHelper opens for
			// DATABASE_NAME.
			String outFileName = mContext.getDatabasePath(LocalDB.DATABASE_NAME).getPath();

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		/**
		 * Check if the Masechtot DB exists
		 * 
		 * @param context
		 * @return true if exist, false otherwise
		 */
		private boolean checkDataBase(Context context) {
			try {
				// Reports only whether the file is present at the database path.
				return context.getDatabasePath(LocalDB.DATABASE_NAME).exists();
			} catch (SQLiteException e) {
				Log.d(TAG, "database does't exist yet.");
				return false;
			}
		}
	}

}
