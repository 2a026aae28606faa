/*
 * Turns item, collected-item and comment calls into parameter maps and sends them through
 * HttpClientUtil, returning the reply text or ApiConstant.CONNECTION_FAIL. Listing calls share the
 * lastId/page/pageSize set built by paging and add one filter key. Like, share, collect and
 * comment calls get the current user's uid and uname from UserSharePrefUtil through putUser.
 * Because LinkedHashMap keeps insertion order, the order of puts is the order of the query or
 * body.
 */
package co.velsatro.android.restful.api;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.restful.api.util.HttpClientUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item requests. Collected items are addressed by their raw server ids here; the 100000000 offset
 * the app uses for them is handled by ItemServiceImpl and ItemModelJsonAdapter.
 */
public class ItemRestfulApiRequester implements ApiConstant {

	public static String queryAllItems(long lastId, int page, int pageSize,
			Context context) {
		return HttpClientUtil.doGet(ITEM_ALL_URL, paging(lastId, page, pageSize));
	}

	public static String queryHotItems(int page, int pageSize, Context context) {
		// Hot items always send lastId 0.
		return HttpClientUtil.doGet(ITEM_HOT_URL, paging(0, page, pageSize));
	}

	public static String queryCtgItems(int categoryId, long lastId, int page,
			int pageSize, Context context) {
		// Filter keys follow the three paging keys, for example
		// lastId=0&page=1&pageSize=20&ctgId=5.
		Map<String, String> params = paging(lastId, page, pageSize);
		params.put("ctgId", String.valueOf(categoryId));
		return HttpClientUtil.doGet(ITEM_CATEGORY_URL, params);
	}

	public static String queryTopicItems(long topicId, long lastId, int page,
			int pageSize, Context context) {
		Map<String, String> params = paging(lastId, page, pageSize);
		params.put("topicId", String.valueOf(topicId));
		return HttpClientUtil.doGet(ITEM_TOPIC_URL, params);
	}

	public static String queryUserItems(long userId, long lastId, int page,
			int pageSize, Context context) {
		Map<String, String> params = paging(lastId, page, pageSize);
		params.put("userId", String.valueOf(userId));
		return HttpClientUtil.doGet(ITEM_USER_URL, params);
	}

	public static String searchAllItems(String keywords, String userName,
			int page, int pageSize, Context context) {
		return search(ITEM_SEARCH_URL, keywords, userName, page, pageSize, context);
	}

	/**
	 * The Integer is unboxed into the long parameter of itemActionParams, so a null itemId throws
	 * NullPointerException before any request is made.
	 */
	public static String likeItem(Integer itemId, Context context) {
		return HttpClientUtil.doPost(ITEM_LIKE_URL, itemActionParams(itemId, context));
	}

	public static String unLikeItem(Integer itemId, Context context) {
		return HttpClientUtil.doPost(ITEM_UNLIKE_URL, itemActionParams(itemId, context));
	}

	public static String shareItem(int itemId, Context context) {
		return HttpClientUtil.doPost(ITEM_SHARE_URL, itemActionParams(itemId, context));
	}

	// ---------------------------- collected items ----------------------------

	public static String queryCollectItems(long lastId, int page, int pageSize,
			Context context) {
		return HttpClientUtil.doGet(COLLECT_LIST_URL, paging(lastId, page, pageSize));
	}

	public static String queryCtgCollectItems(int ctg, long lastId, int page,
			int pageSize, Context context) {
		Map<String, String> params = paging(lastId, page, pageSize);
		params.put("ctgId", String.valueOf(ctg));
		// Uses the same URL as the plain collect list; only the added ctgId key narrows it to one
		// category.
		return HttpClientUtil.doGet(COLLECT_LIST_URL, params);
	}

	public static String searchCollectItems(String keywords, String userName,
			int page, int pageSize, Context context) {
		return search(COLLECT_SEARCH_URL, keywords, userName, page, pageSize, context);
	}

	private static String search(String url, String keywords, String userName, int page,
			int pageSize, Context context) {
		// Search always sends lastId 0; uname comes from the caller, but uid is always the stored
		// user's.
		Map<String, String> params = paging(0, page, pageSize);
		params.put("keywords", keywords);
		params.put("uname", userName);
		params.put("uid", String.valueOf(UserSharePrefUtil.getInstance(context).getUserId()));
		return HttpClientUtil.doGet(url, params);
	}

	public static String likeCollectItem(int itemId, Context context) {
		return HttpClientUtil.doPost(COLLECT_LIKE_URL, itemActionParams(itemId, context));
	}

	public static String unlikeCollectItem(int itemId, Context context) {
		return HttpClientUtil.doPost(COLLECT_UNLIKE_URL, itemActionParams(itemId, context));
	}

	/**
	 * Asks where a voice note of the given type (its duration) is to be uploaded: the reply
	 * carries baseUrl, key, t (an upload token) and bucket.
	 */
	public static String collectReg(int type, Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", String.valueOf(type));
		// putUser appends after type, so the body reads type, uid, uname.
		putUser(params, context);
		return HttpClientUtil.doPost(COLLECT_REG_URL, params);
	}

	/**
	 * Collects the shop item iid under category ct for the current user, with the voice note at
	 * soundUrl lasting soundTime seconds (empty and 0 when collected without a voice note).
	 */
	public static String collectItem(long iid, int ct, String name,
			String soundUrl, int soundTime, Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("iid", String.valueOf(iid));
		params.put("ctgId", String.valueOf(ct));
		params.put("name", name);
		// sPath and sTime are always sent; a null soundUrl goes out as an empty value through
		// encodeParams.
		params.put("sPath", soundUrl);
		params.put("sTime", String.valueOf(soundTime));
		putUser(params, context);
		return HttpClientUtil.doPost(COLLECT_ADD_URL, params);
	}

	// ---------------------------- comments ----------------------------

	/**
	 * Adds a voice comment by the current user: content is the uploaded sound's address and
	 * soundTime its duration.
	 */
	public static String commentItem(int itemId, String content, int soundTime,
			Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("itemId", String.valueOf(itemId));
		params.put("content", content);
		params.put("sTime", String.valueOf(soundTime));
		// Unlike CommentRestfulApiRequester.addComment, the duration is the caller's and the user
		// is the stored one.
		putUser(params, context);
		return HttpClientUtil.doPost(COMMENT_ADD_URL, params);
	}

	public static String queryComment(int itemId, int page, int pageSize,
			Context context) {
		// Delegates unchanged, so both comment-list paths use COMMENT_LIST_URL with the same keys.
		return CommentRestfulApiRequester.queryItemComments(itemId, page, pageSize, context);
	}

	// ---------------------------- helpers ----------------------------

	private static Map<String, String> paging(long lastId, int page, int pageSize) {
		// Each call gets a fresh map, so a filter key added by one request never appears in
		// another.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("lastId", String.valueOf(lastId));
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(pageSize));
		return params;
	}

	private static Map<String, String> itemActionParams(long itemId, Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// int ids widen to long here without any change in value.
		params.put("itemId", String.valueOf(itemId));
		putUser(params, context);
		return params;
	}

	private static void putUser(Map<String, String> params, Context context) {
		UserSharePrefUtil pref = UserSharePrefUtil.getInstance(context);
		// Read on every call, so a user stored in the meantime is used by the next request.
		params.put("uid", String.valueOf(pref.getUserId()));
		params.put("uname", pref.getUserName());
	}
}
