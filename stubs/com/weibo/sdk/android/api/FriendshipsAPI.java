// Stand-in for the Sina Weibo Android SDK's friendships API
// (com.weibo.sdk.android.api.FriendshipsAPI): follows are kept by the Weibo server stand-in.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Follows the account with the given screen name.
	 */
	public void create(String screenName, RequestListener listener) {
		request("POST", "/sdk/weibo/friendships/create.json", listener,
				"screen_name", screenName);
	}
}
