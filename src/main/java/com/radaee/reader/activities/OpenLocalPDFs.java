/*
 * Opens the PDF named by the "path" extra, using a password from string resources, and shows it in
 * a PDFReader with left-to-right page order. Every listener callback is empty except OnOpenURI,
 * which hands web addresses to an ACTION_VIEW intent. onDestroy closes the view before the
 * document, since the view holds pages taken from that document.
 */
package com.radaee.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.views.PDFReader;
import com.radaee.view.PDFVPage;

import library.bookreader.R;

/**
 * Read-only viewer of a PDF inside the book folder ("path"); web links open in the browser.
 */
public class OpenLocalPDFs extends Activity {

	private Document m_doc = new Document();
	private PDFReader m_vPDF;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_doc.Open(getIntent().getStringExtra("path"), getString(R.string.appsetting_pdfpassword));
		m_vPDF = new PDFReader(this, null);
		setContentView(m_vPDF);
		m_vPDF.PDFOpen(m_doc, false, new PDFReader.PDFReaderListener() {
			@Override
			public void OnPageChanged(int page) {
			}

			@Override
			public void OnPageModified(int pageno) {
			}

			@Override
			public void OnSelectEnd(String text) {
			}

			@Override
			public void OnOpenURI(String text) {
				// The check lets both http and https through. It drops null, the empty string that
				// PDFReader sends for annotations that are not links, and other schemes.
				if (text != null && text.startsWith("http")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
				}
			}

			@Override
			public void OnAnnotClicked(PDFVPage page, Page.Annotation annot) {
			}

			@Override
			public void OnOpenAttachment(String path) {
			}

			@Override
			public void OnOpenMovie(String path) {
			}

			@Override
			public void OnOpenSound(int[] strem_data, String mime_type) {
			}

			@Override
			public void OnOpen3D(String js) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The view drops its references to the pages first, then the document is closed.
		m_vPDF.PDFClose();
		m_doc.Close();
		super.onDestroy();
	}
}
