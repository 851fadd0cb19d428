/*
 * Receives the scrolled view with its new and old scroll offsets.
 */
package library.bookreader.jpegreader;

public interface ScrollViewListener {
	void onScrollChanged(HorizontalScrollViewEx scrollView, int x, int y, int oldx, int oldy);
}
