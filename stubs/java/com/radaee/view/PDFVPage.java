/*
 * Stand-in for com.radaee.view.PDFVPage of the closed, native Radaee PDF SDK (no registry serves it).
 * In the SDK it is a page as laid out in the view; here it only hands out its Page.
 */
package com.radaee.view;

import com.radaee.pdf.Page;

public class PDFVPage {
	private final Page m_page;

	public PDFVPage(Page page) {
		m_page = page;
	}

	public Page GetPage() {
		return m_page;
	}
}
