/*
 * Keeps a page's clickable links; each one stores the drawn rectangle, a hit rectangle grown by a
 * 10-pixel margin on every side, and the parsed URI.
 */
package library.bookreader.jpegreader;

import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Data about a page of the book.
 */
public class PageMetaData {
	private List<Link> links = new ArrayList<PageMetaData.Link>();
	
	public static final class Link {
		public final Rect drawArea;
		public final Rect hitArea;
		public final Uri link;
		
		protected Link(Rect drawArea, Rect hitArea, Uri link) {
			this.drawArea = drawArea;
			this.hitArea = hitArea;
			this.link = link;
		}
	}

	public void addLink(int left, int top, int right, int bottom, String uri) {
		Rect rd = new Rect(left, top, right, bottom);
		int HitAreaOffset = 10;
		// For example, a link at (100, 200, 300, 250) gets the hit area (90, 190, 310, 260),
		// making small targets easier to touch.
		Rect rh = new Rect(left - HitAreaOffset, top - HitAreaOffset, right + HitAreaOffset, bottom + HitAreaOffset);
		Uri u = Uri.parse(uri);
		links.add(new Link(rd, rh, u));
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this page's links.
	 */
	public List<Link> getLinks() {
		return links;
	}
}
