/*
 * Shelf fragment that opens JPEG books in ASMCJpgReaderActivity, passing the book plus two flags
 * as the string "true" rather than as booleans.
 */
package de.ixdalia.androidapp;

import android.content.Intent;

import com.lanteria.eduapp.fragments.BookShelfFragment;

import library.bookreader.api.model.Product;

public class ASMCBookShelfFragment extends BookShelfFragment {
	@Override
	protected void viewJPGBook(Product book) {
		Intent intent = new Intent(context, ASMCJpgReaderActivity.class);
		intent.putExtra("book", book);
		intent.putExtra("CanShowIntroVideo", "true");
		intent.putExtra("IsNormalActivityStart", "true");
		context.startActivity(intent);
	}
	
}
