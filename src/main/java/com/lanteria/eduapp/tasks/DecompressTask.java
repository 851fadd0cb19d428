/*
 * Background task that unpacks a book's downloaded zip from the data directory into the book's
 * unzip location, showing a progress dialog meanwhile. If unzipping fails, the book's whole root
 * directory is deleted. The callback fires only if the book reports itself available afterwards.
 * It must be executed from the UI thread, because onPreExecute shows the dialog.
 */
package com.lanteria.eduapp.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lanteria.eduapp.LanteriaApp;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.utils.GeneralUtils;
import library.bookreader.utils.ZipUtils;

public class DecompressTask extends AsyncTask<Void, Void, Void> {
	private final Context context;
	private final Callback callback;
	private final Product book;
	private ProgressDialog pd;

	public DecompressTask(Context context, Callback callback, Product book) {
		this.context = context;
		this.callback = callback;
		this.book = book;
	}

	public interface Callback {

		public void onDecompressFinished(Product book);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pd = ProgressDialog.show(context, context.getString(R.string.appsetting_name),
				context.getString(R.string.preparingpublication));
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The target directory is created before extraction writes into it.
		book.createUnzipDirectory();
		// On failure the root directory is removed so no partly extracted content is left behind.
		if (!ZipUtils.unzip(LanteriaApp.getDataFilePath(book.getZipName()), book.getUnzipLocation()))
			GeneralUtils.forceDeleteDirectory(book.getRootDirectory());
		return null;
	}

	@Override
	protected void onPostExecute(Void voi) {
		super.onPostExecute(voi);

		if (pd != null)
			pd.dismiss();
		// Success is judged by available(), not by the unzip result. A failed extraction dismisses
		// the dialog and makes no callback.
		if (book.available()) {
			callback.onDecompressFinished(book);
		}
	}
}
