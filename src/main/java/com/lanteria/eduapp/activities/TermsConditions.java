/*
 * Shows the bundled terms page from the app's assets in a WebView, with JavaScript and built-in
 * zoom turned on.
 */
package com.lanteria.eduapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import library.bookreader.R;

public class TermsConditions extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsconditions);

		WebView about_us = (WebView) findViewById(R.id.web_terms_conditions);
		about_us.getSettings().setJavaScriptEnabled(true);
		about_us.getSettings().setBuiltInZoomControls(true);
		about_us.loadUrl("file:///android_asset/localhtmlfile_terms.html");
		// ARGB value: alpha 0x80, about half opaque, over black.
		about_us.setBackgroundColor(0x80000000);		
		
	}
}
