/*
 * Keeps page bookmarks in one SQLite table reached through a static SQLiteDatabase handle. The
 * constructor stores the database name in a static field and then builds the helper, which reads
 * that field, so the name must be set before the helper exists. open() must run before any query
 * or write method, because those use the static handle it assigns. The handle is shared by every
 * DBAdapter instance, so the adapter that called open() last decides which database all of them
 * use.
 */
package com.radaee.reader.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.radaee.reader.BookMark;

import java.util.ArrayList;
import java.util.List;

import library.bookreader.utils.BRLog;

public class DBAdapter extends Activity {
	public static final int DB_VERSION = 1;
	public static final String TBL_BOOKMARKLIST = "bookmarklist";
	public static final String COL_ROWID = "id";
	public static final String COL_PAGE_NO = "page_no";
	public static final String COL_TITLE = "title";
	public static final String COL_COMMENT = "comment";

	// Create table SQL
	public static final String BOOKMARKS = "create table if not exists "
			+ TBL_BOOKMARKLIST + "(" + COL_ROWID
			+ " integer primary key autoincrement," + COL_PAGE_NO
			+ " numeric not null," + COL_TITLE + " text not null," + COL_COMMENT
			+ " text not null" + ");"; 
 
	private static final String TAG = "DB_Adapter";
	/**
	 * Each new DBAdapter overwrites this value, and DatabaseHelper reads it only when it is
	 * constructed.
	 */
	public static String DB_NAME;
	private static DatabaseHelper DBHelper;
	/**
	 * Stays null until open() runs, so calling a query or write method first throws
	 * NullPointerException.
	 */
	private static SQLiteDatabase db;
	private final Context context;

	public DBAdapter(Context ctx, String DB_name) {
		context = ctx;
		DB_NAME = DB_name;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The first getWritableDatabase call on a new file runs DatabaseHelper.onCreate, which creates
	 * the bookmark table.
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();

		if (!db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys = ON;");

		return this;
	}

	public void close() {
		DBHelper.close();
	}

	/**
	 * The title goes through the same replacement as bookmarkInsert, so the lookup compares
	 * against the stored form, and the method returns true if at least one row matches exactly.
	 */
	public boolean bookmark_confirm(String title) throws SQLException {
    	title = replaceStringBeforeAdd(title);
        Cursor cursor = db.query(TBL_BOOKMARKLIST, null, COL_TITLE + "=?", new String[] { title }, null, null, null, null);
        return  cursor.moveToFirst();    	    
    }

    // Applies character replacement before text is stored; the current pattern leaves the text unchanged.
    public String replaceStringBeforeAdd(String title)
    {
    	title = title.replaceAll("'", "'");
		return title;
    	
    }
  
    public long bookmarkInsert(BookMark bookmark) {
		return bookmarkInsert(bookmark.getTitle(), bookmark.getPage_no(),bookmark.getComment());
	}


	/**
	 * Only the title goes through the replacement. There is no unique constraint, so inserting the
	 * same title twice gives two rows. The result is the new row id, or -1 if SQLite reports an
	 * error.
	 */
	public long bookmarkInsert(String title, int page_no, String comment) {
    	ContentValues initialValue = new ContentValues();
		initialValue.put(COL_TITLE, replaceStringBeforeAdd(title));
		initialValue.put(COL_PAGE_NO, page_no);
		initialValue.put(COL_COMMENT, comment);
		return db.insert(TBL_BOOKMARKLIST, null, initialValue);
	}

	/**
	 * Rows are matched by page number, not by id, so every bookmark on that page gets the new
	 * title and comment; for example, two rows on page 5 are both rewritten and the method returns
	 * true.
	 */
	public boolean bookmark_update(String title, String comment, int page_no) {
		ContentValues cv = new ContentValues();
		cv.put(COL_TITLE, replaceStringBeforeAdd(title));
		cv.put(COL_COMMENT, replaceStringBeforeAdd(comment));
		int tempResult = db.update(TBL_BOOKMARKLIST, cv,
				COL_PAGE_NO + "='" + page_no + "'", null);
		return tempResult > 0;
	}
	
	/**
	 * Also matches by page number, so every bookmark on the page gets the same comment.
	 */
	public boolean bookmark_update_comment(String comment, int page_no) {
    	ContentValues cv = new ContentValues();
		cv.put(COL_COMMENT, replaceStringBeforeAdd(comment));
		int tempResult = db.update(TBL_BOOKMARKLIST, cv,
				COL_PAGE_NO + "='" + page_no + "'", null);
		return tempResult > 0;
	}
	/**
	 * A count of zero, when no row has this id, still returns true.
	 */
	public boolean bookmark_delete(int id) {
		int tempResult = db.delete(TBL_BOOKMARKLIST, COL_ROWID + "='" + id
				+ "'", null);
		return tempResult >= 0;
	}

 

	/**
	 * Returns the rows sorted by page_no, ascending. An empty table gives an empty list, and the
	 * finally block closes the cursor even if reading throws.
	 */
	public List<BookMark> readAll() {
		 
		List<BookMark> bookmarks; // Create a list.
		Cursor cursor = null;
		try {
			bookmarks = new ArrayList<BookMark>(); // Initialize the list.
			cursor = db.query(TBL_BOOKMARKLIST, new String[] { COL_ROWID,
					COL_TITLE, COL_PAGE_NO, COL_COMMENT }, null, null, null,
					null, COL_PAGE_NO);

			// Read map data into column index.
			if (cursor.getCount() != 0) {
				// Column indexes are looked up once, before the row loop.
				int rowidIndex = cursor.getColumnIndex(COL_ROWID);
				int titleIndex = cursor.getColumnIndex(COL_TITLE);
				int pageNoIndex = cursor.getColumnIndex(COL_PAGE_NO);
				int commentIndex = cursor.getColumnIndex(COL_COMMENT);

				// Read all rows and add to the list.
				cursor.moveToFirst();
				// The do-while is safe because the count check above guarantees that moveToFirst
				// lands on a row.
				do {
					int rowid = cursor.getInt(rowidIndex);
					String title = cursor.getString(titleIndex);
					String comment = cursor.getString(commentIndex);
					int page_no = cursor.getInt(pageNoIndex);

					BookMark bookmarkToAdd = new BookMark();
					bookmarkToAdd.setId(rowid);
					bookmarkToAdd.setTitle(title);
					bookmarkToAdd.setPage_no(page_no);
					bookmarkToAdd.setComment(comment);

					bookmarks.add(bookmarkToAdd);
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
			}
		} finally {
			// Ensure cursor resource is freed up.
			if (cursor != null)
				cursor.close();
		}
		return bookmarks;
	}

	// SQLite Helper class.
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * The database name comes from the static field set by the most recent DBAdapter
		 * constructor.
		 */
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BOOKMARKS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BRLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any version change drops the table, so all stored bookmarks are lost before it is
			// recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TBL_BOOKMARKLIST);
			onCreate(db);
		}
	}

}
