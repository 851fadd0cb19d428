package com.radaee.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the YouTube video _videoID in a WebView, for devices without a YouTube app.
 */
public class PlayerViewDemoActivity extends Activity {

	public static String _videoID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl("https://www.youtube.com/watch?v=" + _videoID);
	}
}
