package com.lanteria.eduapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanteria.eduapp.CommonUtilities;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.dialogs.AlertDialogManager;

import library.bookreader.R;

/**
 * Collects a name and email and stores them before opening the book shelf.
 */
public class RegisterActivity extends Activity {

	// UI elements
	private EditText txtName;
	private EditText txtEmail;
	private Button btnRegister;

	// Alert Dialog Manager
	private AlertDialogManager alert = new AlertDialogManager();

	private SharedPreferences prefs;

	private SharedPreferences.Editor edit;

	/**
	 * If there is no connection or the server URL or sender ID is empty, the method returns after
	 * the alert, and the register button is never wired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		prefs = getSharedPreferences("Default", Context.MODE_PRIVATE);

		edit = prefs.edit();

		// Check if Internet present
		if (!ConnectionDetector.isConnectedToInternet(RegisterActivity.this)) {
			// Internet Connection is not present
			alert.showAlertDialog(RegisterActivity.this, "Internet Connection Error", "Please connect to working Internet connection", false);
			// stop executing code by return
			return;
		}

		// Check if GCM configuration is set
		if (CommonUtilities.SERVER_URL == null || CommonUtilities.SENDER_ID == null
				|| CommonUtilities.SERVER_URL.length() == 0 || CommonUtilities.SENDER_ID.length() == 0) {
			// GCM sernder id / server url is missing
			alert.showAlertDialog(RegisterActivity.this, "Configuration Error!", "Please set your Server URL and GCM Sender ID", false);
			// stop executing code by return
			return;
		}

		// All UI elements
		txtName = (EditText) findViewById(R.id.txtName);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		// Click event on Register button
		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Read EditText data
				String name = txtName.getText().toString();
				// Whitespace-only input is rejected, but the values are stored and passed on
				// untrimmed.
				String email = txtEmail.getText().toString();

				// Check if user filled the form
				if (name.trim().length() > 0 && email.trim().length() > 0) {
					// Launch the book shelf
					Intent i = new Intent(getApplicationContext(), BookShelfActivity.class);

					// Pass registration details to the book shelf and store them
					i.putExtra("name", name);
					i.putExtra("email", email);
					// The values go both into "Default" preferences (user_name, email_address) and
					// into the intent extras (name, email).
					edit.putString("user_name", name);
					edit.putString("email_address", email);
					edit.commit();

					startActivity(i);
					// finish removes the form from the back stack, so Back from the shelf does not
					// return to it.
					finish();
				} else {
					// user doen't filled that data
					// ask him to fill the form
					alert.showAlertDialog(RegisterActivity.this, "Registration Error!", "Please enter your details", false);
				}
			}
		});

	}
}
