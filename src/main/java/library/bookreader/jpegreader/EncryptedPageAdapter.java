package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.bookreader.api.model.TOC;
import library.bookreader.utils.BRLog;

/**
 * Adapter to provide data for a JPGReader
 * 
 * 
 * 
 */
public class EncryptedPageAdapter implements JpegReaderView.PageAdapter {
	private static final String TAG = EncryptedPageAdapter.class.getCanonicalName();
	private final Context context;
	private List<String> pages = new ArrayList<String>();
	private List<String> thumbs = new ArrayList<String>();

	// cache of up to 2 bitmaps, deallocate the old ones to avoid heap
	// constraints
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(2) {
		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			// remove current bitmap image
			oldValue.recycle();
			// tell the vm to come round this way
			System.gc();
		}
	};
	/** this is the link meta data.. hyperlinks on view **/
	private JpgBookDatabase db;

	/**
	 * Create a new Adapter for JPG Readerview
	 * 
	 * @param context
	 *            the context to grab
	 * @param root
	 *            the dir whose first entry holds the decripted book and its db file.
	 */
	public EncryptedPageAdapter(Context context, File root) {
		// Uses only the first subdirectory listed, and File.listFiles gives no order. That
		// directory must hold exactly one .db file, ignoring names ending in testfile.db. Zero or
		// several throw. Paths are built in database page order.
		this.context = context;

		File[] dirs = root.listFiles(File::isDirectory);
		if (dirs!=null && dirs.length>0){
			File targ = dirs[0];//assume that the first dir is it
		
			File[] files = targ.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().endsWith(".db") && !(pathname.getName().toLowerCase().endsWith("testfile.db"));
				}
			});
			if (files!=null){
				if (files.length==1){
					db = new JpgBookDatabase(files[0].getAbsolutePath());
					List<JpgBookDatabase.Page> pages = db.getPages();
					for (JpgBookDatabase.Page p:pages){
						this.pages.add(new File(targ,p.pageResource).getAbsolutePath());
						this.thumbs.add(new File(targ,p.thumbnailResource).getAbsolutePath());
					}
				}else{
					throw new RuntimeException("Found "+files.length+" db files!");
				}
			}else{
				throw new RuntimeException("root dir contains db files");
			}
		}else{
			throw new RuntimeException("root dir is empty or does not contain db file");
		}
	}

	@SuppressLint("NewApi")
	private Bitmap decrptAndDecode(String path, boolean retry) {
		long start = System.currentTimeMillis();
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			options.inPreferQualityOverSpeed = true;
		}
		options.inScaled = false;
		// RGB_565 uses 2 bytes per pixel instead of 4. For example, a 1000x1500 page takes
		// 3,000,000 bytes instead of 6,000,000.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// try to create an encrypted bitmap,
		// and if we run out of ram, restart the decode

		try {
			// decrpt
			File file = new File(path);
			byte[] decrypted;
			if (path.endsWith(".ejp")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				new MCrypt().decrypt(new FileInputStream(file), bos);
				decrypted = bos.toByteArray();
				BRLog.d(TAG, "decrypted jpg length" + decrypted.length);
			} else {
				decrypted = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(decrypted);
				fis.close();
			}

			// this helps keep the GC from pausing forever
			System.gc();
			
			bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length, options);
			
			// this helps keep the GC from pausing forever
			System.gc();

			long end = System.currentTimeMillis();
			BRLog.d(TAG, "took " + (end - start) + "ms");

		} catch (OutOfMemoryError e) {
			System.gc();
			// ugly reparse, but some times the old bitmap is allocted while it
			// decodes
			bitmap = retry ? decrptAndDecode(path, false) : null;
		} catch (Exception e) {
			System.gc();
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	/** return all the full path thumbs, sorted in by page **/
	public String[] getThumbs() {
		return thumbs.toArray(new String[] {});
	}

	public String getThumb(int page) {
		return thumbs.get(page);
	}

	/**
	 * Returns null when the thumbnail file is missing. Thumbnails are decoded at full size and are
	 * not cached.
	 */
	public Bitmap getPageThumb(int page) {
		Bitmap bmp = null;

		String thumbPath = thumbs.get(page);
		File file = new File(thumbPath);
		if (!file.exists())
			return null;

		bmp = BitmapFactory.decodeFile(thumbPath);
		return bmp;
	}
	
	@Override
	public Bitmap getPageBitmap(int page) {
		// Adapter pages are zero-based; an index outside 0..getCount()-1 throws
		// IndexOutOfBoundsException.
		Bitmap bm = cache.get(pages.get(page));
		if (bm == null) {
			bm = decrptAndDecode(pages.get(page), true);
		}
		return bm;
	}

	@Override
	public PageMetaData getPageMetaData(int page) {
		PageMetaData meta = new PageMetaData();
		// Database pages are numbered from 1, so the adapter index is shifted by one. The same
		// applies in search and getPageText.
		List<JpgBookDatabase.Annotation> annotations = db.getAnnotations(page + 1);
		for (JpgBookDatabase.Annotation a : annotations) {
			// Links are given as left, top, right and bottom, and the int casts drop fractions.
			// For example, x 10.7 and width 50 give left 10 and right 60.
			meta.addLink((int) a.x, (int) a.y, (int) (a.x + a.width), (int) (a.y + a.height), a.target);
		}
		return meta;
	}

	/**Find the string in this book*/
	public HashMap<Integer, String> findTextInBook(String strSearch){
		HashMap<Integer, String> mapPages=null;
   	 
		// A null or blank term returns null, and so does a null result from the database. Pages
		// that match nothing, or that throw, keep the database text unchanged.
		if (strSearch==null || strSearch.trim().length()==0){
			return null;
		}
		//get the pages that hold the strSearch
		mapPages= db.getTextWithPages(strSearch);
		if (mapPages==null){
			return null;
		}
		//pattern for the sentence part around the search term
		String strPattern = "(?i)[A-Z]*[^\\.|\\n]*#[^\\.|\\n]*";
		// Inside the brackets, | is literal, so a snippet stops at '.', '|' or a newline. Quoting
		// makes regex characters in the term match literally.
		Pattern pattern = Pattern.compile(strPattern.replace("#", Pattern.quote(strSearch.toLowerCase())));
		
		//pattern for the search term to highlight in red
		String strHighlightPattern = "(?i)[A-Z]*#";
		 strHighlightPattern=strHighlightPattern.replace("#",Pattern.quote(strSearch));
		 Pattern highlightPattern = Pattern.compile(strHighlightPattern, Pattern.CASE_INSENSITIVE);
		 String ColorTxt = "<font color='red'>#</font>";
		 // Every match, including any letters directly before the term, is replaced by the term
		 // itself in the case the user typed.
		 ColorTxt=ColorTxt.replace("#",strSearch);
		 
		 int npage=0;
			for (Iterator<Integer> iterator = mapPages.keySet().iterator(); iterator.hasNext();) {
				npage = iterator.next();
				try{
					String strPageText = mapPages.get(npage);
					Matcher matcher = pattern.matcher(strPageText);
					boolean b = matcher.find();
					String strMatch;
					String strAfter;
					String strBefore;
					int nIndex;
					int aIndex;
					if (b==true)
					{
						strMatch=matcher.group();
						int matchLenght=strMatch.length();
						
						//we have a strMatch, get whole senctence
						if (matchLenght<100)
						{
							//srt match should still be in the page, find it
							nIndex=strPageText.indexOf(strMatch);
							if (nIndex!=-1)
							{
								//get sentence and break words front and back
								strAfter="";
								if (nIndex==0)
									strBefore="";
								else if (nIndex>60)
									strBefore=strPageText.substring(nIndex-60,(nIndex-1));
								else
									strBefore=strPageText.substring(0,(nIndex-1));
								//find other side
								aIndex=nIndex+strMatch.length();
								if (aIndex<strPageText.length())
								{
									strAfter=strPageText.substring(aIndex,(aIndex+(strPageText.length()-aIndex>80?80:strPageText.length()-aIndex)-1));
								}
								strMatch=strBefore+strMatch+strAfter;
							}
						}
						//highlight any words
						 Matcher highlightMatcher = highlightPattern.matcher(strMatch);
						 // quoteReplacement keeps '$' and '\' in the term literal.
						 String strResult = highlightMatcher.replaceAll(Matcher.quoteReplacement(ColorTxt));
						 
						 // Replacing the value of an existing key is not a structural change, so
						 // the keySet iterator stays valid.
						 mapPages.put(npage,strResult);
					}
				}catch(Exception ee){
					//leave the page text as it is
				}
			}
			return mapPages;
	}
	
	/**
	 * Returns zero-based indices of pages whose text contains term, ignoring case. It runs one
	 * database query per page.
	 */
	public List<Integer> search(String term) {
		List<Integer> results= new ArrayList<Integer>();
		BRLog.d("how many times called","page number we searched in");
		for (int i = 0; i < this.getCount(); i++) {
			if (containsIgnoreCase(db.getText(i + 1),term)) {
				// move one since page numbers start at zero
				final String TAG = "pagenumber to search";
				String foo= String.format("value = %d", i);
				BRLog.d(TAG,"page number we searched in:"+foo);
				if (!results.contains(i))
					results.add(i);
			}
		}
		return results;
	}
	public String getPageText(int page) {
		return db.getText(page + 1);
	}

	public TOC getTOC() {
		return db.getTOC();
	}

	/**
	 * A null src gives false. An empty what gives true. If what is longer than src, the loop never
	 * runs and the result is false. It scans from the end, comparing the first character in both
	 * cases before the full regionMatches.
	 */
	public static boolean containsIgnoreCase(String src, String what) {
		if (src == null)
			return false;
		final int length = what.length();
		if (length == 0)
			return true;
		final char firstLo = Character.toLowerCase(what.charAt(0));
		final char firstUp = Character.toUpperCase(what.charAt(0));
		for (int i = src.length() - length; i >= 0; i--) {
			char ch = src.charAt(i);
			if (ch != firstLo && ch != firstUp)
				continue;
			if (src.regionMatches(true, i, what, 0, length))
				return true;
		}
		return false;
	}
}
