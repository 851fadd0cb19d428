/*
 * Stand-in for com.radaee.view.PDFViewThumb of the closed, native Radaee PDF SDK (no registry serves it).
 * In the SDK it is a strip of rendered page thumbnails; the project only uses its listener interface.
 */
package com.radaee.view;

public class PDFViewThumb {
	public interface PDFThumbListener {
		/** a thumbnail was tapped: 0-based page number */
		void OnPageClicked(int pageno);
	}
}
