/*
 * Shows a settings menu in a PopupWindow anchored to the top-right corner of the activity's
 * window. The content is a MainMenuView, a view supplied by the extended application, or a view
 * passed in by the caller. Both show methods store the window in one static field, so hidePopUp
 * can only close the most recently shown popup. Each dismiss listener routes back to hidePopUp,
 * which clears that field.
 */
package com.lanteria.eduapp.views;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.lanteria.eduapp.activities.BaseActivity;

import library.bookreader.R;

public class MainMenuPopup {
	
	/**
	 * Shared by both show methods and hidePopUp; it is null until a popup is shown and again after
	 * hidePopUp.
	 */
	private static PopupWindow pw = null;

	public static void hidePopUp() {
		pw.dismiss();
		pw = null;
	}
	
	public static void showSettingsMenu(final BaseActivity activity, boolean customPopup) {
		
		View view = null;
		if (customPopup) {
			view = activity.getExtendedApplication().getPopupView(activity);
		} else {
			view = new MainMenuView(activity);
		}
		
		pw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Only the built-in menu receives the window, so its item actions can close it; a custom
		// view gets no reference here.
		if (!customPopup) {
			((MainMenuView) view).setPopUpWindow(pw);
		}
			
		// A 1x1 transparent ARGB bitmap is an invisible background, which PopupWindow relies on so
		// that outside touches and Back dismiss it.
		pw.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(1, 1, Config.ARGB_8888)));
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				hidePopUp();
			}
		});
		
		int offsetX = 0;
			
		int offsetY = activity.getResources().getDimensionPixelSize(R.dimen.settingsoffset);
		
		pw.showAtLocation(view, Gravity.TOP|Gravity.RIGHT, offsetX, offsetY);
	
	}
	
	public static void showSettingsMenu(final BaseActivity activity, View menuView) {
		
		pw = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
		pw.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(1, 1, Config.ARGB_8888)));
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				hidePopUp();
			}
		});
		
		int offsetX = 0;
			
		int offsetY = activity.getResources().getDimensionPixelSize(R.dimen.settingsoffset);
		
		pw.showAtLocation(menuView, Gravity.TOP|Gravity.RIGHT, offsetX, offsetY);
	
	}

}
