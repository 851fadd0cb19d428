// Stands in for SkuDetails of Google's in-app billing sample code: what the store tells about one product (sku).
// No store listing can be reached here, so the details exist only for paid skus and carry an empty price.
package com.android.vending.billing.util;

public class SkuDetails {

	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails:{sku=" + sku + ", price=" + price + "}";
	}
}
