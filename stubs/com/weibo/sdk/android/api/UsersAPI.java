// Stand-in for the Sina Weibo Android SDK's users API (com.weibo.sdk.android.api.UsersAPI),
// served by the Weibo server stand-in.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * The profile of user uid; the reply is JSON with idstr, screen_name and profile_image_url.
	 */
	public void show(long uid, RequestListener listener) {
		request("GET", "/sdk/weibo/users/show.json", listener, "uid", String.valueOf(uid));
	}
}
