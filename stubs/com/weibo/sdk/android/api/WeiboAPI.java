// Part of the stand-in for the Sina Weibo Android SDK: the common base of the API classes
// (com.weibo.sdk.android.api). Each call runs on its own background thread against the Weibo
// server stand-in and ends in exactly one RequestListener callback on that thread.
package com.weibo.sdk.android.api;

import java.io.IOException;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.net.WeiboHttp;

public abstract class WeiboAPI {

	protected final Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Sends access_token plus the given name/value pairs ("GET" as a query, "POST" as a form) and
	 * answers listener: onComplete(reply) on 2xx, onIOException when the server can't be reached,
	 * onError with the reply's error and error_code otherwise.
	 */
	protected void request(final String method, final String path, final RequestListener listener,
			String... params) {
		final String[] all = new String[params.length + 2];
		all[0] = "access_token";
		all[1] = accessToken.getToken();
		System.arraycopy(params, 0, all, 2, params.length);
		Thread thread = new Thread("WeiboAPI " + path) {
			@Override
			public void run() {
				WeiboHttp.Reply reply;
				try {
					// The call goes to WeiboHttp.serverUrl() plus a path under /sdk/weibo, not to
					// the public Weibo API host that the SDK's API classes call.
					reply = "GET".equals(method) ? WeiboHttp.get(path, all) : WeiboHttp.post(path, all);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				if (reply.isOk()) {
					listener.onComplete(reply.body);
				} else {
					listener.onError(WeiboHttp.toException(reply));
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
