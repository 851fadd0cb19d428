/*
 * Builds the dialog from a layout with a message and three buttons and exposes the buttons as
 * public fields. setMessage fills the text, and cancel_msg closes the dialog.
 */
package com.radaee.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import library.bookreader.R;

/**
 * Three-choice dialog for a link annotation: open, edit or remove. The caller sets the buttons' listeners.
 */
public class CustomizeDialog extends Dialog {

	public Button openButton;
	public Button edit;
	public Button remove;
	private TextView message;

	public CustomizeDialog(Context context) {
		super(context);
		// The layout must be set before the findViewById calls, or they return null.
		setContentView(R.layout.dialog_customize);
		message = (TextView) findViewById(R.id.customize_message);
		openButton = (Button) findViewById(R.id.customize_open);
		edit = (Button) findViewById(R.id.customize_edit);
		remove = (Button) findViewById(R.id.customize_remove);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void cancel_msg() {
		dismiss();
	}
}
