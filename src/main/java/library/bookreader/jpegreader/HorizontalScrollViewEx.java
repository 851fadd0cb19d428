/*
 * A horizontal scroll view that, after its own scroll handling, passes every change of scroll
 * position to an optional ScrollViewListener. While that field is null, nothing is reported.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll changes to a ScrollViewListener.
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {
	protected ScrollViewListener scrollViewListener = null;

	public HorizontalScrollViewEx(Context context) {
		super(context);
	}

	public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base call runs first, so the listener sees the view already at x.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
