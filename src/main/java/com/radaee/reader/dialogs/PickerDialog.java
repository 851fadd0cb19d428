/*
 * Builds a 16-colour palette in rows of four, each swatch a view with a GradientDrawable
 * background. A tap reports that swatch's colour to the listener, then dismisses the dialog. The
 * frame marks initialColor only on an exact ARGB match.
 */
package com.radaee.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour palette: tapping a swatch reports its colour and closes the dialog. The current colour is framed.
 */
public class PickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = {
		Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
		Color.RED, Color.rgb(255, 136, 0), Color.YELLOW, Color.rgb(139, 69, 19),
		Color.GREEN, Color.rgb(0, 128, 0), Color.CYAN, Color.BLUE,
		Color.rgb(0, 0, 128), Color.MAGENTA, Color.rgb(128, 0, 128), Color.rgb(255, 192, 203)
	};

	/**
	 * @param defaultColor resource id of the theme colour, kept as the callers pass it
	 */
	public PickerDialog(Context context, final OnColorChangedListener listener, int initialColor, int defaultColor) {
		super(context);
		setTitle("Pick a color");
		// 48 dp converted to pixels; at density 2 a swatch is 96 px square. The padding and
		// margins below are raw pixels, not scaled.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(8, 8, 8, 8);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A row starts at indices 0, 4, 8 and 12, so row is set before the first swatch is
			// added to it.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			// A final copy of the colour for the click listener to capture.
			final int color = COLORS[i];
			GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(color);
			// A 6 px frame for the current colour, 1 px for the others; an initialColor that
			// differs only in alpha gets no thick frame.
			swatch.setStroke(color == initialColor ? 6 : 1, Color.BLACK);
			View v = new View(context);
			v.setBackground(swatch);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// listener must not be null; it runs before the dialog closes.
					listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(6, 6, 6, 6);
			row.addView(v, lp);
		}
		setContentView(grid);
	}
}
