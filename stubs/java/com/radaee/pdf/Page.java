/*
 * Stand-in for com.radaee.pdf.Page (and Page.Annotation) of the closed, native Radaee PDF SDK
 * (no registry serves it). It renders nothing: a page is its size and its list of annotations,
 * read from the PDF by Document.Open and kept in memory until Document.Save writes them beside the file.
 * Coordinates are PDF page coordinates (points, origin at the bottom left); a rect is [left, bottom, right, top].
 * Annotation types are the SDK's numbers: 1 text (note), 2 link, 4 line, 5 square, 6 circle, 15 ink.
 */
package com.radaee.pdf;

import java.util.ArrayList;
import java.util.List;

public class Page {
	private final Document m_doc;
	final float m_width, m_height;
	final ArrayList<Annotation> m_annots = new ArrayList<Annotation>();

	Page(Document doc, float width, float height) {
		m_doc = doc;
		m_width = width;
		m_height = height;
	}

	public int GetAnnotCount() {
		return m_annots.size();
	}

	/** annotation at index, or null when index is out of range */
	public Annotation GetAnnot(int index) {
		if (index < 0 || index >= m_annots.size()) return null;
		return m_annots.get(index);
	}

	/** adds an annotation of type (1 note, 4 line, 5 square, 6 circle) over rect */
	public Annotation AddAnnot(int type, float[] rect, int color) {
		Annotation annot = new Annotation(type, m_doc.NextAnnotNo());
		annot.SetRect(rect);
		annot.m_color = color;
		m_annots.add(annot);
		return annot;
	}

	/** adds an ink annotation; each stroke is x0, y0, x1, y1, ... */
	public Annotation AddAnnotInk(List<float[]> strokes, float width, int color) {
		float[] rect = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (float[] stroke : strokes) {
			for (int i = 0; i + 1 < stroke.length; i += 2) {
				rect[0] = Math.min(rect[0], stroke[i]);
				rect[1] = Math.min(rect[1], stroke[i + 1]);
				rect[2] = Math.max(rect[2], stroke[i]);
				rect[3] = Math.max(rect[3], stroke[i + 1]);
			}
		}
		Annotation annot = AddAnnot(15, rect, color);
		annot.m_width = width;
		annot.m_strokes.addAll(strokes);
		return annot;
	}

	public class Annotation {
		final int m_type;
		final int m_no;
		float[] m_rect = new float[4];
		int m_color;
		float m_width = 1;
		String m_subject = "";
		String m_text = "";
		String m_uri = null;
		final ArrayList<float[]> m_strokes = new ArrayList<float[]>();

		Annotation(int type, int no) {
			m_type = type;
			m_no = no;
		}

		public int GetType() {
			return m_type;
		}

		/** number of the annotation in its document, 1 or more */
		public int GetAnnotNo() {
			return m_no;
		}

		public float[] GetRect() {
			return m_rect.clone();
		}

		public void SetRect(float[] rect) {
			m_rect = new float[]{Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
					Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3])};
		}

		/** ARGB colour: fill of notes and shapes, stroke of ink */
		public int GetColor() {
			return m_color;
		}

		public void SetColor(int color) {
			m_color = color;
		}

		/** stroke width of ink */
		public float GetStrokeWidth() {
			return m_width;
		}

		public List<float[]> GetInkStrokes() {
			return m_strokes;
		}

		/** URI of a link's URI action, else null */
		public String GetURI() {
			return m_uri;
		}

		public String GetPopupSubject() {
			return m_subject;
		}

		public void SetPopupSubject(String subject) {
			m_subject = subject;
		}

		public String GetPopupText() {
			return m_text;
		}

		public void SetPopupText(String text) {
			m_text = text;
		}

		public void RemoveFromPage() {
			m_annots.remove(this);
		}
	}
}
