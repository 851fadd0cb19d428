// Stands in for IabHelper of Google's in-app billing sample code. No store can be reached here: setup succeeds,
// and an inventory query reports the paid skus only (see Inventory.markPaid; none unless a test set them).
// Results are delivered later on the main thread, as the real helper does; dispose drops the ones still pending.
package com.android.vending.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import library.bookreader.utils.BRLog;

public class IabHelper {

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	private boolean setupDone = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("starting setup");
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
		}
		final Inventory inventory = new Inventory();
		for (String sku : Inventory.getPaidSkus()) {
			inventory.addPurchase(sku);
			if (querySkuDetails) {
				inventory.addSkuDetails(new SkuDetails(sku, ""));
			}
		}
		logDebug("inventory query for " + moreSkus + ": paid " + Inventory.getPaidSkus());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void dispose() {
		logDebug("disposing");
		handler.removeCallbacksAndMessages(null);
		setupDone = false;
	}

	private void logDebug(String msg) {
		if (debugLog) {
			BRLog.d(TAG, msg);
		}
	}
}
