/*
 * Shows a splash screen, then moves the user on. onCreate first requires external storage and then
 * reads boolean app settings. If ads are in use, it downloads and unzips a banner archive on a
 * background task. Otherwise it resets a few stored values and waits two seconds. Either path ends
 * in next(), which opens the terms screen when showterms is on, or else the application's home
 * page or bookshelf, and then finishes the splash.
 */
package com.lanteria.eduapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;
import library.bookreader.utils.HttpUtils;
import library.bookreader.utils.ZipUtils;

public class SplashScreenActivity extends BaseActivity {
	private static final String TAG = SplashScreenActivity.class
			.getCanonicalName();
	/**
	 * Always true, so the terms check in next() is decided by showterms alone.
	 */
	private static final boolean forceShowTerms = true;

	private final int SPLASH_DISPLAY_TIME = 2000; /*2 seconds*/
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	/**
	 * Same literal key that TermsOfApp writes 1 under once terms are accepted.
	 */
	private static final String PREF_TERMSACCEPTED = "term_accept";
	private int accepted;
	private boolean showterms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splashscreen);
		LanteriaApp.DisableOrientationForMobile(this);

		boolean downloadads = false;

		if (LanteriaApp.checkExternalStorage()) {
			boolean useAdUnit = Boolean.parseBoolean(getString(R.string.appsetting_useadunit));
			downloadads = Boolean.parseBoolean(getString(R.string.appsetting_downloadads));
			// Read before the branch, so next() sees it on both the download path and the timer
			// path.
			showterms = Boolean.parseBoolean(getString(R.string.appsetting_showterms));

			// This setting can only turn downloads off; useAdUnit alone still sends the flow into
			// downloadBanners, and then the stored values below are not reset.
			if (Boolean.parseBoolean(getString(R.string.appsetting_disable_ads_download_for_mobile))) {
				downloadads = false;
			}

			if (useAdUnit || downloadads) {
				downloadBanners();
			} else {
				prefs = getSharedPreferences("Default", MODE_PRIVATE);
				editor = prefs.edit();

				editor.putBoolean("pop_up_open", false);
				editor.putString("user_name", "");
				editor.putString("email_address", "");
				editor.commit();

				accepted = prefs.getInt(PREF_TERMSACCEPTED, 0);
				// The Handler binds to the main thread's looper, so next() runs on the UI thread
				// 2000 ms later.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						next();
					}
				}, SPLASH_DISPLAY_TIME);
			}
		} else {
			Toast.makeText(
					this,
					"This application requires external storage, please insert your sd card",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Works off the main thread: removes the old zip, downloads a new one from the base URL plus
	 * the file name, and empties the extract folder so no earlier banner files remain before
	 * unzipping. onPostExecute then calls next() on the UI thread.
	 */
	private void downloadBanners() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				File adBannersZipFile = new File(
						LanteriaApp.getDataDirectory(), "adBanners.zip");
				if (adBannersZipFile.exists()) {
					adBannersZipFile.delete();
				}

				HttpUtils.downloadFile(
						getString(R.string.appsetting_adunitbaseurl)
								+ getString(R.string.appsetting_adunitbannerszipfilename),
						adBannersZipFile);

				File adBannersExtracted = new File(
						LanteriaApp.getDataDirectory(), "adBanners");
				if (adBannersExtracted.exists()) {
					GeneralUtils.forceDeleteDirectory(adBannersExtracted);
				}
				adBannersExtracted.mkdirs();

				String outputDirectory = adBannersExtracted.getAbsolutePath();
				BRLog.d(TAG, "extracting banners to " + outputDirectory);
				ZipUtils.unzip(adBannersZipFile.getAbsolutePath(),
						outputDirectory);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				next();
			}
		}.execute();
	}

	protected void next() {
		// Stops a late timer or download from starting the next screen after the user has already
		// left the splash.
		if (!isFinishing()) {

			Intent intent = new Intent();
			if (showterms  & forceShowTerms) {
				intent.setClass(this, TermsOfApp.class);
			} else {
				intent.setClass(this, this.getExtendedApplication()
						.getBookShelf());
				// A non-null home page class replaces the bookshelf as the target.
				Class<?> c = this.getExtendedApplication().getHomePage();
				if (c != null)
					intent.setClass(this, c);
			}
			startActivity(intent);
			finish();

			overridePendingTransition(R.anim.activityfadein,
					R.anim.splashfadeout);
		}
	}
}
