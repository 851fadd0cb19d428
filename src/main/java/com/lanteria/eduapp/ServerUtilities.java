package com.lanteria.eduapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import library.bookreader.utils.BRLog;
import library.bookreader.utils.HttpUtils;

/**
 * Registers the device's push registration id with the push server.
 */
public final class ServerUtilities {

	private static final String TAG = CommonUtilities.TAG;

	private ServerUtilities() {
	}

	/**
	 * Posts regId, name and email to {@link CommonUtilities#SERVER_URL} (HttpUtils retries with back-off)
	 * and broadcasts the outcome through {@link CommonUtilities#displayMessage}.
	 */
	public static void register(Context context, String name, String email, String regId) {
		BRLog.d(TAG, "registering device (regId = " + regId + ")");
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("name", name);
		params.put("email", email);
		String result = HttpUtils.doHttpPost(CommonUtilities.SERVER_URL, HttpUtils.CONTENTTYPE_FORM,
				HttpUtils.encodeForm(params));
		if (result != null) {
			CommonUtilities.displayMessage(context, "Device registered on server");
		} else {
			BRLog.d(TAG, "could not register device on server");
			CommonUtilities.displayMessage(context, "Could not register device on server");
		}
	}
}
