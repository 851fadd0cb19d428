// Stands in for PurchasePassportActivity of the "simple in-app billing v3" tutorial code: the purchase screen for
// the sku given in the "sku" extra. No store can be reached here, so it shows nothing and finishes at once:
// RESULT_OK if a test made that sku paid (Inventory.markPaid), else RESULT_CANCELED; the result data carries the sku.
package com.blundell.tutorial.simpleinappbillingv3.ui;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.Inventory;
import com.blundell.tutorial.simpleinappbillingv3.ui.base.BlundellActivity;

import library.bookreader.utils.BRLog;

public class PurchasePassportActivity extends BlundellActivity {

	private static final String TAG = "PurchasePassportActivity";
	public static final String EXTRA_SKU = "sku";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sku = getIntent().getStringExtra(EXTRA_SKU);
		boolean paid = sku != null && Inventory.isPaid(sku);
		BRLog.d(TAG, "purchase of " + sku + (paid ? " paid" : " not paid"));
		Intent data = new Intent();
		data.putExtra(EXTRA_SKU, sku);
		setResult(paid ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
