/*
 * Shows the saved products from the product database at the given path in a dialog without a title
 * bar. The constructor inflates the layout, opens a CProductListDB, fills the list once through
 * ShowProductList and makes the close button dismiss the dialog. show then sizes the window: full
 * screen on mobile devices, otherwise a fixed 570 dp wide and as tall as the content.
 */
package de.ixdalia.androidapp;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanteria.eduapp.LanteriaApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.ixdalia.androidapp.DBLayer.CProductInfo;
import de.ixdalia.androidapp.DBLayer.CProductListDB;

/**
 * Lists the products saved with "Add to list" (name, quantity and total).
 */
public class ASMCProductListDlg extends Dialog {
	/**
	 * These keys link each row map to the SimpleAdapter's from array; a key missing from a row
	 * leaves that text view empty.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_QUANTITY = "quantity";
	private static final String KEY_TOTAL = "total";

	ListView lvProducts;
	Button btnClose;
	CProductListDB _db;
	Activity pActivity;

	public ASMCProductListDlg(Activity context, String databasePath) {
		super(context);
		pActivity = context;

		// The title feature must be requested before setContentView, because Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_product_list);

		_db = new CProductListDB(context, databasePath);

		lvProducts = (ListView) findViewById(R.id.productlist_list);
		// With no saved products, the list hides and the productlist_empty view shows instead.
		lvProducts.setEmptyView(findViewById(R.id.productlist_empty));
		btnClose = (Button) findViewById(R.id.productlist_btn_close);

		// The list is read only here, so products saved while the dialog is open appear only after
		// ShowProductList runs again.
		ShowProductList();

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	void ShowProductList() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (CProductInfo pi : _db.GetProductList()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(KEY_NAME, pi.getProName());
			// The quantity is passed as the format argument of the productlist_quantity resource,
			// so a quantity of 3 is inserted into that text.
			row.put(KEY_QUANTITY, getContext().getString(R.string.productlist_quantity, pi.getProQ()));
			row.put(KEY_TOTAL, pi.getStrTotalWithLbl());
			rows.add(row);
		}
		lvProducts.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.dialog_product_list_item,
				new String[] { KEY_NAME, KEY_QUANTITY, KEY_TOTAL },
				new int[] { R.id.productlist_item_name, R.id.productlist_item_quantity, R.id.productlist_item_total }));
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
			// width is 570 dp converted to pixels for this display, for example 1140 px at a
			// density of 2.0.
			this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
}
