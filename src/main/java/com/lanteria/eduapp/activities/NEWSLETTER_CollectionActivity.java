/*
 * Collects a first name, last name and email for a newsletter signup and posts them to a server.
 * onCreate picks a mobile or non-mobile dialog layout and wires close and cancel to finish the
 * activity. On confirm it checks the email with isEmailValid before starting
 * SendToServerAsyncTask. The task posts the form off the UI thread, then on the UI thread either
 * shows a connection toast or marks the form as sent.
 */
package com.lanteria.eduapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.bookreader.R;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.BRLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NEWSLETTER_CollectionActivity extends BaseActivity {

	Context _context = null;
	int _nLayout;

	Button btn_cancel_newsletter;
	Button btn_confirm_newsletter;
	EditText edt_email;
	EditText edt_lastname;
	EditText edt_firstname;
	ImageButton btn_close;

	final String TAG = NEWSLETTER_CollectionActivity.class.getCanonicalName();
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	DRMProvider.BookStatus _bookStatus = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsofapps);
		prefs = getSharedPreferences("Default", Context.MODE_PRIVATE);
		editor = prefs.edit();

		// The layout chosen by device type replaces the one set just above, so all views below are
		// looked up in this dialog layout.
		_nLayout = LanteriaApp.isMobileDevice() ? R.layout.dialog_registerfor_newsletter_mob : R.layout.dialog_registerfor_newsletter;

		setContentView(_nLayout);

		btn_cancel_newsletter = (Button) findViewById(R.id.btn_cancel_newsletter);
		btn_confirm_newsletter = (Button) findViewById(R.id.btn_confirm_newsletter);
		edt_firstname = (EditText) findViewById(R.id.edt_firstname);
		edt_lastname = (EditText) findViewById(R.id.edt_lastname);
		edt_email = (EditText) findViewById(R.id.edt_email);
		btn_close = (ImageButton) findViewById(R.id.btn_close_dlg);

		// The close button gets a listener only on non-mobile layouts.
		if (!LanteriaApp.isMobileDevice())
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

		btn_cancel_newsletter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});

		btn_confirm_newsletter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Invalid input is reported by writing "Invalid eMail" into the field itself. A
				// valid address starts the post with first name, last name and email, in the order
				// postData reads them.
				if (edt_email.getText() == null)
					edt_email.setText("Invalid eMail");
				else if (isEmailValid(edt_email.getText().toString())) {
					SendToServerAsyncTask post = new SendToServerAsyncTask();
					post.execute(edt_firstname.getText().toString(), edt_lastname.getText().toString(), edt_email.getText().toString());
				} else {
					edt_email.setText("Invalid eMail");
				}
			}
		});

		edt_email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.edt_email) {
				}
				// Clicking the field clears it, which also removes an "Invalid eMail" notice left
				// there.
				edt_email.setText("");

			}
		});

	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	private class SendToServerAsyncTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean sent = postData(params);
			BRLog.d("post execute.... ", "abc");
			return sent;
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// A false result covers both network failures and any reply other than 200.
			if (!sent) {
				Toast.makeText(NEWSLETTER_CollectionActivity.this, "Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
				return;
			}
			// On success the confirm button is disabled, so the same signup cannot be submitted
			// twice from this screen.
			btn_confirm_newsletter.setText("Vielen Dank!");
			btn_confirm_newsletter.setEnabled(false);
			btn_cancel_newsletter.setText("Schliessen!");
			BRLog.d("post execute.... ", "abc");
		}

		/**
		 * Sends the three values as a URL-encoded form POST, with a fixed appname field, to the
		 * URL in the appsetting_newsletterurl string resource, and returns true only for HTTP 200.
		 * Protocol and I/O exceptions yield false, and the finally block shuts down the client's
		 * connections on every path.
		 */
		public boolean postData(String... valueIWantToSend) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getString(R.string.appsetting_newsletterurl));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("appname", "mgames"));
				nameValuePairs.add(new BasicNameValuePair("firstname", valueIWantToSend[0]));
				nameValuePairs.add(new BasicNameValuePair("lastname", valueIWantToSend[1]));
				nameValuePairs.add(new BasicNameValuePair("email", valueIWantToSend[2]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				return httpclient.execute(httppost).getStatusLine().getStatusCode() == 200;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return false;

		}
	}

}
