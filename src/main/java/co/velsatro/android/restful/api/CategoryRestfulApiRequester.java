/*
 * Fetches the category list as unparsed reply text, filtered by the tag stored for the user.
 */
package co.velsatro.android.restful.api;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.restful.api.util.HttpClientUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class CategoryRestfulApiRequester implements ApiConstant {

	/**
	 * The category list for the user's tag (0 all, 1 girl, 2 boy).
	 */
	public static String queryAppCtg(Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The tag is read again on each call, so a changed tag applies to the next query.
		params.put("tag", String.valueOf(UserSharePrefUtil.getInstance(context).getTagId(context)));
		return HttpClientUtil.doGet(CATEGORY_LIST_URL, params);
	}
}
