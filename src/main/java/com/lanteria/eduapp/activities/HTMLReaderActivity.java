/*
 * Pages through a book's HTML pages in a WebView, one local file per page. The book arrives as a
 * serializable Product extra, and its list of page paths drives the reader. The prev and next
 * buttons move the page index, and loadPage displays that page, skipping empty entries, while
 * shownPage remembers the last page actually loaded. The text-size buttons and a double tap
 * anywhere adjust the WebView's text zoom. Pressing back finishes the activity and returns the
 * current page index to the caller under EXTRA_CURRENTPAGE.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;

public class HTMLReaderActivity extends BaseActivity {

	public static final String EXTRA_BOOK = "book";
	public static final String EXTRA_CURRENTPAGE = "page";

	/**
	 * page is the index being navigated to and shownPage the index of the last page actually
	 * loaded; both start at 0 unless the caller passes a starting page.
	 */
	private int page = 0;
	private int shownPage = 0;
	private List<String> pages;

	private WebView wv;
	private TextView pageNumber;
	private GestureDetectorCompat gestureDetector;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// Double taps reach this detector through dispatchTouchEvent below, so they work over the
		// WebView too.
		gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomIn();
				return true;
			}

		});

		setContentView(R.layout.activity_htmlreader);

		if (!BookShelfActivity.showTopLogo(this))
			findViewById(R.id.htmlreader_logo).setVisibility(View.GONE);

		Intent i = getIntent();
		Product book = (Product) i.getSerializableExtra(EXTRA_BOOK);
		if (book == null)
			throw new IllegalStateException("you must pass the book");

		if (i.hasExtra(EXTRA_CURRENTPAGE))
			page = shownPage = i.getIntExtra(EXTRA_CURRENTPAGE, -1);

		pages = book.getHtmlPages();

		ImageButton textSizeMinus = (ImageButton) findViewById(R.id.htmlreader_textminus);
		ImageButton textSizePlus = (ImageButton) findViewById(R.id.htmlreader_textplus);
		wv = (WebView) findViewById(R.id.htmlreader_webview);
		ImageButton prev = (ImageButton) findViewById(R.id.htmlreader_prev);
		pageNumber = (TextView) findViewById(R.id.htmlreader_page);
		ImageButton next = (ImageButton) findViewById(R.id.htmlreader_next);

		textSizeMinus.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				WebSettings ws = wv.getSettings();
				// On API 14 and later text zoom is a percentage: each tap subtracts 10 but applies
				// the result only if it stays above 50, so from 100 it goes 90, 80, 70, 60 and
				// then stops. Older versions step down the TextSize enum and leave SMALLEST
				// unchanged.
				if (Build.VERSION.SDK_INT >= 14) {
					int zoom = ws.getTextZoom();
					zoom -= 10;
					if (zoom > 50)
						ws.setTextZoom(zoom);
				} else {
					WebSettings.TextSize ts = ws.getTextSize();
					switch (ts) {
					case LARGEST:
						ts = WebSettings.TextSize.LARGER;
						break;
					case LARGER:
						ts = WebSettings.TextSize.NORMAL;
						break;
					case NORMAL:
						ts = WebSettings.TextSize.SMALLER;
						break;
					case SMALLER:
						ts = WebSettings.TextSize.SMALLEST;
						break;

					default:
						break;
					}
					ws.setTextSize(ts);
				}
			}
		});

		textSizePlus.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page == 0)
					return;

				page--;
				loadPage(true);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (page + 1 == pages.size())
					return;

				page++;
				loadPage(false);
			}
		});

		loadPage(false);
	}

	private void updatePageNumber() {
		// Shown 1-based, so index 0 reads "1".
		pageNumber.setText(String.format("%d", page + 1));
	}

	private synchronized void loadPage(boolean backward) {
		// Clamps the index into the list's range before reading the page.
		page = Math.min(Math.max(0, page), pages.size() - 1);

		String pagePath = pages.get(page);
		// Empty paths are skipped in the direction of travel by recursing; e.g. with pages [a, "",
		// c], next from 0 lands on c at index 2. If the skip runs past either end, page falls back
		// to shownPage so the index matches what is on screen.
		if (TextUtils.isEmpty(pagePath)) {

			// Skip empty pages in the direction of navigation
			if (backward)
				page--;
			else
				page++;

			if (page >= 0 && page < pages.size())
				loadPage(backward);
			else
				page = shownPage;

		} else {
			wv.loadUrl("file://" + pages.get(page));
			shownPage = page;
			updatePageNumber();
		}
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra(EXTRA_CURRENTPAGE, page);
		setResult(RESULT_OK, data);
		finish();
	}

	@SuppressLint("NewApi")
	private void zoomIn() {
		WebSettings ws = wv.getSettings();
		if (Build.VERSION.SDK_INT >= 14) {
			int zoom = ws.getTextZoom();
			// Zoom rises in steps of 10 only while the result stays below 200, so from 100 it tops
			// out at 190; the pre-14 branch steps up the enum and leaves LARGEST unchanged.
			if (zoom + 10 < 200)
				zoom += 10;
			ws.setTextZoom(zoom);
		} else {
			WebSettings.TextSize ts = ws.getTextSize();
			switch (ts) {
			case LARGER:
				ts = WebSettings.TextSize.LARGEST;
				break;
			case NORMAL:
				ts = WebSettings.TextSize.LARGER;
				break;
			case SMALLER:
				ts = WebSettings.TextSize.NORMAL;
				break;
			case SMALLEST:
				ts = WebSettings.TextSize.SMALLER;
				break;

			default:
				break;
			}
			ws.setTextSize(ts);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first and is then dispatched normally, so
		// buttons and scrolling still work.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
