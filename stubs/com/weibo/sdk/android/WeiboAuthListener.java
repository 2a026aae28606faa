// Stand-in for the Sina Weibo Android SDK's authorization callback
// (com.weibo.sdk.android.WeiboAuthListener); SsoHandler calls it on the main thread.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** values holds "access_token", "expires_in" (seconds) and "uid", all as strings. */
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
