/*
 * Reads and writes an SQLite file at a fixed path. Each method opens the database for its own call
 * only and closes it in a finally block, so no connection is kept between calls. GetProductInfo
 * looks up one catalogue row, AddProductToList stores a quantity, and GetProductList joins the
 * saved rows with the catalogue into CProductInfo objects that carry those quantities. The static
 * helpers find the file in a book folder and check that it opens.
 */
package de.ixdalia.androidapp.DBLayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.utils.BRLog;

/**
 * The ASMC product database, an SQLite file in the book's content folder:
 * table products holds the catalogue, table product_list the products the
 * user saved with their quantities.
 */
public class CProductListDB {
	private static final String TAG = CProductListDB.class.getCanonicalName();

	private static final String TABLE_PRODUCTS = "products";
	private static final String TABLE_PRODUCTLIST = "product_list";

	private static final String COL_PRONUM = "pro_num";
	private static final String COL_PRONAME = "pro_name";
	private static final String COL_PRODES = "pro_des";
	private static final String COL_PROPRICE = "pro_price";
	private static final String COL_QUANTITY = "quantity";

	private final String _dbPath;

	public CProductListDB(Context ctx, String dbPath) {
		_dbPath = dbPath;
	}

	/**
	 * Returns the file dbFileName inside the book content folder (the first
	 * directory in bookRootDir), or null when there is none.
	 */
	public static File GetProductListDBFile(File bookRootDir, String dbFileName) {
		if (bookRootDir == null) {
			return null;
		}
		File[] files = bookRootDir.listFiles();
		if (files == null) {
			return null;
		}
		// Files before the first directory are skipped, and only that directory is checked:
		// whether it holds dbFileName decides the result, in listFiles order.
		for (File dir : files) {
			if (dir.isDirectory()) {
				File dbFile = new File(dir, dbFileName);
				if (dbFile.isFile()) {
					return dbFile;
				}
				return null;
			}
		}
		return null;
	}

	public static boolean checkDataBase(String dbPath, Context ctx) {
		if (dbPath == null || dbPath.length() == 0) {
			return false;
		}
		try {
			// Opening read-only and closing at once proves only that the file opens as SQLite; any
			// SQLiteException is logged and gives false.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			db.close();
			return true;
		} catch (SQLiteException e) {
			BRLog.e(TAG, "can't open product database " + dbPath, e);
			return false;
		}
	}

	private SQLiteDatabase open(int flags) {
		// With NO_LOCALIZED_COLLATORS the LOCALIZED collator is not set up, so queries here cannot
		// use COLLATE LOCALIZED.
		return SQLiteDatabase.openDatabase(_dbPath, null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	private static CProductInfo loadFromCursor(Cursor c) {
		// Columns are looked up by name, so the cursor must carry pro_num, pro_name, pro_des and
		// pro_price under exactly those names; this is why GetProductList aliases them.
		return new CProductInfo(c.getInt(c.getColumnIndex(COL_PRONUM)),
				c.getString(c.getColumnIndex(COL_PRONAME)),
				c.getString(c.getColumnIndex(COL_PRODES)),
				c.getDouble(c.getColumnIndex(COL_PROPRICE)));
	}

	public CProductInfo GetProductInfo(int productNumber) {
		CProductInfo pi = null;
		SQLiteDatabase db = open(SQLiteDatabase.OPEN_READONLY);
		try {
			// The number is bound as a string argument. The result is null when no row matches,
			// and only the first row is used when several match.
			Cursor c = db.query(TABLE_PRODUCTS, null, COL_PRONUM + "= ?",
					new String[] { Integer.toString(productNumber) }, null, null, null);
			if (c.moveToFirst()) {
				pi = loadFromCursor(c);
			}
			c.close();
		} finally {
			db.close();
		}
		return pi;
	}

	/**
	 * Saves the product with the given quantity in the product list,
	 * replacing the quantity when it is already there.
	 */
	public void AddProductToList(int productNumber, int quantity) {
		SQLiteDatabase db = open(SQLiteDatabase.OPEN_READWRITE);
		try {
			ContentValues values = new ContentValues();
			values.put(COL_PRONUM, productNumber);
			values.put(COL_QUANTITY, quantity);
			// CONFLICT_REPLACE replaces an existing row only if product_list has a unique key on
			// pro_num; with such a key, saving 4 and then 2 leaves 2.
			db.insertWithOnConflict(TABLE_PRODUCTLIST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			BRLog.d(TAG, "saved product " + productNumber + " x " + quantity);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the saved products, each with its saved quantity, in the order they are numbered.
	 */
	public List<CProductInfo> GetProductList() {
		List<CProductInfo> list = new ArrayList<CProductInfo>();
		SQLiteDatabase db = open(SQLiteDatabase.OPEN_READONLY);
		try {
			// The inner join drops saved numbers that have no catalogue row, and rows come back by
			// ascending product number.
			String query = "select p." + COL_PRONUM + " as " + COL_PRONUM + ", p." + COL_PRONAME + " as " + COL_PRONAME
					+ ", p." + COL_PRODES + " as " + COL_PRODES + ", p." + COL_PROPRICE + " as " + COL_PROPRICE
					+ ", l." + COL_QUANTITY + " as " + COL_QUANTITY + " from " + TABLE_PRODUCTLIST + " l join " + TABLE_PRODUCTS + " p on p."
					+ COL_PRONUM + " = l." + COL_PRONUM + " order by p." + COL_PRONUM;
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					CProductInfo pi = loadFromCursor(c);
					// This replaces the default quantity of 1.
					pi.setProQ(c.getInt(c.getColumnIndex(COL_QUANTITY)));
					list.add(pi);
					c.moveToNext();
				}
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}
}
