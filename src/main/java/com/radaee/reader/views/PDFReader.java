package com.radaee.reader.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The PDF page view. Shows the document a page at a time, or in landscape (view wider than high)
 * the cover alone and then pairs of pages (1-2, 3-4, ...); turns pages on a horizontal swipe and on
 * PDFGotoPage. A tap opens a link or an annotation, places a new annotation in note mode, or else ends
 * as a selection (the activity then shows or hides its bars). Draws ink with undo and redo, and edits
 * rectangle (highlighter) annotations. The SDK renders nothing, so pages are white sheets with their
 * number and simple marks for their annotations.
 */
public class PDFReader extends View {

	public interface PDFReaderListener {
		/** the shown (left) page changed, 0-based */
		void OnPageChanged(int pageno);
		/** annotations of the page were added, changed or removed */
		void OnPageModified(int pageno);
		void OnSelectEnd(String text);
		void OnOpenURI(String uri);
		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
		void OnOpenAttachment(String path);
		void OnOpenMovie(String path);
		void OnOpenSound(int[] paras, String mime);
		void OnOpen3D(String js);
	}

	private static final int STA_NONE = 0, STA_INK = 1, STA_RECT = 2, STA_NOTE = 3, STA_ANNOT = 4, STA_SELECT = 5;
	/** half the size of a placed annotation, in page points */
	private static final float NOTE_SIZE = 12;
	/** colour of a placed annotation by annot_flag: -, image, movie, link, board, note, audio */
	private static final int[] NOTE_COLORS = {0xFFFFD700, 0xFF43A047, 0xFFE53935, 0xFF1E88E5, 0xFF8E24AA, 0xFFFFD700, 0xFFFB8C00};
	private static final int RECT_COLOR = 0x80FFFF00;

	/** 0 normal; the activity resets it to 0 when its annotation dialogs end */
	public int m_status = STA_NONE;
	/** kind of annotation the next tap places in note mode: 1 image, 2 movie, 3 link, 4 board, 5 note, 6 audio */
	public int annot_flag = 0;
	/** PDFRemoveAnnot removes the ink annotation of getInkAnnot instead of the clicked one */
	public boolean remove_ink = false;
	/** fill and frame of the rectangle being edited */
	public GradientDrawable mDrawable, mFloatDrawable;

	private Document m_doc;
	private PDFVPage[] m_pages;
	private PDFReaderListener m_listener;
	private boolean m_rtol;
	private int m_cur = 0;
	/** the annotation last clicked, placed or picked for editing, and its page */
	private Page.Annotation m_annot;
	private int m_annot_page = -1;

	private final ArrayList<Stroke> m_strokes = new ArrayList<Stroke>();
	private final ArrayList<Stroke> m_redo = new ArrayList<Stroke>();
	private Stroke m_stroke;
	private float m_ink_width;
	private int m_ink_color;

	private int m_shape_type, m_shape_page, m_shape_color;
	private float[] m_shape_rect, m_anchor;
	private boolean m_moving;

	private float m_down_x, m_down_y, m_last_x, m_last_y;
	private final float m_density, m_slop;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path m_path = new Path();

	private static class Stroke {
		final int page;
		final float width;
		final int color;
		float[] pts = new float[0];

		Stroke(int page, float width, int color) {
			this.page = page;
			this.width = width;
			this.color = color;
		}
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_density = getResources().getDisplayMetrics().density;
		m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void PDFOpen(Document doc, boolean rtol, PDFReaderListener listener) {
		m_doc = doc;
		m_rtol = rtol;
		m_listener = listener;
		m_pages = new PDFVPage[doc.GetPageCount()];
		for (int i = 0; i < m_pages.length; i++) {
			m_pages[i] = new PDFVPage(doc.GetPage(i));
		}
		m_cur = 0;
		m_status = STA_NONE;
		invalidate();
		if (m_pages.length > 0) m_listener.OnPageChanged(0);
	}

	public void PDFClose() {
		PDFCancel();
		m_annot = null;
		m_doc = null;
		m_pages = null;
		m_listener = null;
	}

	public boolean PDFSave() {
		return m_doc != null && m_doc.Save();
	}

	public boolean PDFCanSave() {
		return m_doc != null && m_doc.CanSave();
	}

	/** shows page pageno (clamped; in landscape the spread holding it) */
	public void PDFGotoPage(int pageno) {
		if (!opened()) return;
		pageno = Math.max(0, Math.min(pageno, m_pages.length - 1));
		if (isSpread() && pageno > 0 && pageno % 2 == 0) pageno--;
		if (pageno == m_cur) return;
		m_cur = pageno;
		invalidate();
		m_listener.OnPageChanged(m_cur);
	}

	public int getCurrentPageNo() {
		return m_cur;
	}

	/** 0 starts drawing ink (or leaves it, dropping what is not saved, when it is on: the activity's draw button toggles), 1 saves the strokes, 2 cancels */
	public void PDFSetInk(int code) {
		if (code == 1) {
			for (int i = 0; i < m_strokes.size();) {
				Stroke first = m_strokes.get(i);
				ArrayList<float[]> strokes = new ArrayList<float[]>();
				for (; i < m_strokes.size() && m_strokes.get(i).page == first.page && m_strokes.get(i).width == first.width
						&& m_strokes.get(i).color == first.color; i++) {
					strokes.add(m_strokes.get(i).pts);
				}
				m_pages[first.page].GetPage().AddAnnotInk(strokes, first.width, first.color);
				modified(first.page);
			}
			PDFSave();
		}
		boolean start = code == 0 && m_status != STA_INK;
		m_strokes.clear();
		m_redo.clear();
		m_stroke = null;
		if (start) {
			endEdit();
			m_status = STA_INK;
			m_ink_width = Global.inkWidth;
			m_ink_color = Global.inkColor;
		} else if (m_status == STA_INK) {
			m_status = STA_NONE;
		}
		invalidate();
	}

	/** width and colour of the next strokes */
	public void changeInk(float width, int color) {
		m_ink_width = width;
		m_ink_color = color;
	}

	public void undoInkAnnot() {
		if (m_strokes.isEmpty()) return;
		m_redo.add(m_strokes.remove(m_strokes.size() - 1));
		invalidate();
	}

	public void redoInkAnnot() {
		if (m_redo.isEmpty()) return;
		m_strokes.add(m_redo.remove(m_redo.size() - 1));
		invalidate();
	}

	/** the last saved ink annotation on the shown pages, or null */
	public Page.Annotation getInkAnnot() {
		int pageno = inkPage();
		return pageno < 0 ? null : lastInk(pageno);
	}

	/** 0 starts a new rectangle (drawn by dragging), 1 saves the edited rectangle, 2 ends editing without saving */
	public void PDFSetRect(int code) {
		if (code == 0) startShape(5, null, -1);
		else if (code == 1) PDFRect();
		else endEdit();
	}

	/** saves position and colour of the edited rectangle (or adds the new one) and ends editing */
	public void PDFRect() {
		if (m_shape_rect != null) {
			if (m_annot != null) {
				m_annot.SetRect(m_shape_rect);
				m_annot.SetColor(m_shape_color);
			} else {
				m_annot = m_pages[m_shape_page].GetPage().AddAnnot(m_shape_type, m_shape_rect, m_shape_color);
				m_annot_page = m_shape_page;
			}
			modified(m_shape_page);
		}
		endEdit();
	}

	/** colour (with alpha) of the edited rectangle */
	public void ChangeColor(int color) {
		m_shape_color = color;
		if (mDrawable != null) mDrawable.setColor(color);
		invalidate();
	}

	/** the rectangle annotation being edited, or null */
	public Page.Annotation getRectAnnot() {
		return m_status == STA_RECT ? m_annot : null;
	}

	public void PDFSetEllipse(int code) {
		if (code == 0) startShape(6, null, -1);
		else PDFRect();
	}

	public void PDFSetLine(int code) {
		if (code == 0) startShape(4, null, -1);
		else PDFRect();
	}

	/** switches note mode, in which the next tap places an annotation, on or off */
	public void PDFSetNote() {
		m_status = m_status == STA_NOTE ? STA_NONE : STA_NOTE;
	}

	/** switches text selection on or off: a tap then ends a selection; the pages have no text here */
	public void PDFSetSelect() {
		m_status = m_status == STA_SELECT ? STA_NONE : STA_SELECT;
	}

	/** marks up the selected text; the pages have no text here, so nothing is selected */
	public boolean PDFSetSelMarkup(int type) {
		return false;
	}

	/** ends any mode and drops unsaved ink and rectangle edits */
	public void PDFCancel() {
		m_strokes.clear();
		m_redo.clear();
		m_stroke = null;
		endEdit();
		m_status = STA_NONE;
	}

	/** acts on the clicked annotation: a link opens its URI, any other annotation is handed back for editing (empty URI) */
	public void PDFPerformAnnot() {
		if (m_annot == null) return;
		if (m_annot.GetType() == 2) {
			String uri = m_annot.GetURI();
			PDFEndAnnot();
			if (uri != null) m_listener.OnOpenURI(uri);
		} else {
			m_listener.OnOpenURI("");
		}
	}

	/**
	 * back to the normal state after an annotation was edited; the annotation stays the one
	 * PDFRemoveAnnot removes, as the activity offers to remove it after saving it
	 */
	public void PDFEndAnnot() {
		if (m_status == STA_NOTE) m_status = STA_NONE;
		endEdit();
	}

	/** removes the clicked annotation (or with remove_ink the one of getInkAnnot) and saves */
	public void PDFRemoveAnnot() {
		int pageno = remove_ink ? inkPage() : m_annot_page;
		Page.Annotation annot = remove_ink ? getInkAnnot() : m_annot;
		remove_ink = false;
		if (annot != null) {
			annot.RemoveFromPage();
			PDFSave();
			modified(pageno);
		}
		if (annot == m_annot) {
			m_annot = null;
			m_annot_page = -1;
		}
		endEdit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		PDFGotoPage(m_cur);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF9E9E9E);
		if (!opened()) return;
		for (int pageno : shownPages()) {
			RectF r = pageRect(pageno);
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(Color.WHITE);
			canvas.drawRect(r, m_paint);
			m_paint.setColor(Color.GRAY);
			m_paint.setTextSize(14 * m_density);
			m_paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(pageno + 1), r.centerX(), r.bottom - 12 * m_density, m_paint);
			Page page = m_pages[pageno].GetPage();
			for (int i = 0; i < page.GetAnnotCount(); i++) {
				Page.Annotation annot = page.GetAnnot(i);
				if (m_status != STA_RECT || annot != m_annot) drawAnnot(canvas, pageno, annot);
			}
			if (m_status != STA_INK) continue;
			for (Stroke stroke : m_strokes) {
				if (stroke.page == pageno) drawInk(canvas, pageno, stroke.pts, stroke.width, stroke.color);
			}
			if (m_stroke != null && m_stroke.page == pageno) drawInk(canvas, pageno, m_stroke.pts, m_stroke.width, m_stroke.color);
		}
		RectF r = m_status == STA_RECT && m_shape_rect != null ? viewRect(m_shape_page, m_shape_rect) : null;
		if (r == null) return;
		Rect bounds = new Rect();
		r.round(bounds);
		if (mDrawable != null) {
			mDrawable.setBounds(bounds);
			mDrawable.draw(canvas);
		}
		if (mFloatDrawable != null) {
			mFloatDrawable.setBounds(bounds);
			mFloatDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!opened()) return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_down_x = m_last_x = x;
				m_down_y = m_last_y = y;
				if (m_status == STA_INK) inkDown(x, y);
				else if (m_status == STA_RECT) shapeDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_status == STA_INK) inkMove(x, y);
				else if (m_status == STA_RECT) shapeMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				float dx = x - m_down_x;
				float dy = y - m_down_y;
				if (m_status == STA_INK) {
					inkMove(x, y);
					if (m_stroke != null) {
						m_strokes.add(m_stroke);
						m_redo.clear();
						m_stroke = null;
					}
				} else if (m_status == STA_RECT) {
					shapeMove(x, y);
					m_moving = false;
					m_anchor = null;
				} else if (Math.abs(dx) < m_slop && Math.abs(dy) < m_slop) {
					onTap(x, y);
				} else if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 48 * m_density) {
					int step = isSpread() ? 2 : 1;
					PDFGotoPage((dx < 0) != m_rtol ? m_cur + step : m_cur - step);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				m_stroke = null;
				m_moving = false;
				m_anchor = null;
				break;
		}
		return true;
	}

	private void onTap(float x, float y) {
		int pageno = pageAt(x, y);
		if (m_status == STA_NOTE) {
			if (pageno < 0) return;
			float[] pt = toPage(pageno, x, y);
			m_annot = m_pages[pageno].GetPage().AddAnnot(1, new float[]{pt[0] - NOTE_SIZE, pt[1] - NOTE_SIZE,
					pt[0] + NOTE_SIZE, pt[1] + NOTE_SIZE}, NOTE_COLORS[annot_flag]);
			m_annot_page = pageno;
			m_status = STA_ANNOT;
			modified(pageno);
			m_listener.OnAnnotClicked(m_pages[pageno], m_annot);
			return;
		}
		Page.Annotation annot = pageno < 0 ? null : annotAt(pageno, toPage(pageno, x, y));
		if (annot == null) {
			endEdit();
			m_listener.OnSelectEnd("");
			return;
		}
		if (annot.GetType() == 5) {
			startShape(5, annot, pageno);
		} else {
			endEdit();
			m_annot = annot;
			m_annot_page = pageno;
			m_status = STA_ANNOT;
		}
		m_listener.OnAnnotClicked(m_pages[pageno], annot);
	}

	private void inkDown(float x, float y) {
		int pageno = pageAt(x, y);
		m_stroke = pageno < 0 ? null : new Stroke(pageno, m_ink_width, m_ink_color);
		inkMove(x, y);
	}

	private void inkMove(float x, float y) {
		if (m_stroke == null) return;
		float[] pt = toPage(m_stroke.page, x, y);
		int n = m_stroke.pts.length;
		m_stroke.pts = Arrays.copyOf(m_stroke.pts, n + 2);
		m_stroke.pts[n] = pt[0];
		m_stroke.pts[n + 1] = pt[1];
		invalidate();
	}

	/** edits annot (a rectangle on page pageno), or a new shape of type when annot is null */
	private void startShape(int type, Page.Annotation annot, int pageno) {
		endEdit();
		m_status = STA_RECT;
		m_shape_type = type;
		m_annot = annot;
		m_annot_page = pageno;
		m_shape_page = pageno;
		m_shape_rect = annot == null ? null : annot.GetRect();
		m_shape_color = annot == null ? RECT_COLOR : annot.GetColor();
		mDrawable = new GradientDrawable();
		mDrawable.setColor(m_shape_color);
		mFloatDrawable = new GradientDrawable();
		mFloatDrawable.setColor(Color.TRANSPARENT);
		mFloatDrawable.setStroke((int) (2 * m_density), 0xFF1E88E5);
		invalidate();
	}

	/** a touch inside the rectangle moves it; elsewhere, for a new shape, it draws a new one */
	private void shapeDown(float x, float y) {
		RectF r = m_shape_rect == null ? null : viewRect(m_shape_page, m_shape_rect);
		m_moving = r != null && r.contains(x, y);
		m_anchor = null;
		int pageno = pageAt(x, y);
		if (m_moving || m_annot != null || pageno < 0) return;
		m_shape_page = pageno;
		m_anchor = toPage(pageno, x, y);
		m_shape_rect = new float[]{m_anchor[0], m_anchor[1], m_anchor[0], m_anchor[1]};
		invalidate();
	}

	private void shapeMove(float x, float y) {
		if (m_moving) {
			float scale = pageRect(m_shape_page).width() / m_doc.GetPageWidth(m_shape_page);
			float dx = (x - m_last_x) / scale;
			float dy = (m_last_y - y) / scale;
			m_shape_rect = new float[]{m_shape_rect[0] + dx, m_shape_rect[1] + dy, m_shape_rect[2] + dx, m_shape_rect[3] + dy};
		} else if (m_anchor != null) {
			float[] pt = toPage(m_shape_page, x, y);
			m_shape_rect = new float[]{Math.min(pt[0], m_anchor[0]), Math.min(pt[1], m_anchor[1]),
					Math.max(pt[0], m_anchor[0]), Math.max(pt[1], m_anchor[1])};
		}
		m_last_x = x;
		m_last_y = y;
		invalidate();
	}

	/** leaves annotation and rectangle editing (not note, ink or select mode) */
	private void endEdit() {
		if (m_status == STA_ANNOT || m_status == STA_RECT) m_status = STA_NONE;
		m_shape_rect = null;
		m_anchor = null;
		mDrawable = null;
		mFloatDrawable = null;
		invalidate();
	}

	private void modified(int pageno) {
		invalidate();
		m_listener.OnPageModified(pageno);
	}

	private boolean opened() {
		return m_doc != null && m_pages.length > 0;
	}

	private boolean isSpread() {
		if (getWidth() > 0 && getHeight() > 0) return getWidth() > getHeight();
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** the pages on screen, left to right */
	private int[] shownPages() {
		if (isSpread() && m_cur > 0 && m_cur + 1 < m_pages.length) {
			return m_rtol ? new int[]{m_cur + 1, m_cur} : new int[]{m_cur, m_cur + 1};
		}
		return new int[]{m_cur};
	}

	/** where page pageno is on screen, or null when it is not shown */
	private RectF pageRect(int pageno) {
		int[] pages = shownPages();
		float margin = 8 * m_density;
		float w = getWidth();
		float h = getHeight();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != pageno) continue;
			float pw = m_doc.GetPageWidth(pageno);
			float ph = m_doc.GetPageHeight(pageno);
			float scale = Math.min((w - 2 * margin) / pages.length / pw, (h - 2 * margin) / ph);
			float left = pages.length == 1 ? (w - pw * scale) / 2 : (i == 0 ? w / 2 - pw * scale : w / 2);
			float top = (h - ph * scale) / 2;
			return new RectF(left, top, left + pw * scale, top + ph * scale);
		}
		return null;
	}

	/** the shown page under the point, or -1 */
	private int pageAt(float x, float y) {
		for (int pageno : shownPages()) {
			if (pageRect(pageno).contains(x, y)) return pageno;
		}
		return -1;
	}

	/** view point to page coordinates (points, origin at the bottom left) */
	private float[] toPage(int pageno, float x, float y) {
		RectF r = pageRect(pageno);
		float scale = r.width() / m_doc.GetPageWidth(pageno);
		return new float[]{(x - r.left) / scale, m_doc.GetPageHeight(pageno) - (y - r.top) / scale};
	}

	/** page rect [left, bottom, right, top] on screen, or null when the page is not shown */
	private RectF viewRect(int pageno, float[] rect) {
		RectF r = pageRect(pageno);
		if (r == null) return null;
		float scale = r.width() / m_doc.GetPageWidth(pageno);
		float ph = m_doc.GetPageHeight(pageno);
		return new RectF(r.left + rect[0] * scale, r.top + (ph - rect[3]) * scale, r.left + rect[2] * scale, r.top + (ph - rect[1]) * scale);
	}

	/** the topmost annotation at pt other than ink, or null */
	private Page.Annotation annotAt(int pageno, float[] pt) {
		Page page = m_pages[pageno].GetPage();
		for (int i = page.GetAnnotCount() - 1; i >= 0; i--) {
			Page.Annotation annot = page.GetAnnot(i);
			float[] r = annot.GetRect();
			if (annot.GetType() != 15 && pt[0] >= r[0] && pt[0] <= r[2] && pt[1] >= r[1] && pt[1] <= r[3]) return annot;
		}
		return null;
	}

	private Page.Annotation lastInk(int pageno) {
		Page page = m_pages[pageno].GetPage();
		for (int i = page.GetAnnotCount() - 1; i >= 0; i--) {
			if (page.GetAnnot(i).GetType() == 15) return page.GetAnnot(i);
		}
		return null;
	}

	/** the shown page holding the last ink annotation, or -1 */
	private int inkPage() {
		if (!opened()) return -1;
		int[] pages = shownPages();
		for (int i = pages.length - 1; i >= 0; i--) {
			if (lastInk(pages[i]) != null) return pages[i];
		}
		return -1;
	}

	private void drawAnnot(Canvas canvas, int pageno, Page.Annotation annot) {
		RectF r = viewRect(pageno, annot.GetRect());
		m_paint.setColor(annot.GetColor());
		m_paint.setStyle(Paint.Style.FILL);
		switch (annot.GetType()) {
			case 15:
				for (float[] stroke : annot.GetInkStrokes()) {
					drawInk(canvas, pageno, stroke, annot.GetStrokeWidth(), annot.GetColor());
				}
				break;
			case 2:
				m_paint.setColor(0xFF1E88E5);
				m_paint.setStyle(Paint.Style.STROKE);
				m_paint.setStrokeWidth(m_density);
				canvas.drawRect(r, m_paint);
				if (annot.GetURI() == null) break;
				m_paint.setStyle(Paint.Style.FILL);
				m_paint.setTextSize(Math.min(r.height() * 0.6f, 12 * m_density));
				m_paint.setTextAlign(Paint.Align.LEFT);
				canvas.save();
				canvas.clipRect(r);
				canvas.drawText(annot.GetURI(), r.left + 2 * m_density, r.centerY() + m_paint.getTextSize() / 3, m_paint);
				canvas.restore();
				break;
			case 4:
				m_paint.setStyle(Paint.Style.STROKE);
				m_paint.setStrokeWidth(2 * m_density);
				canvas.drawLine(r.left, r.bottom, r.right, r.top, m_paint);
				break;
			case 5:
				canvas.drawRect(r, m_paint);
				break;
			case 6:
				canvas.drawOval(r, m_paint);
				break;
			default:
				canvas.drawRect(r, m_paint);
				String subject = annot.GetPopupSubject().trim();
				m_paint.setColor(Color.BLACK);
				m_paint.setTextSize(r.height() * 0.7f);
				m_paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(subject.length() == 0 ? "+" : subject.substring(0, 1).toUpperCase(), r.centerX(),
						r.centerY() + m_paint.getTextSize() / 3, m_paint);
				break;
		}
	}

	/** a stroke x0, y0, x1, y1, ... in page coordinates */
	private void drawInk(Canvas canvas, int pageno, float[] pts, float width, int color) {
		if (pts.length < 2) return;
		RectF r = pageRect(pageno);
		float scale = r.width() / m_doc.GetPageWidth(pageno);
		float ph = m_doc.GetPageHeight(pageno);
		m_path.reset();
		m_path.moveTo(r.left + pts[0] * scale, r.top + (ph - pts[1]) * scale);
		for (int i = 0; i + 1 < pts.length; i += 2) {
			m_path.lineTo(r.left + pts[i] * scale, r.top + (ph - pts[i + 1]) * scale);
		}
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(width * scale);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setColor(color);
		canvas.drawPath(m_path, m_paint);
	}
}
