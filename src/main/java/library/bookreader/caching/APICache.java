package library.bookreader.caching;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import library.bookreader.api.model.Package;
import library.bookreader.utils.BRLog;

/**
 * In memory and on disk caching for API results.
 */
public class APICache {
	
	private static final String TAG = APICache.class.getCanonicalName();
	
	/** the cache really has no TTL **/
	private static final long TTL = -1;
	/** cache that works like a hash */
	private static HashFileCache cache;
	
	/** a package, cached once per app invocation **/
	private static Package _package=null;
	
	public static Package getCachedPackage(){
		return _package;
	}
	
	public static void setCachePackage(Package cachePackage){
		_package=cachePackage;
	}
	
	/**
	 * Must run before any get, put or invalidate call, because those use cache.
	 */
	public static void init(Context context){
		APICache.cache = new HashFileCache(context,"api");
	}
	
	public static String getStringForURL(String url){
		return getStringForURL(url,TTL);
	}
	
	/**
	 * Returns the cached text, or null if there is no file or it is older than ttl milliseconds. A
	 * ttl equal to TTL (-1) skips the age check. Reading does not refresh the file time, so reads
	 * never extend its life.
	 */
	public static String getStringForURL(String url, long ttl){
		File f = cache.getCacheFileForURL(url, false);
		// A file is fresh while written within the last ttl ms. For example, with ttl 60000 a file
		// modified 30 seconds ago is returned and one modified 2 minutes ago is not.
		if (f.exists() && (ttl==TTL || f.lastModified()>System.currentTimeMillis()-ttl)){			
			BRLog.d(TAG,"loading "+url + " from cache");
			StringBuffer sb = new StringBuffer();
			// If reading fails partway, the text read so far is returned instead of null.
			try{
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String s = null;
				// readLine drops line breaks, so the result is every line joined with nothing
				// between them.
				while ((s = br.readLine()) != null) {
				    sb.append(s);
				}
				br.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Overwrites any existing entry. Refreshing the file time first does not matter here, because
	 * the write sets it again.
	 */
	public static void putStringForURL(String url, String data){
		File f = cache.getCacheFileForURL(url);
		try{
			FileWriter fw = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.append(data);
			bw.flush();			
			bw.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public static void invalidateStringForUrl(String url){
		File f = cache.getCacheFileForURL(url);
		if (f.exists())
			f.delete();
	}

	/**
	 * Expands these self-closing tags in the xml feed:
	 *<desc/>
	 *<product/>
	 *<ref/>
	 *<loc/>
	 *<locandroid/>
	 *<category/>
	 *<image/>
	 *<pub_date/>
	 *<free/>
	 *
	 *if we see any of these just replace em with empty open/close pairs
	 */
	public static String CheckXmlString(String strXml)
	{
		String strRet=strXml;
		
		// Unlike the other tags, desc expands with a single space between its tags.
		strRet = strRet.replace("<desc/>","<desc> </desc>");
		strRet = strRet.replace("<product/>","<product></product>");
		strRet = strRet.replace("<ref/>","<ref></ref>");
		strRet = strRet.replace("<loc/>","<loc></loc>");
		strRet = strRet.replace("<locandroid/>","<locandroid></locandroid>");
		strRet = strRet.replace("<category/>","<category></category>");
		strRet = strRet.replace("<image/>","<image></image>");
		strRet = strRet.replace("<pub_date/>","<pub_date></pub_date>");
		strRet = strRet.replace("<free/>","<free></free>");

		return strRet;
	}

}
