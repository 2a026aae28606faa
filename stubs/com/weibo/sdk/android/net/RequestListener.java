// Stand-in for the Sina Weibo Android SDK's API callback
// (com.weibo.sdk.android.net.RequestListener). The API classes call it on their background thread.
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {

	/** The reply text of a successful (2xx) call. */
	void onComplete(String response);

	/** The server could not be reached or the reply could not be read. */
	void onIOException(IOException e);

	/** The server answered with an error. */
	void onError(WeiboException e);
}
