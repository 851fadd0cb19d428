/*
 * Opens a SQLite book database read-only and turns its rows into plain objects: page resources,
 * per-page text, annotations and table-of-contents entries. Each query method runs one query on
 * the shared handle, walks the cursor from the first row to the last, copies the needed columns
 * into new objects, closes the cursor and returns them. The nested Text, Page and Annotation
 * classes keep their own column names and a loadFromCursor that reads the cursor's current row
 * through the static column helpers.
 */
package library.bookreader.jpegreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.bookreader.api.model.TOC;
import library.bookreader.utils.BRLog;

/**
 * Handles access to JPG book database.
 * 
 */
public class JpgBookDatabase
{

	private static final String TAG = JpgBookDatabase.class.getCanonicalName();

	private static final String TABLE_PUBLICATIONPAGE = "publication_page";

	private static final String TABLE_PUBLICATIONTEXT = "publication_text";

	private static final String TABLE_PUBLICATIONBOOKMARKS = "publication_bookmarks";

	private static final String TABLE_ANNOTATIONS = "page_annotations";

	// Common
	static final String COL_PUBLICATIONID = "publication_id";
	static final String COL_PAGEID = "page_id";

	/**
	 * getColumnIndex returns -1 for a column that is absent from the result set, so each name
	 * passed here must match a column of the query.
	 */
	private static final float getFloat(Cursor cursor, String col)
	{
		return cursor.getFloat(cursor.getColumnIndex(col));
	}
	
	private static final long getLong(Cursor cursor, String col)
	{
		return cursor.getLong(cursor.getColumnIndex(col));
	}
	
	private static final String getString(Cursor cursor, String col)
	{
		return cursor.getString(cursor.getColumnIndex(col));
	}

	private SQLiteDatabase	database;

	public static final class Text
	{

		public long			pageId;

		public String		pageText;

		public long			publicationId;

		// Columns
		static final String	COL_PAGETEXT	= "page_text";

		/**
		 * Reads the row the caller has positioned the cursor on; the query must include page_text,
		 * page_id and publication_id.
		 */
		public static final Text loadFromCursor(Cursor cursor)
		{
			Text t = new Text();
			t.pageText = getString(cursor, COL_PAGETEXT);
			t.pageId = getLong(cursor, COL_PAGEID);
			t.publicationId = getLong(cursor, COL_PUBLICATIONID);
			return t;
		}
	}

	public static final class Page
	{
		
		public long pageIndex;
		public String pageResource;
		public String thumbnailResource;
		
		// Columns
		static final String COL_PAGEINDEX = "page_index";
		static final String COL_PAGEWIDTH = "page_width";
		static final String COL_PAGEHEIGHT = "page_height";
		static final String COL_PAGERESOURCE = "page_resource";
		static final String COL_THUMBNAILRESOURCE = "thumbnail_resource";

		/**
		 * Only the two resource names are read; pageIndex keeps its default of 0.
		 */
		public static final Page loadFromCursor(Cursor cursor)
		{
			Page p = new Page();
			p.pageResource = cursor.getString(cursor.getColumnIndex(COL_PAGERESOURCE));
			p.thumbnailResource = cursor.getString(cursor.getColumnIndex(COL_THUMBNAILRESOURCE));
			return p;
		}
	}

	public static final class Annotation
	{
		
		public long id;
		public long pageId;
		public long publicationId;
		public String type;
		public String target;
		public float width;
		public float height;
		public float x;
		public float y;
		
		// Columns
		static final String COL_ID = "ID";
		static final String COL_ANNOTATIONTYPE = "annotation_type";
		static final String COL_ANNOTATIONTARGET = "annotation_target";
		static final String COL_ANNOTATIONWIDTH = "annotation_width";
		static final String COL_ANNOTATIONHEIGHT = "annotation_height";
		static final String COL_ANNOTATIONPOSITIONX = "annotation_position_x";
		static final String COL_ANNOTATIONPOSITIONY = "annotation_position_y";
		
		public static Annotation loadFromCursor(Cursor cursor)
		{
			Annotation a = new Annotation();
			a.publicationId = getLong(cursor, COL_PUBLICATIONID);
			a.id = getLong(cursor, COL_ID);
			a.pageId = getLong(cursor, COL_PAGEID);
			a.type = getString(cursor, COL_ANNOTATIONTYPE);
			a.target = getString(cursor, COL_ANNOTATIONTARGET);
			a.width = getFloat(cursor, COL_ANNOTATIONWIDTH);
			a.height = getFloat(cursor, COL_ANNOTATIONHEIGHT);
			a.x = getFloat(cursor, COL_ANNOTATIONPOSITIONX);
			a.y = getFloat(cursor, COL_ANNOTATIONPOSITIONY);
			return a;
		}
	}

	public JpgBookDatabase(String dbfile)
	{
		super();
		// OPEN_READONLY keeps every query here from changing the file; openDatabase throws
		// SQLiteException when the file cannot be opened.
		database = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	public List<Annotation> getAnnotations(int page)
	{
		List<Annotation> ann = new ArrayList<Annotation>();

		// The int page is bound as a string argument against page_id; a page with no rows yields
		// an empty list, never null.
		Cursor c = database.query(TABLE_ANNOTATIONS, null, COL_PAGEID + "= ?", new String[] { Integer.toString(page) }, null, null, null);
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				Annotation a = Annotation.loadFromCursor(c);
				ann.add(a);
				c.moveToNext();
			}
		}
		c.close();
		return ann;
	}
	/**
	 * Returns the list of pages in the publication.
	 */
	public List<Page> getPages()
	{
		List<Page> pages = new ArrayList<Page>();

		// There is no ORDER BY, so the list follows the table's scan order rather than page_index.
		Cursor c = database.query(TABLE_PUBLICATIONPAGE, null, null, null, null, null, null);
		BRLog.d(TAG, "Got " + c.getCount() + " pages");
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				Page p = Page.loadFromCursor(c);
				pages.add(p);
				c.moveToNext();
			}
		}
		c.close();
		return pages;
	}

	public String getText(int page)
	{
		String ret = null;

		Cursor c = database.query(TABLE_PUBLICATIONTEXT, null, COL_PAGEID + "= ?", new String[] { Integer.toString(page) }, null, null, null);
		// Only the first matching row is read; null comes back when the page has no text row.
		if (c.moveToFirst() && !c.isAfterLast())
		{
			ret = c.getString(c.getColumnIndex(Text.COL_PAGETEXT));
			c.close();
		}
		else
		// for pages with no text
		{
			c.close();
		}

		return ret;
	}

	/*
	 * Searches the page texts for the given string; returns the matching texts keyed by page id,
	 * or null when nothing matches or the query fails.
	 */
	public HashMap<Integer, String> getTextWithPages(String strPram)
	{
		HashMap<Integer, String> hstwPage = null;
		try
		{
			// The % wrapping lets LIKE match the term anywhere: "cat" becomes "%cat%" and matches
			// "Concatenate", since SQLite's LIKE ignores ASCII case; a % or _ inside the term also
			// acts as a wildcard.
			strPram = "%" + strPram + "%";
			String query = "select DISTINCT " + COL_PAGEID + " , " + Text.COL_PAGETEXT + "  from " + TABLE_PUBLICATIONTEXT + " where "
					+ Text.COL_PAGETEXT + " like ? order by " + COL_PAGEID;
			Cursor c = database.rawQuery(query, new String[] { strPram });

			if (c.moveToFirst())
			{
				// The map is created only once a row is found, which is why no match returns null
				// instead of an empty map.
				hstwPage = new HashMap<Integer, String>();
				while (!c.isAfterLast())
				{
					// page_id is parsed from text, so a non-numeric value ends up as a
					// RuntimeException through the generic catch; a page with two distinct texts
					// keeps the later one, and the HashMap does not keep the ORDER BY order.
					Integer pid = Integer.parseInt(c.getString(c.getColumnIndex(COL_PAGEID)));
					String pagetxt = c.getString(c.getColumnIndex(Text.COL_PAGETEXT));
					hstwPage.put(pid, pagetxt);
					c.moveToNext();
				}
			}

			c.close();
		}

		catch (SQLiteException chce)
		{
			hstwPage = null;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return hstwPage;
	}

	public TOC getTOC()
	{
		TOC toc = new TOC();
		toc.pages = new ArrayList<TOC.PageDescription>();

		Cursor c = database.query(TABLE_PUBLICATIONBOOKMARKS, null, null, null, null, null, null);
		BRLog.d(TAG, "Got " + c.getCount() + " bookmarks");
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				TOC.PageDescription pd = new TOC.PageDescription();
				// With no bookmark rows the TOC still has an empty, non-null pages list.
				pd.page = c.getInt(c.getColumnIndex(COL_PAGEID));
				pd.content = c.getString(c.getColumnIndex("bookmark_text"));
				toc.pages.add(pd);
				c.moveToNext();
			}
		}
		c.close();
		return toc;
	}
}
