package com.lanteria.eduapp.mobile;

import android.os.Bundle;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.views.MainMenuView;

/**
 * The settings menu on phones (tablets show it in a popup).
 */
public class MobileSettingsMenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanteriaApp.DisableOrientationForMobile(this);
		setContentView(new MainMenuView(this));
	}

}
