// Stands in for the Fabric SDK entry point (crash reporting and analytics). Here it starts nothing: the kits
// are accepted and ignored.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
