// Stands in for IabResult of Google's in-app billing sample code: the outcome of a billing operation, a response
// code (0 = OK) and a message.
package com.android.vending.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public String getMessage() {
		return message;
	}
}
