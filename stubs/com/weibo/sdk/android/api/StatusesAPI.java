// Stand-in for the Sina Weibo Android SDK's statuses API (com.weibo.sdk.android.api.StatusesAPI):
// posts go to the Weibo server stand-in, which keeps them.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Posts a text status; lat and lon may be empty.
	 */
	public void update(String status, String lat, String lon, RequestListener listener) {
		request("POST", "/sdk/weibo/statuses/update.json", listener,
				"status", status, "lat", lat, "long", lon);
	}

	/**
	 * Posts a status with the image at imageUrl; lat and lon may be empty.
	 */
	public void uploadUrlText(String status, String imageUrl, String lat, String lon,
			RequestListener listener) {
		request("POST", "/sdk/weibo/statuses/upload_url_text.json", listener,
				"status", status, "url", imageUrl, "lat", lat, "long", lon);
	}
}
