// Stand-in for the Umeng analytics agent (com.mobclick.android.MobclickAgent). Analytics are not
// rebuilt: each call only logs what it was given.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Every method here only writes its arguments to the log, whereas the real analytics agent records
 * sessions, events and crashes for upload.
 */
public final class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private MobclickAgent() {
	}

	/** Would report crashes of this context's app. */
	public static void onError(Context context) {
		Log.i(TAG, "onError " + name(context));
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + name(context) + " " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "onEvent " + name(context) + " " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + name(context));
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getName();
	}
}
