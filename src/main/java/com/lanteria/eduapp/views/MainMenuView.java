/*
 * Builds the app's settings menu as a list: row texts come from the appsetting_items string array
 * and item ids from the parallel appsetting_itemids integer array. A click passes the row's
 * configured id, not its position, to MenuItemAction. That method opens a URL, starts an activity,
 * logs out or updates preferences, then closes the hosting popup on non-mobile devices. The popup
 * reference is kept only on non-mobile devices, which is the only case in which it is dismissed.
 */
package com.lanteria.eduapp.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.activities.TermsConditions;
import com.lanteria.eduapp.api.API;

import library.bookreader.R;
import library.bookreader.utils.EmailUtils;
import library.bookreader.utils.GeneralUtils;

public class MainMenuView extends LinearLayout {
	
	private PopupWindow pw;

	public MainMenuView(Activity context) {
		super(context);
		init(context);
	}
	
	public void setPopUpWindow(PopupWindow pw) {
		// On mobile the reference stays null, and MenuItemAction also skips dismiss there.
		if (!LanteriaApp.isMobileDevice()) this.pw = pw;
	}
	
	protected void MenuItemAction(final Context context, long id) {

		// Ids come from appsetting_itemids, so that resource array decides which actions appear
		// and in what order; for example, ids {3, 5} give a help row followed by a logout row.
		switch ((int) id) {
		
		case 0:
			GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_termsurl));
			break;
		case 1:
			EmailUtils.initShareIntent(context, context.getString(R.string.appsetting_customerfeedbackemail), "gmail");
			break;
		case 2:
			// Boolean.parseBoolean is true only for "true" in any letter case; any other value
			// takes the about-URL branch.
			boolean termsInAssets = (Boolean.parseBoolean(context.getString(R.string.appsetting_termsinassets)));
			if (termsInAssets) {
				Intent intent = new Intent(context, TermsConditions.class);
				context.startActivity(intent);
			}
			else {
				GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_abouturl));
			}
			break;
		case 3:
			GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_helpurl));
			break;
		case 4:
			GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_imprinturl));
			break;
		case 5:
			API.logout();
	  		Toast.makeText(getContext(), R.string.loggedout, Toast.LENGTH_SHORT).show();
	  		if (context instanceof BookShelfActivity) {
				((BookShelfActivity) context).invalidateLibrary();
			}
			break;
		case 6:
			GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_termsurl));
			break;
		case 7:
			GeneralUtils.ShowURLIntent(context, context.getString(R.string.appsetting_googlewallet));
			break;
		case 55:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// commit writes synchronously, so the flag is stored before the menu closes.
			prefs.edit().putBoolean("loggedin", false).commit();
			break;
			
		case 66:
			if (context instanceof BookShelfActivity) {
	  			((BookShelfActivity) context).showNewsletterCollection();
	  		}
			else {
				GeneralUtils.ShowCollectNewsletterIntent(context);
			}
			break;
			
		default:
			// Any id not handled above throws, so every value in appsetting_itemids must match a
			// case.
			throw new IllegalStateException();			
		}

		if (!LanteriaApp.isMobileDevice()) pw.dismiss();
	}
		
	protected void init(final Activity context) {
		
		if (LanteriaApp.isMobileDevice()) {
			inflate(context, R.layout.popup_menu_mobile, this);
		} else {
			inflate(context, R.layout.popup_menu, this);
		}
		
		ListView popup_list = (ListView) findViewById(R.id.popup_list);
		
		String[] list_item = getResources().getStringArray(R.array.appsetting_items);
		// Must have at least as many entries as appsetting_items, because getItemId indexes it by
		// row position.
		final int[] itemIds = getResources().getIntArray(R.array.appsetting_itemids);
		
		int layoutId;
		
		if (LanteriaApp.isMobileDevice()) {
			layoutId = R.layout.listview_row_mobile;
		} else {
			layoutId = R.layout.listview_row;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, layoutId, R.id.settingsmenutext, list_item) {
			
			@Override
			public long getItemId(int position) {
				return itemIds[position];
			}
			
		};

		popup_list.setAdapter(adapter);
		
		popup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				MenuItemAction(context, arg3);
			}
        });
	}
	
}
