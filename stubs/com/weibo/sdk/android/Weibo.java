// Stand-in for the Sina Weibo Android SDK's Weibo entry point (com.weibo.sdk.android.Weibo).
// It only keeps the app key and redirect URL that the app hands over; SsoHandler sends them to
// the server stand-in when it asks for a token.
package com.weibo.sdk.android;

public class Weibo {

	private static Weibo instance;

	private String appKey;
	private String redirectUrl;

	private Weibo() {
	}

	/**
	 * One instance per process; each call keeps the given app key and redirect URL.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}

	public synchronized String getAppKey() {
		return appKey;
	}

	public synchronized String getRedirectUrl() {
		return redirectUrl;
	}
}
