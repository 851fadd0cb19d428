/*
 * Extracts ZIP archives, read from a file path or from an app asset, into an output folder. Both
 * public entry points open an InputStream, wrap any open failure in a RuntimeException, and hand
 * the stream to unzipStream. That method makes sure the folder exists, writes each file entry
 * under it, and returns false if an I/O error stops the extraction.
 */
package library.bookreader.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipUtils {
	private static final String TAG = ZipUtils.class.getCanonicalName();
	
	private ZipUtils() {
		
	}

	public static boolean unzip(String stZipFile, String stOutputFolder) {		
		try {			
			return unzipStream(new FileInputStream(new File(stZipFile)), stOutputFolder);
		} catch (FileNotFoundException e) {
			// A missing archive is thrown as an unchecked exception instead of being reported as
			// false.
			throw new RuntimeException(e);
		}				
	}

	public static boolean unzipFromAssets(Context context, String stZipFile, String stOutputFolder) {
		BRLog.d(TAG, "extracting asset " + stZipFile + " to " + stOutputFolder);
		InputStream in = null;
		try {
			in = context.getAssets().open(stZipFile);		
			return unzipStream(in, stOutputFolder);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Takes ownership of the stream: it is closed in the finally block through the ZipInputStream
	 * that wraps it.
	 */
	private static boolean unzipStream(InputStream in, String stOutputFolder) {
		File output = new File(stOutputFolder);		
		if (!output.exists()) {
			// mkdir creates only the last folder level, so the fallback below runs when a parent
			// folder is missing.
			output.mkdir();
		}
		
		Boolean bCreated = output.exists();
		if(bCreated == false)
		{
			try {
				FileUtils.forceDelete(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				FileUtils.forceMkdir(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String strDummyOut = stOutputFolder + "dummy";
			File outDumy = new File(strDummyOut);
			boolean b = outDumy.mkdir();
			if(b == true)
				outDumy.renameTo(output);
		}
		
		ZipInputStream zis = new ZipInputStream(in);
		FileOutputStream fos = null;
		try {
			ZipEntry ze = null;
			byte buffer[] = new byte[1024];
			// The trailing separator keeps a sibling folder such as "out2" from passing the prefix
			// test meant for "out".
			String stOutputPrefix = output.getCanonicalPath() + File.separator;
			while ((ze = zis.getNextEntry()) != null) {
				BRLog.d(TAG, "zip entry: " + ze.getName());
				File outputFile = new File(output, ze.getName());
				// skip entries that would be written outside the output folder
				if (!outputFile.getCanonicalPath().startsWith(stOutputPrefix)) {
					continue;
				}
				// Folder entries are not created directly; each file creates its own parent
				// folders, so empty folders in the archive are not extracted.
				if (!ze.isDirectory()) {
					outputFile.getParentFile().mkdirs();
					fos = new FileOutputStream(outputFile);
					int nReadCount = 0;
					while ((nReadCount = zis.read(buffer)) != -1) {						
						fos.write(buffer, 0, nReadCount);
					}
					fos.flush();
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Files already extracted stay on disk; entries skipped by the prefix test still let
			// the method return true.
			return false;
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(zis);
		}
		return true;
	}
}
