// Stands in for the Base64 class of Google's in-app billing sample code. Real standard Base64 (with padding),
// handed on to java.util.Base64; HttpUtils uses it for HTTP Basic auth.
package com.android.vending.billing.util;

public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
