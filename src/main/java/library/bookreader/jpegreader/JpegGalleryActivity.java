/*
 * Supplies the image paths for the gallery screen, read from three intent extras. Without a
 * gallery id, it returns only the file named by the XML path extra, and only if that file exists.
 * With an id, it pulls through the XML and collects the image attribute of each src tag after the
 * imagegallery whose id matches. Each name is prefixed with the directory extra, and collection
 * stops at that gallery's closing tag. Parse errors are logged, and the paths collected so far are
 * returned.
 */
package library.bookreader.jpegreader;

import android.os.Bundle;

import com.radaee.reader.activities.ShowGallery;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * JPEG path activity
 */
public class JpegGalleryActivity extends ShowGallery {
	/**
	 * These are the intent extra keys read by ReadSDCard; whether the gallery id extra is present
	 * decides which branch it takes.
	 */
	public static final String EXTRA_GALLERY_XML_FILE_PATH = "XML_FILE_PATH";
	public static final String EXTRA_IMAGE_FILES_PATH = "EXTRA_IMAGE_FILES_PATH";
	public static final String EXTRA_GALLERY_ID="EXTRA_GALLERY_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// the single file at the xml path, or the images of the requested gallery
	@Override
	protected List<String> ReadSDCard() {
		List<String> result;
		List<String> tFileList = new ArrayList<String>();
		String strDirPath = getIntent().getStringExtra(EXTRA_IMAGE_FILES_PATH);
		String strXmlPath = getIntent().getStringExtra(EXTRA_GALLERY_XML_FILE_PATH);
		String strGalleryID = getIntent().getStringExtra(EXTRA_GALLERY_ID);

		// Without a gallery id, the XML path extra is treated as a single image, and a missing
		// file gives an empty list.
		if (strGalleryID == null) {
			File f = new File(strXmlPath);
			if (f.exists())
				tFileList.add(f.getAbsolutePath());
			result= tFileList;
		}
		else
		{
			List<String> galleryFiles = parseGalleryXml(strXmlPath, strGalleryID,strDirPath);
			result= galleryFiles;
		}
		
		return result;
	}
	
	List<String> parseGalleryXml(String strXmlPath, String strGalleryID, String strDir) {

		List<String> tFileList = new ArrayList<String>();
		try {
			String strXmlTxt = GeneralUtils.getTextFromTxtFile(strXmlPath); 
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(strXmlTxt));
			// This moves to the root start tag, so the first event the loop sees is START_TAG, not
			// START_DOCUMENT.
			xpp.nextTag();

			int eventType = xpp.getEventType();

			String currentGallery;
			boolean bGalleryFound = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.START_TAG) {
					String strCurrentTag = xpp.getName();
					
					if (strCurrentTag == null || strCurrentTag.trim().length() == 0) {
						eventType = xpp.next();
						continue;
					}
					
					// Ids are compared with equals, so "g1" does not match "G1". If an
					// imagegallery tag has no id attribute, getAttributeValue returns null and the
					// equals call throws, which ends the parse with whatever was collected.
					if (strCurrentTag.equals("imagegallery")) {
						currentGallery = xpp.getAttributeValue(null, "id");
						if (currentGallery.equals(strGalleryID)) {
							bGalleryFound = true;
						}

					} else if (strCurrentTag.equals("src")) {

						if (bGalleryFound) {
							String strFileName = xpp.getAttributeValue(null, "image");
							// Directory and name are joined by plain concatenation, so the
							// directory extra must end with a separator: "imgs/" plus "a.jpg"
							// gives "imgs/a.jpg".
							strFileName= strDir+strFileName;
							tFileList.add(strFileName);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String strTag = xpp.getName();
					// The loop stops at the first closing imagegallery after a match, so src tags
					// in later galleries are never collected.
					if (strTag.equals("imagegallery")) {
						if (bGalleryFound) {
							break;
						}
					}
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// Any error ends the parse, but the list built so far is still returned.
			BRLog.e("ddd", e.getMessage());
		} catch (Exception e) {
			BRLog.e("ddd", e.getMessage());
		}

		return tFileList;
	}

	// text of the current tag, or an empty string if the next event is not text
	private static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
		String result = "";
		int eventtt = xpp.next();
		if (eventtt == XmlPullParser.TEXT) {
			result = xpp.getText();
			xpp.nextTag();
		}
		return result;
	}

}
