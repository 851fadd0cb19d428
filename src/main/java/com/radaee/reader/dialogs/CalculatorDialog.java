/*
 * Shows an untitled, fixed-size dialog that reuses a terms layout with its header hidden, and
 * loads a bundled HTML page into its WebView with JavaScript and DOM storage enabled.
 */
package com.radaee.reader.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import library.bookreader.R;

@SuppressLint("NewApi")
public class CalculatorDialog extends Dialog {

public CalculatorDialog(Context context) {
		super(context);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_termsconditions);
		setCanceledOnTouchOutside(true);
		
		RelativeLayout rl_header = (RelativeLayout) findViewById(R.id.heading_app_info);
		rl_header.setVisibility(View.GONE);
		WebView load_calc = (WebView) findViewById(R.id.web_terms_conditions);
		load_calc.getSettings().setJavaScriptEnabled(true);
		// The two file-URL access setters exist only from API level 16, so older devices skip
		// them.
		if (Build.VERSION.SDK_INT > 15)
		{
		load_calc.getSettings().setAllowFileAccessFromFileURLs(true);
		load_calc.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		load_calc.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		load_calc.getSettings().setDomStorageEnabled(true);
		load_calc.loadUrl("file:///android_asset/archiv/index.html");
		load_calc.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		// The size is set after setContentView, so it overrides the layout's own size with a 750
		// by 500 pixel window.
		this.getWindow().setLayout(750,500);
		
	}
}
