// Stand-in for the Sina Weibo Android SDK's error type (com.weibo.sdk.android.WeiboException):
// the error text of a failed reply from the Weibo server stand-in.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only a message. The SDK's WeiboException can also carry an HTTP status code, read
	 * through getStatusCode, which this stub has no way to set.
	 */
	public WeiboException(String message) {
		super(message);
	}
}
