/*
 * Dialog showing one product from the product-list database, chosen by the number at the end of
 * the link. A quantity field updates the total, and buttons open the online shop, add the quantity
 * to the shopping list or close the dialog. The constructor loads the layout, opens the database
 * and fills the views through ShowProductInfo, and only then attaches the listeners. _pi, set by
 * ShowProductInfo, is the record that the quantity watcher updates. Adding to the list hands over
 * to ASMCProductListDlg on the same database path.
 */
package de.ixdalia.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.Utils;

import de.ixdalia.androidapp.DBLayer.CProductInfo;
import de.ixdalia.androidapp.DBLayer.CProductListDB;

public class ASMCProductInfoDlg extends Dialog {
	/**
	 * Parsed from the link's last segment; it stays 0 if the database check fails.
	 */
	int ArticalNum = 0;
	Uri ArticalURL;
	TextView tvArticalNum;
	TextView tvArticalName;
	TextView tvDes;
	TextView tvPrice;
	TextView tvTotal;
	EditText etQ;
	Button btnCancel;
	Button btnOnlineShop;
	Button btnAddtoList;
	ImageButton btnClose;
	CProductListDB _db;
	CProductInfo _pi;
	String _dbPath;
	Activity pActivity;

	public ASMCProductInfoDlg(Activity context, String databasePath,
			Uri ArticalURL) {
		super(context);
		int nLayoutID;
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome.ttf");

		pActivity = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Mobile devices get a separate layout, which pairs with the full-screen size set in
		// show().
		if (LanteriaApp.isMobileDevice()) {
			nLayoutID = R.layout.dialog_product_info_mobile;
		} else {
			nLayoutID = R.layout.dialog_product_info;
		}
		
		setContentView(nLayoutID);

		ArticalNum = 0;
		this.ArticalURL = ArticalURL;

		// If the database check fails, the constructor returns here with the views, buttons and
		// _db unset, so none of the listeners below are attached.
		if (!CProductListDB.checkDataBase(databasePath, pActivity)) {
			return;
		}
		
		_dbPath = databasePath;
		_db = new CProductListDB(context, databasePath);
	
		String[] ary = ArticalURL.toString().split("/");
		String strnum = ary[ary.length - 1];

		// For a link ending in "/q/1234", this yields 1234.
		ArticalNum = (strnum != "" ? Integer.parseInt(strnum) : 0);

		tvArticalNum = (TextView) findViewById(R.id.articalNumber);
		tvArticalName = (TextView) findViewById(R.id.articalName);
		tvDes = (TextView) findViewById(R.id.description);
		tvPrice = (TextView) findViewById(R.id.itemPrice);
		tvTotal = (TextView) findViewById(R.id.Sum);
		etQ = (EditText) findViewById(R.id.editTextNumOfItems);

		btnClose = (ImageButton) findViewById(R.id.buttonClose);
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		btnOnlineShop = (Button) findViewById(R.id.buttonOnlineShop);
		btnAddtoList = (Button) findViewById(R.id.buttonAddtoList);
		btnCancel.setTypeface(font);
		btnOnlineShop.setTypeface(font);
		btnAddtoList.setTypeface(font);

		// Runs before the text watcher is attached, so its etQ.setText fills in the quantity
		// without triggering a total recalculation.
		ShowProductInfo();

		tvDes.setMovementMethod(new ScrollingMovementMethod());

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnOnlineShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent ii = new Intent(Intent.ACTION_VIEW);
				ii.setData(ArticalURL);

				pActivity.startActivity(ii);
			}
		});

		btnAddtoList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i;
				// A blank or whitespace-only quantity adds one item; otherwise the entered number
				// is used, so "3" adds three.
				if (etQ.getText().toString().trim().length() > 0) {
					i = Integer.parseInt(etQ.getText().toString());
				} else {
					i = 1;
				}
				_db.AddProductToList(ArticalNum, i);
				ASMCProductListDlg plDlg = new ASMCProductListDlg(pActivity,
						_dbPath);

				// The list dialog opens before this one closes, so the user goes straight to the
				// updated list.
				plDlg.show();
				dismiss();
			}
		});

		etQ.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				str = str.trim();
				Integer newQ = 1;
				// An empty field leaves _pi and the shown total unchanged.
				if (str.length() > 0) {
					newQ = Integer.parseInt(str);
					// Stores the quantity in _pi and shows the total label that _pi computes from
					// it.
					_pi.setProQ(newQ);
					String strT = _pi.getStrTotalWithLbl();
					tvTotal.setText(strT);
				}
			}
		});
	}

	void ShowProductInfo() {
		CProductInfo pi = _db.GetProductInfo(ArticalNum);
		// An unknown product number hides the dialog instead of filling it.
		if (pi == null) {
			hide();
		} else {

			// decide online shop button is enable or not
			if (!ConnectionDetector.isConnectedToInternet(pActivity)) {
				Utils.SetAlpha(btnOnlineShop, 0.3f);
				btnOnlineShop.setEnabled(false);
			}

			tvArticalNum.setText(Integer.toString(pi.getProNum()));
			tvArticalName.setText(pi.getProName());
			tvDes.setText(pi.getProDes());
			tvPrice.setText(pi.getProPrice());
			tvTotal.setText(pi.getStrTotalWithLbl());
			etQ.setText(Integer.toString(pi.getProQ()));

			_pi = pi;
		}
	}

	@Override
	public void show() {
		super.show();
		if (LanteriaApp.isMobileDevice()) {
			this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		} else {
			// set fixed width of dialog
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 570, getContext()
							.getResources().getDisplayMetrics());
			// The width is 570 dp converted to pixels, which gives 1140 px at density 2.0, and the
			// height wraps the content.
			this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
}
