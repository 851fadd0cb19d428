// Stands in for the Flurry analytics agent. Here nothing is sent anywhere: every call does nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void logEvent(String eventName) {
	}
}
