/*
 * Stand-in for com.radaee.pdf.Document of the closed, native Radaee PDF SDK (no registry serves it).
 * It renders nothing. Open reads a classic (uncompressed, unencrypted) PDF file: its page objects
 * (/Type /Page, in the order of the page tree), their /MediaBox and their annotations (/Annots, given
 * inline or by reference: type, /Rect, colour, /Subj, /Contents and the URI of a /URI action).
 * The password is not needed for such files.
 * The annotations of all pages, with what the reader added or changed, are written by Save to a JSON file
 * beside the PDF (<pdf>.annots), which Open reads back: the PDF file itself is never written.
 */
package com.radaee.pdf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.bookreader.utils.BRLog;

public class Document {
	private static final String TAG = "Document";
	/** PDF annotation subtypes by the SDK's type number */
	private static final List<String> TYPES = Arrays.asList("", "Text", "Link", "FreeText", "Line", "Square",
			"Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret",
			"Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget");
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
	private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
	private static final int DEFAULT_COLOR = 0x80FFFF00;

	private String m_path = null;
	private Page[] m_pages = new Page[0];
	private int m_next_no = 1;
	private HashMap<Integer, String> m_objs;

	/** 0 when opened, -10 when the file cannot be read */
	public int Open(String path, String password) {
		// Any readable file opens with result 0 here, even a non-PDF, which gives zero pages; the
		// SDK reports an error code for a file it cannot parse.
		Close();
		String pdf;
		try {
			pdf = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			BRLog.e(TAG, "cannot read " + path, e);
			return -10;
		}
		m_objs = new HashMap<Integer, String>();
		ArrayList<String> objs = new ArrayList<String>();
		Matcher m = OBJ.matcher(pdf);
		while (m.find()) {
			m_objs.put(Integer.valueOf(m.group(1)), m.group(2));
			objs.add(m.group(2));
		}
		ArrayList<String> pages = new ArrayList<String>();
		String root = null;
		for (String obj : objs) {
			if (PAGES.matcher(obj).find() && !obj.contains("/Parent")) root = obj;
		}
		if (root != null) {
			addKids(root, pages);
		} else {
			for (String obj : objs) {
				if (PAGE.matcher(obj).find()) pages.add(obj);
			}
		}
		m_pages = new Page[pages.size()];
		for (int i = 0; i < m_pages.length; i++) {
			m_pages[i] = readPage(pages.get(i));
		}
		m_objs = null;
		m_path = path;
		File annots = new File(path + ".annots");
		if (annots.exists()) {
			try {
				load(annots);
			} catch (IOException | JSONException e) {
				BRLog.e(TAG, "cannot read " + annots, e);
			}
		}
		return 0;
	}

	public int GetPageCount() {
		return m_pages.length;
	}

	public Page GetPage(int pageno) {
		return m_pages[pageno];
	}

	public float GetPageWidth(int pageno) {
		return m_pages[pageno].m_width;
	}

	public float GetPageHeight(int pageno) {
		return m_pages[pageno].m_height;
	}

	/** nothing is rendered, so there is nothing to cache */
	public boolean SetCache(String path) {
		return true;
	}

	public boolean CanSave() {
		return m_path != null && new File(m_path).getAbsoluteFile().getParentFile().canWrite();
	}

	/** writes the annotations of all pages to <pdf>.annots */
	public boolean Save() {
		try {
			JSONArray pages = new JSONArray();
			for (Page page : m_pages) {
				JSONArray annots = new JSONArray();
				for (Page.Annotation annot : page.m_annots) {
					JSONArray strokes = new JSONArray();
					for (float[] stroke : annot.m_strokes) {
						strokes.put(toJson(stroke));
					}
					annots.put(new JSONObject().put("no", annot.m_no).put("type", annot.m_type)
							.put("rect", toJson(annot.m_rect)).put("color", annot.m_color)
							.put("width", annot.m_width).put("subject", annot.m_subject)
							.put("text", annot.m_text).put("uri", annot.m_uri).put("strokes", strokes));
				}
				pages.put(annots);
			}
			Files.write(new File(m_path + ".annots").toPath(), pages.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException | JSONException e) {
			BRLog.e(TAG, "cannot save the annotations of " + m_path, e);
			return false;
		}
	}

	public void Close() {
		m_pages = new Page[0];
		m_path = null;
		m_next_no = 1;
	}

	int NextAnnotNo() {
		return m_next_no++;
	}

	private void load(File file) throws IOException, JSONException {
		JSONArray pages = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < pages.length() && i < m_pages.length; i++) {
			Page page = m_pages[i];
			JSONArray annots = pages.getJSONArray(i);
			page.m_annots.clear();
			for (int j = 0; j < annots.length(); j++) {
				JSONObject o = annots.getJSONObject(j);
				Page.Annotation annot = page.new Annotation(o.getInt("type"), o.getInt("no"));
				annot.m_rect = toFloats(o.getJSONArray("rect"));
				annot.m_color = o.getInt("color");
				annot.m_width = (float) o.getDouble("width");
				annot.m_subject = o.getString("subject");
				annot.m_text = o.getString("text");
				annot.m_uri = o.optString("uri", null);
				JSONArray strokes = o.getJSONArray("strokes");
				for (int k = 0; k < strokes.length(); k++) {
					annot.m_strokes.add(toFloats(strokes.getJSONArray(k)));
				}
				page.m_annots.add(annot);
				m_next_no = Math.max(m_next_no, annot.m_no + 1);
			}
		}
	}

	private void addKids(String node, List<String> pages) {
		Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
		if (!kids.find()) return;
		Matcher ref = REF.matcher(kids.group(1));
		while (ref.find()) {
			String kid = m_objs.get(Integer.valueOf(ref.group(1)));
			if (kid == null) continue;
			if (PAGES.matcher(kid).find()) addKids(kid, pages);
			else if (PAGE.matcher(kid).find()) pages.add(kid);
		}
	}

	private Page readPage(String obj) {
		float[] box = {0, 0, 612, 792};
		for (String node = obj; node != null; node = ref(node, "/Parent")) {
			Matcher m = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(node);
			if (m.find()) {
				box = toFloats(m.group(1));
				break;
			}
		}
		Page page = new Page(this, box[2] - box[0], box[3] - box[1]);
		Matcher annots = Pattern.compile("/Annots\\s*").matcher(obj);
		if (!annots.find()) return page;
		int start = annots.end();
		String list = obj.charAt(start) == '[' ? obj.substring(start, end(obj, start)) : ref(obj, "/Annots");
		for (int i = 0; list != null && i < list.length();) {
			Matcher ref = REF.matcher(list).region(i, list.length());
			if (list.startsWith("<<", i)) {
				int end = end(list, i);
				readAnnot(page, list.substring(i, end));
				i = end;
			} else if (ref.lookingAt()) {
				String annot = m_objs.get(Integer.valueOf(ref.group(1)));
				if (annot != null) readAnnot(page, annot);
				i = ref.end();
			} else {
				i++;
			}
		}
		return page;
	}

	/** index just after the string, array or dictionary that starts at i */
	private static int end(String s, int i) {
		char c = s.charAt(i);
		if (c == '(') {
			for (int depth = 0;; i++) {
				c = s.charAt(i);
				if (c == '\\') i++;
				else if (c == '(') depth++;
				else if (c == ')' && --depth == 0) return i + 1;
			}
		}
		if (c == '<' && s.charAt(i + 1) != '<') return s.indexOf('>', i) + 1;
		String close = c == '[' ? "]" : ">>";
		for (i += close.length(); !s.startsWith(close, i);) {
			c = s.charAt(i);
			i = c == '(' || c == '[' || c == '<' ? end(s, i) : i + 1;
		}
		return i + close.length();
	}

	private void readAnnot(Page page, String obj) {
		Matcher subtype = Pattern.compile("/Subtype\\s*/(\\w+)").matcher(obj);
		Matcher rect = Pattern.compile("/Rect\\s*\\[([^\\]]*)\\]").matcher(obj);
		int type = subtype.find() ? TYPES.indexOf(subtype.group(1)) : -1;
		if (type <= 0 || type == 16 || !rect.find()) return;
		Page.Annotation annot = page.AddAnnot(type, toFloats(rect.group(1)), color(obj));
		String action = ref(obj, "/A");
		annot.m_uri = string(action != null ? action : obj, "/URI");
		String subject = string(obj, "/Subj");
		String text = string(obj, "/Contents");
		if (subject != null) annot.m_subject = subject;
		if (text != null) annot.m_text = text;
	}

	/** the object that obj refers to under key ("/Parent 3 0 R"), or null */
	private String ref(String obj, String key) {
		Matcher m = Pattern.compile(key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(obj);
		return m.find() ? m_objs.get(Integer.valueOf(m.group(1))) : null;
	}

	/** interior (else border) colour and opacity of an annotation as ARGB */
	private static int color(String obj) {
		Matcher c = Pattern.compile("/IC\\s*\\[([^\\]]*)\\]").matcher(obj);
		if (!c.find()) {
			c = Pattern.compile("/C\\s*\\[([^\\]]*)\\]").matcher(obj);
			if (!c.find()) return DEFAULT_COLOR;
		}
		float[] rgb = toFloats(c.group(1));
		if (rgb.length < 3) return DEFAULT_COLOR;
		Matcher ca = Pattern.compile("/CA\\s+([\\d.]+)").matcher(obj);
		float alpha = ca.find() ? Float.parseFloat(ca.group(1)) : 1;
		return ((int) (alpha * 255) << 24) | ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8) | (int) (rgb[2] * 255);
	}

	/** the string value of key in obj (literal or hex), or null */
	private static String string(String obj, String key) {
		Matcher m = Pattern.compile(key + "\\s*[(<]").matcher(obj);
		if (!m.find()) return null;
		int i = m.end() - 1;
		StringBuilder b = new StringBuilder();
		if (obj.charAt(i) == '<') {
			String hex = obj.substring(i + 1, obj.indexOf('>', i)).replaceAll("\\s", "");
			for (int k = 0; k + 1 < hex.length(); k += 2) {
				b.append((char) Integer.parseInt(hex.substring(k, k + 2), 16));
			}
		} else {
			int depth = 0;
			for (;; i++) {
				char c = obj.charAt(i);
				if (c == '\\') {
					c = obj.charAt(++i);
					int esc = "nrtbf".indexOf(c);
					if (esc >= 0) {
						b.append("\n\r\t\b\f".charAt(esc));
					} else if (c >= '0' && c <= '7') {
						int v = 0;
						for (int n = 0; n < 3 && obj.charAt(i) >= '0' && obj.charAt(i) <= '7'; n++) {
							v = v * 8 + obj.charAt(i++) - '0';
						}
						i--;
						b.append((char) v);
					} else if (c != '\r' && c != '\n') {
						b.append(c);
					}
				} else if (c == '(') {
					if (depth++ > 0) b.append(c);
				} else if (c == ')') {
					if (--depth == 0) break;
					b.append(c);
				} else {
					b.append(c);
				}
			}
		}
		String s = b.toString();
		if (s.startsWith("\u00fe\u00ff")) {
			s = new String(s.substring(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_16BE);
		}
		return s;
	}

	private static float[] toFloats(String numbers) {
		String[] parts = numbers.trim().split("\\s+");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Float.parseFloat(parts[i]);
		}
		return values;
	}

	private static float[] toFloats(JSONArray array) throws JSONException {
		float[] values = new float[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (float) array.getDouble(i);
		}
		return values;
	}

	private static JSONArray toJson(float[] values) throws JSONException {
		JSONArray array = new JSONArray();
		for (float v : values) {
			array.put((double) v);
		}
		return array;
	}
}
