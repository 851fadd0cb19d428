package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import library.bookreader.R;
import library.bookreader.api.model.Product;

/**
 * Asks for the login to a book that is neither free nor owned, or offers to buy it.
 */
public class PurchaseLoginDialog extends Dialog {

	public interface Listener {
		/** called with {user name, password}; the listener dismisses the dialog when the login succeeds */
		void login(PurchaseLoginDialog dialog, String[] params);

		void purchase(Product book);
	}

	/**
	 * @param price the store price of the book, or null when unknown (book.price is shown then, if any, else a plain "Buy")
	 */
	public PurchaseLoginDialog(Context context, final Product book, String price, final Listener listener) {
		super(context);
		setTitle(book.ref);
		setContentView(R.layout.dialog_purchase_login);
		final EditText username = (EditText) findViewById(R.id.purchase_login_username);
		final EditText password = (EditText) findViewById(R.id.purchase_login_password);
		Button login = (Button) findViewById(R.id.purchase_login_login);
		Button buy = (Button) findViewById(R.id.purchase_login_buy);

		login.setText(R.string.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.login(PurchaseLoginDialog.this,
						new String[] { username.getText().toString(), password.getText().toString() });
			}
		});

		if (TextUtils.isEmpty(price)) {
			price = book.price;
		}
		buy.setText(TextUtils.isEmpty(price) ? context.getString(R.string.dialogs_buy) : context.getString(R.string.dialogs_buy_price, price));
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.purchase(book);
				dismiss();
			}
		});
	}
}
