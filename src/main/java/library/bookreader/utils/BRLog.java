package library.bookreader.utils;

import android.util.Log;

/**
 * Logging wrapper around android.util.Log: debug, verbose, info and warning
 * messages are written only while DebugModeOn is set (appsetting_enable_logcat),
 * errors are always written.
 */
public final class BRLog {
	public static boolean DebugModeOn = false;

	private BRLog() {

	}

	private static String tag(String tag) {
		return tag == null ? "BRLog" : tag;
	}

	private static String msg(String msg) {
		return msg == null ? "null" : msg;
	}

	public static void d(String tag, String msg) {
		if (DebugModeOn) {
			Log.d(tag(tag), msg(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (DebugModeOn) {
			Log.v(tag(tag), msg(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DebugModeOn) {
			Log.i(tag(tag), msg(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (DebugModeOn) {
			Log.w(tag(tag), msg(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag(tag), msg(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag(tag), msg(msg), tr);
	}
}
