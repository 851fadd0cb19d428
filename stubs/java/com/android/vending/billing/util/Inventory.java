// Stands in for Inventory of Google's in-app billing sample code: the purchases and sku details the store reports.
// Nothing is paid here: the store answers unpaid for every sku, unless a test has called markPaid(sku) first.
// Nothing in the app or its settings calls markPaid.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

	private static final Set<String> paidSkus = new HashSet<String>();

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Set<String> purchases = new HashSet<String>();

	// Test entry point: from now on the store reports the sku as paid.
	public static synchronized void markPaid(String sku) {
		paidSkus.add(sku);
	}

	public static synchronized boolean isPaid(String sku) {
		return paidSkus.contains(sku);
	}

	static synchronized Set<String> getPaidSkus() {
		return new HashSet<String>(paidSkus);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(String sku) {
		purchases.add(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.contains(sku);
	}
}
