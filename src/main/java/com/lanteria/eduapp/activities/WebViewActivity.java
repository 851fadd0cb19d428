/*
 * Loads the URL from the launching intent in a JavaScript-enabled WebView and can show a share
 * widget. Each widget action first asks the page for its current page number. callGetPage stores a
 * callback and runs a script that raises a JavaScript alert carrying the number. The chrome client
 * intercepts that alert, parses the number and hands it to the stored callback. The callback then
 * builds a link to that page with createPageLink and shares it, copies it to the clipboard or puts
 * it in an email.
 */
package com.lanteria.eduapp.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanteria.eduapp.views.WidgetView;

import java.util.List;

import library.bookreader.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {
	/**
	 * Intent extras read in onCreate: the page URL to load, the title used in the share text, and
	 * whether to show the widget (false when absent).
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DISPLAYWIDGET = "displaywidget";
	private static final String TAG = WebViewActivity.class.getCanonicalName();

	private WebView webView;
	/**
	 * Set by callGetPage and read by onJsAlert; it is not cleared after use, so a later matching
	 * alert runs the last callback again.
	 */
	private GetPageCallBack currentPageCallBack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview_webview);
		WidgetView widget = (WidgetView) findViewById(R.id.webview_widget);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true); // enable javascript

		Intent i = getIntent();
		final String title = i.getStringExtra(EXTRA_TITLE);
		final String pageURL = i.getStringExtra(EXTRA_URL);

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUserAgentString(
				"Mozilla/5.0 (Linux; U;`" + "Android 2.0; en-us; Droid Build/ESD20) " +
				"AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// the page answers callGetPage's alert with 'getcurrentpage*<page number>'
				if (currentPageCallBack != null && message.matches("getcurrentpage\\*\\d+")) {
					// confirm() lets the page's alert call return without any dialog appearing,
					// and returning true marks the alert as handled.
					result.confirm();
					// For the message getcurrentpage*12, the text after the asterisk is 12, and
					// that number goes to the callback.
					currentPageCallBack.onPageNumberReturned(Integer.parseInt(message.substring(message.indexOf('*') + 1)));
					return true;
				}
				// Any other alert, or any alert while no callback is set, gets the default WebView
				// handling.
				return super.onJsAlert(view, url, message, result);
			}
		});
		
		webView.loadUrl(pageURL);

		if (getIntent().getBooleanExtra(EXTRA_DISPLAYWIDGET, false)) {
			widget.setListener(new WidgetView.Listener() {

				@Override
				public void onTwitterClicked() {
					// The share text goes to the first ACTION_SEND handler whose class name
					// contains the filter string; if none matches, a toast appears instead.
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Check out the "
											+ title
											+ " of SPRINGnews: "
											+ createPageLink(pageURL,
													pagenumber) + " #springnews");
							boolean isInstalled = false;
							// The line below sets a designated ShareViaTwitter
							// activity
							PackageManager pm = getPackageManager();
							// Lists each activity that can take a plain-text ACTION_SEND;
							// setComponent then makes the intent explicit, so no chooser is shown.
							List<ResolveInfo> activityList = pm
									.queryIntentActivities(shareIntent, 0);
							if (activityList.size() > 0) {
								for (final ResolveInfo app : activityList) {
									if ((app.activityInfo.name)
											.contains("twitter")) {
										final ActivityInfo activity = app.activityInfo;
										final ComponentName name = new ComponentName(
												activity.applicationInfo.packageName,
												activity.name);
										shareIntent
												.setComponent(name);
										startActivity(shareIntent);
										isInstalled = true;
										break;
									}
								}
							}
							if (!isInstalled) {
								Toast.makeText(WebViewActivity.this,
										"Twitter is not installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@SuppressLint("NewApi")
				@Override
				public void onLinkClicked() {
					// ClipboardManager in android.content and ClipData need API 11, so on older
					// devices a link click does nothing.
					if (Build.VERSION.SDK_INT >= 11) {
						callGetPage(new GetPageCallBack() {
							@Override
							public void onPageNumberReturned(int pagenumber) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText(
										"book link", createPageLink(pageURL,
												pagenumber));
								clipboard.setPrimaryClip(clip);

								Toast.makeText(WebViewActivity.this,
										"link copied to clipboard",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

				@Override
				public void onHomeClicked() {
					onBackPressed();
				}

				@Override
				public void onFacebookClicked() {
					// Same flow as the other share button, with a different filter string and no
					// hashtag suffix.
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Check out the "
											+ title
											+ "  of SPRINGnews: "
											+ createPageLink(pageURL,
													pagenumber));
							boolean isInstalled = false;
							// The line below sets a designated ShareViaFacebook
							// activity
							PackageManager pm = getPackageManager();
							List<ResolveInfo> activityList = pm
									.queryIntentActivities(shareIntent, 0);
							if (activityList.size() > 0) {
								for (final ResolveInfo app : activityList) {
									if ((app.activityInfo.name)
											.contains("facebook")) {
										final ActivityInfo activity = app.activityInfo;
										final ComponentName name = new ComponentName(
												activity.applicationInfo.packageName,
												activity.name);
										shareIntent
												.setComponent(name);
										startActivity(shareIntent);
										isInstalled = true;
										break;
									}
								}
							}
							if (!isInstalled) {
								Toast.makeText(WebViewActivity.this,
										"Facebook is not installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@Override
				public void onEmailClicked() {
					callGetPage(new GetPageCallBack() {
						@Override
						public void onPageNumberReturned(int pagenumber) {
							Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							// message/rfc822 limits the targets to apps that handle email
							// messages.
							intent.setType("message/rfc822");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Check out the "
											+ title
											+ " of SPRINGnews: "
											+ createPageLink(pageURL,
													pagenumber));
							startActivity(intent);
						}
					});
				}

			});
		} else {
			// Without the displaywidget extra, the widget leaves the layout and no listener is
			// set.
			widget.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a pn query parameter: a URL ending in book.html with page 7 becomes book.html?pn=7, and
	 * one ending in ?a=1 becomes ?a=1&pn=7.
	 */
	private static String createPageLink(String url, int pageNumber) {
		String pageLink = Uri.parse(url).buildUpon()
				.appendQueryParameter("pn", Integer.toString(pageNumber))
				.build().toString();
		return pageLink;
	}

	/**
	 * Replaces any pending callback, so the next matching alert goes to whichever callback was
	 * stored last, even if an earlier click triggered that alert.
	 */
	private synchronized void callGetPage(GetPageCallBack callback) {
		currentPageCallBack = callback;
		// Calls the page's own getCurrentPageURL function and alerts the result with the
		// getcurrentpage* prefix that onJsAlert matches; a non-numeric result fails the match and
		// shows as a normal alert.
		webView.loadUrl("javascript:alert('getcurrentpage*' + getCurrentPageURL())");
	}

	/**
	 * Receives the page number parsed from the page's alert; each widget action supplies its own.
	 */
	private interface GetPageCallBack {
		public void onPageNumberReturned(int pagenumber);
	}

}
