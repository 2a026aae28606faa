// Stand-in for the Sina Weibo Android SDK's authorization dialog error
// (com.weibo.sdk.android.WeiboDialogError). The stand-in shows no dialog, so nothing raises it;
// it exists because WeiboAuthListener.onError takes it.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
