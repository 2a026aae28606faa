/*
 * Builds the form parameters for adding a comment to an item and for paging through an item's
 * comments. It hands them to HttpClientUtil and returns the reply text unparsed.
 */
package co.velsatro.android.restful.api;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.restful.api.util.HttpClientUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommentRestfulApiRequester implements ApiConstant {

	/**
	 * Adds a comment by the given user; commentContent is the comment's content (the address of
	 * its sound).
	 */
	public static String addComment(int userId, String userName,
			String commentContent, int itemId, Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("itemId", String.valueOf(itemId));
		params.put("content", commentContent);
		// The duration always goes out as 0 here, whereas ItemRestfulApiRequester.commentItem
		// sends a real one and takes the user from the stored preferences.
		params.put("sTime", "0");
		params.put("uid", String.valueOf(userId));
		params.put("uname", userName);
		return HttpClientUtil.doPost(COMMENT_ADD_URL, params);
	}

	/**
	 * One page of an item's comments, newest first.
	 */
	public static String queryItemComments(int itemId, int page, int pageSize,
			Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("itemId", String.valueOf(itemId));
		params.put("page", String.valueOf(page));
		// page and pageSize are sent as given, with no check for zero or negative values.
		params.put("pageSize", String.valueOf(pageSize));
		return HttpClientUtil.doGet(COMMENT_LIST_URL, params);
	}
}
