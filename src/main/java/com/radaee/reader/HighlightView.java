/*
 * Keeps a crop rectangle in image coordinates and a screen copy of it, hit-tests touches against
 * the screen copy, applies drags to the image rectangle and strokes the screen rectangle. After
 * changing mMatrix or mCropRect a caller must call invalidate so mDrawRect follows; handleMotion
 * does this itself.
 */
package com.radaee.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A crop box drawn over an image: mCropRect in image coordinates, mDrawRect on screen through mMatrix.
 * Touching inside it moves it; touching near its edges grows it.
 */
public class HighlightView {

	public static final int GROW_NONE = 0;
	public static final int GROW_EDGE = 1;
	public static final int MOVE = 2;
	private static final float HYSTERESIS = 20f;

	public enum ModifyMode { None, Move, Grow }

	public Matrix mMatrix = new Matrix();
	public boolean mIsFocused;
	public Rect mDrawRect = new Rect();
	public RectF mCropRect = new RectF();
	private boolean mHidden;
	private ModifyMode mMode = ModifyMode.None;
	private final Paint mPaint = new Paint();

	/**
	 * Maps the crop box through the matrix and rounds it to whole pixels; a crop from 10 to 20 at
	 * scale 2 becomes 20 to 40 on screen.
	 */
	public void invalidate() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		r.round(mDrawRect);
	}

	public void setFocus(boolean focus) {
		mIsFocused = focus;
	}

	public boolean hasFocus() {
		return mIsFocused;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	public void setMode(ModifyMode mode) {
		mMode = mode;
	}

	/**
	 * Touches within 20 px of an edge line and inside the box grown by 20 px give GROW_EDGE, other
	 * touches inside give MOVE, the rest GROW_NONE; for a box from 100 to 200, x 185 and y 150 lie
	 * 15 px from the right edge, so GROW_EDGE.
	 */
	public int getHit(float x, float y) {
		Rect r = mDrawRect;
		boolean nearEdge = Math.abs(x - r.left) < HYSTERESIS || Math.abs(x - r.right) < HYSTERESIS
				|| Math.abs(y - r.top) < HYSTERESIS || Math.abs(y - r.bottom) < HYSTERESIS;
		if (nearEdge && x > r.left - HYSTERESIS && x < r.right + HYSTERESIS && y > r.top - HYSTERESIS && y < r.bottom + HYSTERESIS) {
			return GROW_EDGE;
		}
		return r.contains((int) x, (int) y) ? MOVE : GROW_NONE;
	}

	/** Moves (edge MOVE) or grows the box by a screen distance. */
	public void handleMotion(int edge, float dx, float dy) {
		// mapRadius(1) yields the matrix scale, turning screen deltas into image deltas: at scale
		// 2 a 10 px drag changes the crop by 5.
		float scale = mMatrix.mapRadius(1f);
		dx /= scale;
		dy /= scale;
		if (edge == MOVE) {
			mCropRect.offset(dx, dy);
		} else if (edge != GROW_NONE) {
			// Every grow hit moves only the right and bottom edges, and the box stays at least 1
			// unit wide and tall.
			mCropRect.right = Math.max(mCropRect.left + 1, mCropRect.right + dx);
			mCropRect.bottom = Math.max(mCropRect.top + 1, mCropRect.bottom + dy);
		}
		invalidate();
	}

	public void draw(Canvas canvas) {
		if (mHidden) {
			return;
		}
		mPaint.setStyle(Paint.Style.STROKE);
		// The stroke is thicker while a move or grow is under way and orange while focused.
		mPaint.setStrokeWidth(mMode == ModifyMode.None ? 2f : 4f);
		mPaint.setColor(mIsFocused ? Color.rgb(255, 136, 0) : Color.WHITE);
		canvas.drawRect(mDrawRect, mPaint);
	}
}
