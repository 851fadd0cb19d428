/*
 * Displays the page named by the EXTRA_URL intent extra in a WebView and keeps navigation inside
 * that view. onCreate configures the view, installs a WebViewClient and loads the URL. The client
 * shows the shared pd loading dialog when a page starts and dismisses it when the page finishes,
 * on an error, or 30 seconds later, whichever comes first. A tapped link is either swallowed, when
 * links are disabled and it matches a filter, or loaded in the same view. The previous and next
 * buttons and the back key move through the view's history, skipping about:blank entries.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lanteria.eduapp.ConnectionDetector;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

@SuppressLint("NewApi")
public class AboutUs extends BaseActivity {

	/**
	 * Intent extra keys: EXTRA_URL is required, EXTRA_DISABLELINKS turns on link blocking, and
	 * EXTRA_DISABLEFILTER is the substring a link must contain to be blocked.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_DISABLELINKS = "disablelinks";
	public static final String EXTRA_DISABLEFILTER = "disablefilter";

	private static final String TAG = AboutUs.class.getCanonicalName();

	private ImageButton back;
	private WebView about_us;
	private String load_url;
	private ProgressDialog pd;
	private ProgressBar web_progress;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_aboutus);

		final boolean disableLinks = getIntent().getBooleanExtra(EXTRA_DISABLELINKS, false);
		final String disableFilter = getIntent().getStringExtra(EXTRA_DISABLEFILTER);
		load_url = getIntent().getStringExtra(EXTRA_URL);
		// Without a URL there is nothing to show, so the activity fails at once instead of opening
		// an empty view.
		if (load_url == null)
			throw new IllegalStateException();

		ImageButton next_page = (ImageButton) findViewById(R.id.next_page);
		ImageButton previous_page = (ImageButton) findViewById(R.id.previous_page);
		web_progress = (ProgressBar) findViewById(R.id.webProgress);
		web_progress.setVisibility(android.view.View.GONE);
		about_us = (WebView) findViewById(R.id.web_about_us);
		about_us.getSettings().setJavaScriptEnabled(true);
		about_us.getSettings().setBuiltInZoomControls(true);
		// These two setters need API 16, hence the version check.
		if (android.os.Build.VERSION.SDK_INT > 15) {
			about_us.getSettings().setAllowFileAccessFromFileURLs(false);
			about_us.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		about_us.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		about_us.getSettings().setDomStorageEnabled(true);
		about_us.getSettings().setAllowFileAccess(true);
		about_us.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		about_us.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		final Handler h = new Handler();

		about_us.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is shown only when the device is online, and an already visible
				// dialog is reused so repeated page starts do not stack dialogs; offline loads
				// show no dialog.
				if (ConnectionDetector.isConnectedToInternet(AboutUs.this)) {
					if (pd == null || !pd.isShowing()) {
						pd = ProgressDialog.show(AboutUs.this, "", getBaseContext().getString(R.string.loadingProgress));
					}
				}

				// Hide the progress dialog after 30 seconds at the latest
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (pd != null) {
							pd.dismiss();
						}
					}
				}, 30000);

				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never handles the link itself: a
				// blocked link goes nowhere, and any other link is loaded here explicitly and
				// logged.
				if (disableLinks && url.contains(disableFilter))
					return true;
				else {
					view.loadUrl(url);
					BRLog.d(TAG, "loading " + url);
					return true;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (pd != null) {
					pd.dismiss();
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pd != null) {
					pd.dismiss();
				}
				super.onPageFinished(view, url);
			}

		});

		// Surrounding whitespace is trimmed and inner spaces are encoded, e.g. " docs/about
		// us.html " loads as "docs/about%20us.html".
		about_us.loadUrl(load_url.trim().replaceAll(" ", "%20"));

		previous_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goBackInWebView();
			}
		});

		next_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goForwardInWebView();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back moves through the page history first and leaves the activity only once the view has
		// nothing to go back to.
		if (about_us.canGoBack())
			goBackInWebView();
		else
			super.onBackPressed();
	}

	private void goBackInWebView() {
		WebBackForwardList history = about_us.copyBackForwardList();
		// Steps back one entry at a time and jumps to the first entry that is not about:blank.
		// E.g. with the current entry at 3 and entry 2 blank, index -1 is skipped and
		// goBackOrForward(-2) lands on entry 1. If every earlier entry is blank, nothing happens.
		for (int index = -1; about_us.canGoBackOrForward(index); index--) {
			if (!history.getItemAtIndex(history.getCurrentIndex() + index).getUrl().equals("about:blank")) {
				about_us.goBackOrForward(index);
				String str = history.getItemAtIndex(-index).getUrl();
				BRLog.d("tag", "first non empty" + str);
				break;
			}
		}
	}

	private void goForwardInWebView() {
		WebBackForwardList history = about_us.copyBackForwardList();
		// Mirrors the backward walk, stepping forward from +1 until a non-blank entry is found or
		// the history ends.
		for (int index = 1; about_us.canGoBackOrForward(index); index++) {
			if (!history.getItemAtIndex(history.getCurrentIndex() + index).getUrl().equals("about:blank")) {
				about_us.goBackOrForward(index);
				String str = history.getItemAtIndex(index).getUrl();
				BRLog.d("tag", "first non empty" + str);
				break;
			}
		}
	}
}
