/*
 * Common base activity that adds typed access to app settings kept as string resources, parsed on
 * each call as booleans or colors.
 */
package com.lanteria.eduapp.activities;

import android.content.Context;
import android.graphics.Color;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanteria.eduapp.LanteriaApp;

public class BaseActivity extends SherlockFragmentActivity {

	public LanteriaApp getExtendedApplication() {
		return (LanteriaApp) getApplication();
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text gives
	 * false.
	 */
	public static boolean getAppSettingBool(Context context, int resId) {
		return Boolean.parseBoolean(context.getString(resId));
	}

	public boolean getAppSettingBool(int resId) {
		return getAppSettingBool(this, resId);
	}

	/**
	 * Color.parseColor expects forms such as "#RRGGBB" and throws IllegalArgumentException on text
	 * it cannot parse.
	 */
	public int getAppSettingColor(Context context, int resId) {
		return Color.parseColor(context.getString(resId));
	}

	public int getAppSettingColor(int resId) {
		return getAppSettingColor(this, resId);
	}

}
