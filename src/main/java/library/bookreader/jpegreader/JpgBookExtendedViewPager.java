/*
 * A ViewPager whose drag check asks a JpgBookSliderPageView child whether it can still scroll, so
 * that page takes the drag before the pager turns.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that leaves horizontal drags to a zoomed-in JpgBookSliderPageView
 * instead of turning the page.
 */
public class JpgBookExtendedViewPager extends ViewPager {

	public JpgBookExtendedViewPager(Context context) {
		super(context);
	}

	public JpgBookExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof JpgBookSliderPageView) {
			// dx is negated to follow the View.canScrollHorizontally sign convention that the base
			// check uses.
			return ((JpgBookSliderPageView) v).canScrollHorizontallyEx(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
