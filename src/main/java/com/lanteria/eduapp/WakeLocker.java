package com.lanteria.eduapp;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device up (when a push message arrives) and keeps one static wake lock.
 */
public class WakeLocker {

	/**
	 * The one lock of the process; acquire replaces it and release clears it.
	 */
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// Releasing the earlier lock first keeps at most one held, however often acquire is
		// called.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
