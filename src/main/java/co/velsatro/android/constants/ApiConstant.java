/*
 * Every URL constant is SERVER_URL plus a fixed path, joined once when the interface is first
 * initialized. The system property must therefore be set before any constant is read; changing it
 * later leaves all URLs as they were. Paths are grouped by resource: category and topic lists,
 * items, collected sounds, comments and users.
 */
package co.velsatro.android.constants;

/**
 * Address of the backend and the request paths the RESTful requesters use. The address comes from
 * the "velsatro.server" system property so that a run can point the app at any machine.
 */
public interface ApiConstant {
	/** Base address of the backend, without a trailing slash. */
	String SERVER_URL = System.getProperty("velsatro.server", "http://localhost:8765");

	/** Reply text of a request that could not reach the server. */
	String CONNECTION_FAIL = "connection_fail";

	/**
	 * With the property set to a base B, this is B followed by /api/category/list; a base ending
	 * in a slash would give a double slash.
	 */
	String CATEGORY_LIST_URL = SERVER_URL + "/api/category/list";
	String TOPIC_LIST_URL = SERVER_URL + "/api/topic/list";

	String ITEM_ALL_URL = SERVER_URL + "/api/item/all";
	String ITEM_HOT_URL = SERVER_URL + "/api/item/hot";
	String ITEM_CATEGORY_URL = SERVER_URL + "/api/item/category";
	String ITEM_TOPIC_URL = SERVER_URL + "/api/item/topic";
	String ITEM_USER_URL = SERVER_URL + "/api/item/user";
	String ITEM_SEARCH_URL = SERVER_URL + "/api/item/search";
	String ITEM_LIKE_URL = SERVER_URL + "/api/item/like";
	String ITEM_UNLIKE_URL = SERVER_URL + "/api/item/unlike";
	String ITEM_SHARE_URL = SERVER_URL + "/api/item/share";

	String COLLECT_LIST_URL = SERVER_URL + "/api/collect/list";
	String COLLECT_SEARCH_URL = SERVER_URL + "/api/collect/search";
	String COLLECT_LIKE_URL = SERVER_URL + "/api/collect/like";
	String COLLECT_UNLIKE_URL = SERVER_URL + "/api/collect/unlike";
	String COLLECT_REG_URL = SERVER_URL + "/api/collect/reg";
	String COLLECT_ADD_URL = SERVER_URL + "/api/collect/add";

	String COMMENT_ADD_URL = SERVER_URL + "/api/comment/add";
	String COMMENT_LIST_URL = SERVER_URL + "/api/comment/list";

	String USER_REG_URL = SERVER_URL + "/api/user/reg";
	String USER_REG_PLATFORM_URL = SERVER_URL + "/api/user/regByPlatform";
}
