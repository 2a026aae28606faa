// Stand-in for the Umeng feedback SDK (com.umeng.fb.UMFeedbackService). The feedback service is
// not rebuilt: each call only logs what it was given.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public final class UMFeedbackService {

	private static final String TAG = "UMFeedbackService";

	private UMFeedbackService() {
	}

	/** Would announce new replies to the user's feedback in the given way. */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i(TAG, "enableNewReplyNotification " + (context == null ? "null" : context.getClass().getName())
				+ " " + type);
	}

	/** Would open the feedback screen. */
	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "openUmengFeedbackSDK " + (context == null ? "null" : context.getClass().getName()));
	}
}
