/*
 * Shows a bitmap through its own matrix with the MATRIX scale type, so every zoom and pan goes
 * through mMatrix followed by setImageMatrix. setImageBitmap records the bitmap so center can
 * measure it; zoomTo scales about a point and then recentres, while panBy translates without
 * recentring. The layout position is kept for subclasses.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView showing its bitmap through a zoom/pan matrix, as the base of a crop view.
 */
public class ImageViewTouchBase extends ImageView {

	/** The bitmap on display. */
	public static class DisplayedBitmap {
		private Bitmap mBitmap;

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}

	protected final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	protected int mLeft, mRight, mTop, mBottom;
	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmapDisplayed.mBitmap = bm;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// These are positions within the parent, not sizes.
		mLeft = left;
		mRight = right;
		mTop = top;
		mBottom = bottom;
	}

	protected float getScale() {
		mMatrix.getValues(mValues);
		// zoomTo scales both axes by the same factor, so the x scale stands for both.
		return mValues[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		// Scaling by the ratio makes the target absolute: going from 2 to 3 posts a factor of 1.5.
		float delta = scale / getScale();
		mMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(mMatrix);
		center(true, true);
	}

	/**
	 * Steps linearly from the current scale to the target, one step per posted run, with t capped
	 * so the last step lands exactly on the target; from 1 to 2 over 200 ms, the scale is 1.25 at
	 * 50 ms. durationMs must be above zero.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float from = getScale();
		final long start = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				float t = Math.min(durationMs, System.currentTimeMillis() - start);
				zoomTo(from + (scale - from) * t / durationMs, centerX, centerY);
				if (t < durationMs) {
					post(this);
				}
			}
		});
	}

	protected void zoomIn() {
		// Zooms in steps of 1.25 about the view centre.
		zoomTo(getScale() * 1.25f, getWidth() / 2f, getHeight() / 2f);
	}

	protected void zoomOut() {
		// Never goes below scale 1.
		zoomTo(Math.max(1f, getScale() / 1.25f), getWidth() / 2f, getHeight() / 2f);
	}

	protected void postTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
	}

	/** Moves the image so that it is centred where it is smaller than the view, and fills the view where it is larger. */
	protected void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		// Maps the bitmap bounds to the screen to see where the image lies now.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mMatrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (horizontal) {
			if (rect.width() < getWidth()) {
				// An image smaller than the view is centred: a view 500 wide and an image 300 wide
				// at left 50 give dx = 100 - 50 = 50.
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				// An image larger than the view only closes a gap at the left or right edge and is
				// not centred.
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
		}
		if (vertical) {
			if (rect.height() < getHeight()) {
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
		}
		postTranslate(dx, dy);
	}
}
