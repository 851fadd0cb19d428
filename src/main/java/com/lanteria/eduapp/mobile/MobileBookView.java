/*
 * Displays one product as a card: cover image, title, publication date, a shortened rich-text
 * description and one action button. The button's label depends on the book's state: read when it
 * is already available, download when owned or free, the in-app price when it must be bought, or a
 * login prompt. Callers build the view and then call setBook with the price string and a
 * DRMProvider. The static downloadCover saves the cover file to the same data-directory path that
 * setBook later looks up through BitmapCache.
 */
package com.lanteria.eduapp.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteria.eduapp.BitmapCache;
import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.HttpUtils;

public class MobileBookView extends LinearLayout {
	private static final String TAG = MobileBookView.class.getCanonicalName();
	
	protected TextView txt_book_name;

	protected ImageView cover;

	public ImageButton btnOpen;

	private TextView description;

	private TextView txt_pub_date;
	
	private Button readOnline;
	private Button downloadReadButton;
	
	private Button downloadPdf;
	
	protected Product _book = null;
	public Product get_book() {
		return _book;
	}
	
	public MobileBookView(Context context) {
		super(context);
		initView(context);
	}

	protected void initView(Context context) {
		inflate(context, R.layout.view_bookview_mobile, this);
		cover = (ImageView) findViewById(R.id.book_cover);
		txt_book_name = (TextView) findViewById(R.id.tv_viewlbl);
		txt_pub_date = (TextView) findViewById(R.id.issue_date);
		description = (TextView) findViewById(R.id.description);
		downloadReadButton = (Button) findViewById(R.id.download_btn);
	}

	protected void openButtonAction(View v) {
	}
	
	/**
	 * The caller's owned flag is checked before the DRM status, so an in-app purchase counts as
	 * owned even if the provider reports otherwise. Any status not handled by the switch leaves
	 * the button label unchanged.
	 */
	public void setBook(Product book, String inappPrice, DRMProvider drmProvider, boolean owned) {
		if (!book.available()) {
			if (owned) {
				downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
			} else {
				switch (drmProvider.getBookStatus(book)) {
				case OWNED:
				case FREE:
					downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
					break;
				case NEEDSPURCHASE:
					downloadReadButton.setText(inappPrice);
					break;
				case NEEDSLOGIN:
					downloadReadButton.setText(getContext().getString(R.string.login));
					break;
				}
			}
		} else {
			downloadReadButton.setText(getContext().getString(R.string.issue_read_btn));
		}
		
		// Draw cover to the ImageView if available on disk
		Bitmap coverbm = BitmapCache.get(LanteriaApp.getDataDirectory() + "/" + book.getCoverName());
		// When a cached cover is found, the title's visibility is left as it was. Otherwise the
		// title is shown only if book.ref is non-empty.
		if (coverbm != null) {
			cover.setImageBitmap(coverbm);
		} else {
			// The default display
			txt_book_name.setVisibility(TextUtils.isEmpty(book.ref) ? View.GONE : View.VISIBLE);
		}

		// The default display
		txt_book_name.setText(book.ref);
		txt_pub_date.setText(book.pub_date);
		txt_pub_date.setVisibility(TextUtils.isEmpty(book.pub_date) ? GONE : VISIBLE);

		
		// Worked example: "Intro //b1New//b1\n" becomes "Intro <b>New</b><br>", and the trailing
		// break is then dropped. An odd number of markers leaves a final <b> unclosed. When desc
		// is null, the previous description text is kept.
		if (book.desc != null) {
			String descriptionHtml = book.desc;
			boolean addB = false;
			if (descriptionHtml != null) {
				// "//b1" markers toggle bold on and off
				while (descriptionHtml.contains("//b1") ) {
					if (addB) {
						descriptionHtml = descriptionHtml.replaceFirst("//b1", "</b>");
						addB = false;
					} else {
						descriptionHtml = descriptionHtml.replaceFirst("//b1", "<b>");
						addB = true;
					}
				}
				// The regex matches the two-character sequence backslash-n written in the text,
				// not a real newline character.
				descriptionHtml = descriptionHtml.replaceAll("\\\\n", "<br>");
				if (descriptionHtml.endsWith("<br>"))
					descriptionHtml = descriptionHtml.substring(0, descriptionHtml.length() - 4);
				// The 64-character limit counts the inserted tags too, so the cut can fall inside
				// markup before Html.fromHtml parses it.
				if (descriptionHtml.length() > 64)
					descriptionHtml = descriptionHtml.substring(0, 64) + "...";
			}
			Spanned sd = Html.fromHtml(descriptionHtml);
			description.setText(sd);
		}
	}
	

	public void setBook(Product book) {
	}
	

    /**
     * Downloads the cover if it is not on disk yet
     */
    public static void downloadCover(Product book) {
        // Books without an image location are skipped. The parent directory is created first so
        // the download has somewhere to write. An existing file is never downloaded again.
        if (book != null && book.image != null && book.image.loc != null) {
            File coverFile = new File(LanteriaApp.getDataDirectory(), book.getCoverName());
            File dir = coverFile.getParentFile();

            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (!coverFile.exists()) {
                // Download image and save to cover name
                HttpUtils.downloadFile(book.image.loc, coverFile);
            }
        }
    }

}
