/*
 * Lets the user pick a subject, stores the choice in the "Default" shared preferences under
 * PREF_CATEGORY, and opens BookShelfActivity. The language, mathematics and science images each
 * write their own value and then start the shelf.
 */
package com.lanteria.eduapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import library.bookreader.R;

public class ChangeSubjectActivity extends BaseActivity {

	/**
	 * Preference key for the chosen subject; the values written here are "language", "mathematics"
	 * and "science".
	 */
	public static final String PREF_CATEGORY = "KEY_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changesubject);

		SharedPreferences prefs = getSharedPreferences("Default", Context.MODE_PRIVATE);

		// One editor is shared by all listeners, so each click overwrites the same key.
		final SharedPreferences.Editor edit = prefs.edit();

		final ImageView languages = (ImageView) findViewById(R.id.btn_language);
		final ImageView mathematics = (ImageView) findViewById(R.id.btn_mathemetics);
		final ImageView sciences = (ImageView) findViewById(R.id.btn_sciences);
		final ImageView general_interests = (ImageView) findViewById(R.id.btn_general_interest);

		languages.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(ChangeSubjectActivity.this, BookShelfActivity.class);
				edit.putString(PREF_CATEGORY, "language");
				// commit writes synchronously, so the new category is stored before the shelf
				// activity is started.
				edit.commit();
				startActivity(intent);

			}
		});

		mathematics.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(ChangeSubjectActivity.this, BookShelfActivity.class);
				edit.putString(PREF_CATEGORY, "mathematics");
				edit.commit();
				startActivity(intent);

			}
		});

		sciences.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(ChangeSubjectActivity.this, BookShelfActivity.class);
				edit.putString(PREF_CATEGORY, "science");
				edit.commit();
				startActivity(intent);

			}
		});

		general_interests.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

	}
}
