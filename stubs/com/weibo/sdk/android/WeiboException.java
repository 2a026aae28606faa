// Stand-in for the Sina Weibo Android SDK's error type (com.weibo.sdk.android.WeiboException):
// the error text and the error code of a failed reply from the Weibo server stand-in.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	/**
	 * @param statusCode the reply's error_code, or the HTTP status when the reply has none
	 */
	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
