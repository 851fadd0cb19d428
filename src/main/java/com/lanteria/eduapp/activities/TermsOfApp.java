/*
 * Shows the bundled terms page in a WebView with accept and decline buttons. Accepting stores 1
 * under term_accept in the Default preferences, the same file and key that SplashScreenActivity
 * reads. It then opens BookShelfActivity and finishes, so Back does not return here. Declining
 * only shows a dialog saying that acceptance is required.
 */
package com.lanteria.eduapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import library.bookreader.R;

public class TermsOfApp extends BaseActivity {
	private Button accept, not_accept;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsofapps);

		prefs = this.getSharedPreferences("Default", MODE_PRIVATE);
		// Kept in a field because the accept listener uses it later.
		editor = prefs.edit();

		accept = (Button) findViewById(R.id.btn_accept);
		not_accept = (Button) findViewById(R.id.btn_not_accept);
		webview = (WebView) findViewById(R.id.web_terms_of_apps);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("file:///android_asset/localhtmlfile_terms.html");
		
		webview.setBackgroundColor(0x80000000);

		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				editor.putInt("term_accept", 1);
				// commit writes synchronously, so the flag is saved before the bookshelf starts.
				editor.commit();
				Intent intent = new Intent(TermsOfApp.this,
						BookShelfActivity.class);
				startActivity(intent);
				finish();
			}
		});

		not_accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						TermsOfApp.this).create();
				alertDialog.setTitle(getResources().getString(
						R.string.appsetting_name));
				alertDialog.setMessage("To Continue you must accept terms.");
				// Ok only dismisses the dialog and leaves the terms on screen; Cancel finishes
				// this activity without saving acceptance.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				alertDialog.show();
			}
		});
	}
}
