// Stands in for the old GCM client library's GCMBaseIntentService. The project only uses its class object as a
// lock, and no push message ever arrives here.
package com.google.android.gcm;

import android.app.IntentService;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}
}
