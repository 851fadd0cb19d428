package com.lanteria.eduapp.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import library.bookreader.R;
import library.bookreader.api.model.AdUnitMeta;
import library.bookreader.api.model.BookText;
import library.bookreader.api.model.LoginResponse;
import library.bookreader.api.model.Package;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;
import library.bookreader.caching.APICache;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

/**
 * Calls to the content server. All blocking: run them off the UI thread (except logout).
 */
public final class API {

	private static final String TAG = API.class.getCanonicalName();

	/** default-SharedPreferences key of the login state (MainMenuView clears it too) */
	private static final String PREF_LOGGEDIN = "loggedin";
	private static final String PREF_USERNAME = "loggedin_username";

	private API() {
	}

	/**
	 * Loads the catalogue. Falls back to the cached copy when offline or when the server fails.
	 * @return the package, or null when neither the server nor the cache has a usable catalogue
	 */
	public static Package getData(String xmlUrl) {
		Package pack = null;
		if (ConnectionDetector.isConnectedToInternet(LanteriaApp.getContext())) {
			String xml = HttpUtils.doHttpGet(xmlUrl);
			if (xml != null) {
				pack = parse(xml);
				if (pack != null) {
					APICache.putStringForURL(xmlUrl, xml);
				}
			}
		}
		if (pack == null) {
			BRLog.d(TAG, "catalogue not loaded from " + xmlUrl + ", trying the cache");
			String xml = APICache.getStringForURL(xmlUrl);
			if (xml != null) {
				pack = parse(xml);
			}
		}
		return pack;
	}

	/**
	 * Reads the catalogue with Package.getPackageFromXml, which skips htmlurl and pdfurl (the read-online mode's links):
	 * those are taken from simple-xml's reading of the same XML.
	 */
	private static Package parse(String xml) {
		Package pack = Package.getPackageFromXml(APICache.CheckXmlString(xml));
		try {
			List<Product> read = new Persister().read(Package.class, xml, false).Store;
			for (int i = 0; pack != null && i < pack.Store.size(); i++) {
				pack.Store.get(i).htmlurl = read.get(i).htmlurl;
				pack.Store.get(i).pdfurl = read.get(i).pdfurl;
			}
		} catch (Exception e) {
			BRLog.e(TAG, "can't read the catalogue's htmlurl and pdfurl", e);
		}
		return pack;
	}

	/**
	 * Loads the ad unit's JSON metadata: {"ads":{"banner_...":{"id":..,"landscape":..,"portrait":..,"url":..,"rotate":..}}}
	 * @return the metadata, or null on failure
	 */
	public static AdUnitMeta getAdUnitData(String metaUrl) {
		String json = HttpUtils.doHttpGet(metaUrl);
		if (json == null) {
			return null;
		}
		try {
			JSONObject ads = new JSONObject(json).getJSONObject("ads");
			AdUnitMeta meta = new AdUnitMeta();
			meta.ads = new LinkedHashMap<String, AdUnitMeta.Banner>();
			Iterator<String> keys = ads.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject jsonBanner = ads.getJSONObject(key);
				AdUnitMeta.Banner banner = new AdUnitMeta.Banner();
				banner.id = jsonBanner.optLong("id");
				banner.landscape = jsonBanner.optString("landscape", null);
				banner.portrait = jsonBanner.optString("portrait", null);
				banner.url = jsonBanner.optString("url", null);
				banner.rotate = jsonBanner.optInt("rotate");
				meta.ads.put(key, banner);
			}
			return meta;
		} catch (JSONException e) {
			BRLog.e(TAG, "bad ad unit metadata from " + metaUrl, e);
			return null;
		}
	}

	/**
	 * Posts the book id and the credentials to the login server.
	 * @param params {user name, password} as collected by the PurchaseLoginDialog
	 * @return true when the server accepted the login (reply code 0)
	 */
	public static boolean login(Product book, String[] params) {
		Context context = LanteriaApp.getContext();
		String username = params[0];
		String password = params[1];
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("bookid", book.ID);
		form.put("username", username);
		form.put("password", password);
		String reply = HttpUtils.doHttpPost(context.getString(R.string.appsetting_loginurl), HttpUtils.CONTENTTYPE_FORM,
				HttpUtils.encodeForm(form));
		if (reply == null) {
			BRLog.d(TAG, "no reply from the login server");
			return false;
		}
		LoginResponse response;
		try {
			response = new Persister().read(LoginResponse.class, reply, false);
		} catch (Exception e) {
			BRLog.e(TAG, "bad login reply: " + reply, e);
			return false;
		}
		if (response.message.code != 0) {
			BRLog.d(TAG, "login refused: " + response.message.code + " " + response.message.content);
			return false;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREF_LOGGEDIN, true)
				.putString(PREF_USERNAME, username)
				.commit();
		return true;
	}

	/**
	 * Forgets what a login stored.
	 */
	public static void logout() {
		PreferenceManager.getDefaultSharedPreferences(LanteriaApp.getContext()).edit()
				.putBoolean(PREF_LOGGEDIN, false)
				.remove(PREF_USERNAME)
				.commit();
	}

	/**
	 * Reads a book's text file (root FlipBook, page children).
	 * @return the text, with an empty page list when the file can't be read; never null
	 */
	public static BookText parseBookText(File xml) {
		BookText text = null;
		try {
			text = new Persister().read(BookText.class, xml, false);
		} catch (Exception e) {
			BRLog.e(TAG, "can't read book text " + xml, e);
		}
		if (text == null) {
			text = new BookText();
		}
		if (text.pages == null) {
			text.pages = new ArrayList<BookText.Page>();
		}
		return text;
	}

	/**
	 * Reads a book's table of contents (root FlipBook, pagedescription children).
	 * @return the TOC, with an empty page list when the file can't be read; never null
	 */
	public static TOC parseTOC(File xml) {
		TOC toc = null;
		try {
			toc = new Persister().read(TOC.class, xml, false);
		} catch (Exception e) {
			BRLog.e(TAG, "can't read table of contents " + xml, e);
		}
		if (toc == null) {
			toc = new TOC();
		}
		if (toc.pages == null) {
			toc.pages = new ArrayList<TOC.PageDescription>();
		}
		return toc;
	}
}
