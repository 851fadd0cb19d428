/*
 * Lets the user draw black strokes with a finger on a mutable copy of the bitmap from the intent,
 * then either writes that copy as a PNG and returns its path, or returns a remove flag. onCreate
 * makes the copy before it creates BoardView, because the view's Canvas wraps the board field when
 * the view is built. BoardView keeps two matrices that are rebuilt on every size change. One fits
 * the board into the view for drawing, and its inverse maps touches back to board pixels, so
 * strokes are stored at the board's own resolution whatever the screen size.
 */
package com.radaee.reader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

/**
 * White board: the finger draws on the "bitmap" extra. Save writes it as a PNG into the "image_path" folder
 * and returns its path as "white_board"; Remove returns remove=true.
 */
public class FingerPaint extends Activity {

	private static final String TAG = "FingerPaint";
	private Bitmap board;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_paint);
		Bitmap given = getIntent().getParcelableExtra("bitmap");
		// The copy is mutable because a Canvas can only draw into a mutable bitmap, and ARGB_8888
		// keeps an alpha channel for the PNG.
		board = given.copy(Bitmap.Config.ARGB_8888, true);
		((FrameLayout) findViewById(R.id.finger_paint_board)).addView(new BoardView(this),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.finger_paint_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name joins annot_no (0 when the extra is absent) and the current time in
				// milliseconds, so repeated saves for one annotation get distinct files.
				File file = new File(getIntent().getStringExtra("image_path"),
						"board_" + getIntent().getIntExtra("annot_no", 0) + "_" + System.currentTimeMillis() + ".png");
				try {
					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality argument of 100 has no effect.
					board.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					BRLog.e(TAG, "cannot save " + file, e);
					Toast.makeText(FingerPaint.this, "Cannot save the drawing", Toast.LENGTH_SHORT).show();
					// On failure no result is set and the activity stays open, so the user can try
					// again or leave.
					return;
				}
				Intent data = new Intent();
				data.putExtra("white_board", file.getPath());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.finger_paint_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("remove", true);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** Shows the board fitted into the view; strokes are drawn onto the board in its own pixels. */
	private class BoardView extends View {

		/**
		 * Strokes drawn through this canvas change the board bitmap itself, which is what Save
		 * compresses.
		 */
		private final Canvas canvas = new Canvas(board);
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		private final Matrix toScreen = new Matrix();
		private final Matrix toBoard = new Matrix();
		private final float[] point = new float[2];

		BoardView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Example: an 800x600 board in a 400x400 view scales by 0.5 to 400x300 and sits 50 px
			// down; the inverse maps touch (200, 250) to board pixel (400, 400).
			toScreen.setRectToRect(new RectF(0, 0, board.getWidth(), board.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			toScreen.invert(toBoard);
		}

		@Override
		protected void onDraw(Canvas c) {
			c.save();
			c.concat(toScreen);
			c.drawBitmap(board, 0, 0, null);
			// path holds board coordinates, so it goes through the same matrix as the bitmap to
			// line up with it.
			c.drawPath(path, paint);
			c.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			point[0] = event.getX();
			point[1] = event.getY();
			toBoard.mapPoints(point);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A stroke is only a preview in path until ACTION_UP draws it into the board
					// canvas and resets it.
					path.reset();
					path.moveTo(point[0], point[1]);
					break;
				case MotionEvent.ACTION_MOVE:
					path.lineTo(point[0], point[1]);
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(point[0], point[1]);
					canvas.drawPath(path, paint);
					path.reset();
					break;
			}
			invalidate();
			return true;
		}
	}
}
