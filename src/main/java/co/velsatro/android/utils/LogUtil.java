/*
 * Passes error and info messages with their tag straight to android.util.Log, adding nothing.
 */
package co.velsatro.android.utils;

import android.util.Log;

/**
 * Logging over android.util.Log.
 */
public class LogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
