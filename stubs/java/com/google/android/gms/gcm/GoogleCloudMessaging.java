// Stands in for Google Play services' GoogleCloudMessaging. The push service cannot be reached here, so
// registering fails with an IOException, as on a device that is offline from it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;
	/** How often the app asked for a registration (tests read it). */
	public static volatile int registerCalls;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		registerCalls++;
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
