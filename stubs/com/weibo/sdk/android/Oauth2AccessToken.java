// Stand-in for the Sina Weibo Android SDK's OAuth 2 access token
// (com.weibo.sdk.android.Oauth2AccessToken): a token string and the time it stops being valid.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private String token = "";
	/** Epoch milliseconds; 0 = unset. */
	private long expiresTime = 0;

	public Oauth2AccessToken() {
	}

	/**
	 * @param expiresIn seconds from now, as the authorize reply gives it
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		setExpiresIn(expiresIn);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	/**
	 * Sets the expiry to the given number of seconds from now; null or empty leaves it as it is.
	 */
	public void setExpiresIn(String seconds) {
		if (!TextUtils.isEmpty(seconds)) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(seconds.trim()) * 1000L;
		}
	}

	/**
	 * A non-empty token that has not expired yet.
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}
}
