package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import library.bookreader.jpegreader.JpgBookMarks;

/**
 * Dialog showing the bookmarks of a book (the JpgBookMarks view); going to a bookmark closes it.
 */
public class BookmarksDialog extends Dialog {

	public interface BookmarksProvider {
		int getCurrentPage();
	}

	public interface CallBack {
		void goToPage(int page);
	}

	/**
	 * @param databasePath path (or name) of the bookmarks database
	 */
	public BookmarksDialog(Context context, final BookmarksProvider provider, String databasePath, final CallBack callback) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new JpgBookMarks(context, new JpgBookMarks.BookmarksProvider() {
			@Override
			public int getCurrentPage() {
				return provider.getCurrentPage();
			}
		}, databasePath, new JpgBookMarks.CallBack() {
			@Override
			public void goToPage(int page) {
				callback.goToPage(page);
				dismiss();
			}
		}));
	}
}
