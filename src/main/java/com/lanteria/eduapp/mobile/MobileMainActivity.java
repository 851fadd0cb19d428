/*
 * Phone main screen built on the billing base activity. onCreate sets the layout, wires the bottom
 * toolbar and then shows home. Toolbar buttons switch the content: settings and search swap a
 * fragment into the shared container, info starts AppInfoActivity, and Facebook only hides the
 * title bar here. The title bar is shown on home and hidden by every other screen method that
 * touches it. The two maps hold in-app prices and ownership keyed by string.
 */
package com.lanteria.eduapp.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.blundell.tutorial.simpleinappbillingv3.ui.base.BlundellActivity;
import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import library.bookreader.R;
import library.bookreader.api.model.Product;

public class MobileMainActivity extends BlundellActivity {
	protected HashMap<String, String> iabPriceMap = new HashMap<String, String>();
	protected HashMap<String, Boolean> iabOwned = new HashMap<String, Boolean>();
	protected String CurrentSelectdCategory = "";

	BaseFragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before InitBottomBar, because its findViewById calls look up the
		// buttons in this layout.
		setContentView(R.layout.activity_mobile_main);

		InitTitleBar();
		InitBottomBar();

		goToHome();
	}

	protected void InitTitleBar() {
	}

	protected void InitBottomBar() {
		ImageButton btnHome = (ImageButton) findViewById(R.id.btn_home);
		ImageButton btnSettings = (ImageButton) findViewById(R.id.settings);
		ImageButton btnFaceBook = (ImageButton) findViewById(R.id.home_facebook);
		ImageButton btnGlobalSearch = (ImageButton) findViewById(R.id.home_search_all);
		ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_info);

		// Unlike the other two flags, this one is parsed straight from the string resource: any
		// text other than "true" (case ignored) hides the info icon.
		boolean showInfoIcon = Boolean.parseBoolean(getString(R.string.appsetting_showinfoicon));
		boolean facebookButtonEnabled = getAppSettingBool(R.string.appsetting_showfacebookontoolbar);
		boolean bGlobalSearch = getAppSettingBool(R.string.appsetting_showsearchallontoolbar);

		// shows or hides info icon
		if (!showInfoIcon)
			btnInfo.setVisibility(View.GONE);

		// Hides the Facebook button when disabled
		if (!facebookButtonEnabled)
			btnFaceBook.setVisibility(View.GONE);

		// Hides the global search button when disabled
		if (!bGlobalSearch)
			btnGlobalSearch.setVisibility(View.GONE);

		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToHome();
			}
		});
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuFragment();
			}
		});
		btnFaceBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFacebookAction();
			}
		});
		btnGlobalSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGlobalSearchFragment();
			}
		});
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpInfo();
			}
		});
	}

	protected void goToHome() {
		showHideTitleBar(true);
	}

	protected void showBookShelf(String strCategory, HashMap<String, ArrayList<Product>> bookMap, Object extra) {
		showHideTitleBar(false);
	}

	protected void showMenuFragment() {
		showHideTitleBar(false);
		MobileSettingsMenuFragment f = new MobileSettingsMenuFragment();
		// The replace drops whatever fragment was in the container. Without addToBackStack, Back
		// does not return to the previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.mobilefragmentcontainer, f).commit();
	}

	protected void showGlobalSearchFragment() {
		showHideTitleBar(false);
		MobileGlobalSearchFragment f = new MobileGlobalSearchFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.mobilefragmentcontainer, f).commit();
	}

	protected void showHelpInfo() {
		Intent intent = new Intent(this, AppInfoActivity.class);
		startActivity(intent);
	}

	protected void showFacebookAction() {
		showHideTitleBar(false);
	}

	/**
	 * The null check lets layouts without a title bar use this without failing. SetTitleBarBkg and
	 * showHideBottomBar follow the same pattern.
	 */
	public void showHideTitleBar(boolean bShow) {
		View v = findViewById(R.id.mobile_titlebar_id);
		if (v != null)
			v.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	public void SetTitleBarBkg(int nRes) {
		View v = findViewById(R.id.mobile_titlebar_id);
		if (v != null)
			v.setBackgroundResource(nRes);
	}

	public void showHideBottomBar(boolean bShow) {
		View v = findViewById(R.id.mobile_bottombar_id);
		if (v != null)
			v.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
}
