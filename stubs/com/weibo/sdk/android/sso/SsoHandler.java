// Stand-in for the Sina Weibo Android SDK's single sign-on handler
// (com.weibo.sdk.android.sso.SsoHandler). Instead of handing over to a Weibo app or a web dialog,
// it asks the Weibo server stand-in for a token of its one account.
package com.weibo.sdk.android.sso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.WeiboHttp;

public class SsoHandler {

	private final Weibo weibo;

	/**
	 * The activity is not used: no other app or dialog is started.
	 */
	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	/**
	 * Asks POST /sdk/weibo/oauth2/authorize (client_id = app key, redirect_uri) on a background
	 * thread and answers listener on the main thread: onComplete with access_token, expires_in and
	 * uid as strings, or onWeiboException when the server can't be reached or refuses.
	 */
	public void authorize(final WeiboAuthListener listener) {
		final String appKey = weibo.getAppKey();
		final String redirectUrl = weibo.getRedirectUrl();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread("SsoHandler authorize") {
			@Override
			public void run() {
				Bundle values = null;
				WeiboException error;
				try {
					WeiboHttp.Reply reply = WeiboHttp.post("/sdk/weibo/oauth2/authorize",
							"client_id", appKey, "redirect_uri", redirectUrl);
					if (reply.isOk()) {
						JSONObject obj = new JSONObject(reply.body);
						values = new Bundle();
						values.putString("access_token", obj.getString("access_token"));
						values.putString("expires_in", obj.getString("expires_in"));
						values.putString("uid", obj.getString("uid"));
						error = null;
					} else {
						error = WeiboHttp.toException(reply);
					}
				} catch (IOException e) {
					error = new WeiboException(String.valueOf(e));
					error.initCause(e);
				} catch (JSONException e) {
					error = new WeiboException("bad reply: " + e.getMessage());
					error.initCause(e);
				}
				final Bundle result = values;
				final WeiboException failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only onComplete or onWeiboException is ever called here. The SDK also
						// calls onCancel when the user backs out of the Weibo app or the login
						// page, and this stub shows neither of those.
						if (failure == null) {
							listener.onComplete(result);
						} else {
							listener.onWeiboException(failure);
						}
					}
				});
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Does nothing: authorize() starts no other activity, so no result is ever pending here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
