package com.lanteria.eduapp.dialogs;

import android.content.Context;

import library.bookreader.api.model.Product;

/**
 * Progress of a book download: a DownloadFileProgressDialog titled with the book.
 */
public class DownloadProgressDialog extends DownloadFileProgressDialog {

	public interface Listener {
		void onDownloadCancelled();
	}

	public DownloadProgressDialog(Context context, final Listener listener, Product book) {
		super(context, new DownloadFileProgressDialog.Listener() {
			@Override
			public void onDownloadCancelled() {
				listener.onDownloadCancelled();
			}
		}, book.ref);
	}
}
