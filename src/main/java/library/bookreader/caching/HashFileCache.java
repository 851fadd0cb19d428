package library.bookreader.caching;

import android.content.Context;

import java.io.File;

import library.bookreader.utils.HashUtils;

/**
 * A generic cache for files in the cache directory, each file named by the MD5 hash of its URL.
 */
public class HashFileCache {
	private final Context context;
	private final String directory;
	private final File cacheDir;
	
	public HashFileCache(Context context, String directory) {
		this.context = context;
		this.directory = directory;		
		cacheDir= new File(context.getCacheDir(),directory);
		if (!cacheDir.exists()){
			cacheDir.mkdirs();
		}
	}

	public void cleanCache() {
	}
	
	public File getCacheFileForURL(String url){
		return getCacheFileForURL(url,true);
	}
	
	
	/**
	 * The file is named by the MD5 of the URL, so equal URLs share one entry. If the directory has
	 * gone, it is recreated and null is returned, so only a later call gets a file.
	 */
	public File getCacheFileForURL(String url, boolean touch){
		if (cacheDir.exists()){			
			File f = new File(cacheDir,HashUtils.convertStringtoMD5(url));	
			if (touch && f.exists()){
				f.setLastModified(System.currentTimeMillis());
			}
			return f;
		}else{
			cacheDir.mkdirs();
			return null;
		}
		
	}
}
