/*
 * Shows the static app-info layout, applying GeneralUtils.DisableOrientationForMobile before the
 * content view is set.
 */
package com.lanteria.eduapp.activities;

import android.os.Bundle;

import library.bookreader.R;
import library.bookreader.utils.GeneralUtils;

public class AppInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GeneralUtils.DisableOrientationForMobile(this);

		setContentView(R.layout.activity_appinfo);
	}

}
