package co.velsatro.android.restful.api;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.restful.api.util.HttpClientUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserRestfulApiRequester implements ApiConstant {

	/**
	 * Registers a user by name; the reply carries the user's id.
	 */
	public static String regUser(String name, Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", name);
		return HttpClientUtil.doPost(USER_REG_URL, params);
	}

	/**
	 * Registers the user of a Weibo account from the account's user JSON; the same Weibo id
	 * always gets the same user id.
	 */
	public static String regUserByPlatm(Context context, String userJson) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("platform", "weibo");
		params.put("user", userJson);
		return HttpClientUtil.doPost(USER_REG_PLATFORM_URL, params);
	}
}
