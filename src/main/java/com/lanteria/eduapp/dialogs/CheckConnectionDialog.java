/*
 * Builds an alert that cannot be cancelled, titled with the app name from resources, asking the
 * user to check the internet connection; its only button dismisses it.
 */
package com.lanteria.eduapp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import library.bookreader.R;

/**
 * Tells the user to check the internet connection.
 */
public class CheckConnectionDialog extends AlertDialog {

	public CheckConnectionDialog(Context context) {
		super(context);
		setTitle(context.getResources().getString(R.string.appsetting_name));
		setMessage("Please check your internet connection");
		// The back key cannot close it, so Ok is the only way out.
		setCancelable(false);
		setButton(BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}
}
