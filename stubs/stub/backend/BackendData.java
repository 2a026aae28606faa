/*
 * Stand-in for the app's backend service (its database and business rules): the data store behind
 * BackendServer. It loads the shipped data from stubs/stub/backend/data and keeps what the app and
 * the SDK stand-ins send (likes, shares, users, collected items, comments, uploads, Weibo posts,
 * WeChat messages) until the next reset. Every public method is synchronized.
 */
package stub.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackendData {
	/** Ids above this are collected items carrying the app's offset. */
	static final int COLLECT_OFFSET = 100000000;
	static final int COMMENT_PREVIEWS = 3;

	private final File dir;
	/** Address the replies use for served files, e.g. http://localhost:8765 */
	private final String base;

	private JSONObject categories;
	private List<JSONObject> topics, users, items, shop, collects, comments;
	private JSONObject weibo;
	private final Map<String, Long> weiboTokens = new HashMap<String, Long>();
	private final List<JSONObject> weiboStatuses = new ArrayList<JSONObject>();
	private final List<String> weiboFriendships = new ArrayList<String>();
	private final List<JSONObject> wechatMessages = new ArrayList<JSONObject>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, Double> imageRatios = new HashMap<String, Double>();

	BackendData(File dir, String base) throws IOException, JSONException {
		this.dir = dir;
		this.base = base;
		load();
	}

	// ------------------------------------------------------------------ loading

	/** (Re)reads the shipped data and drops everything kept since. */
	synchronized void load() throws IOException, JSONException {
		categories = new JSONObject(readText("categories.json"));
		topics = list(new JSONArray(readText("topics.json")));
		users = list(new JSONArray(readText("users.json")));
		JSONObject all = new JSONObject(readText("items.json"));
		items = list(all.getJSONArray("items"));
		shop = list(all.getJSONArray("shop"));
		collects = list(all.getJSONArray("collects"));
		comments = list(new JSONArray(readText("comments.json")));
		weibo = new JSONObject(readText("weibo.json"));
		for (JSONObject u : users) {
			u.put("imageUrl", imageUrl(u.optString("image"), "user" + u.getLong("userId")));
		}
		for (JSONObject i : items) {
			i.put("sPath", soundUrl(i.optString("sound")));
		}
		for (JSONObject c : collects) {
			JSONObject product = product(c.getLong("itemIid"));
			c.put("title", product.getString("title")).put("image", product.getString("image"))
					.put("price", product.getString("price"))
					.put("outerUrl", product.getString("outerUrl"))
					.put("sPath", soundUrl(c.optString("sound")));
		}
		for (JSONObject c : comments) {
			c.put("content", soundUrl(c.optString("sound")));
		}
		weiboTokens.clear();
		weiboStatuses.clear();
		weiboFriendships.clear();
		wechatMessages.clear();
		uploads.clear();
	}

	private String readText(String name) throws IOException {
		return new String(readFile(new File(dir, name)), "UTF-8");
	}

	static byte[] readFile(File f) throws IOException {
		return BackendServer.readAll(new FileInputStream(f));
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			out.add(array.getJSONObject(i));
		}
		return out;
	}

	/**
	 * The address of a shipped image for one entry: the entry's own key leads the path, so that
	 * no two entries share an address even where they share the image file.
	 */
	private String imageUrl(String name, String key) {
		return name.length() == 0 ? "" : base + "/files/img/" + key + "/" + name;
	}

	private String soundUrl(String name) {
		return name.length() == 0 ? "" : base + "/files/sound/" + name + ".amr";
	}

	File imageFile(String name) {
		return new File(dir, "img/" + name + ".png");
	}

	File soundFile(String name) {
		return new File(dir, "sound/" + name);
	}

	/** Height over width, read from the PNG header of the shipped image. */
	private double imageRatio(String name) {
		Double ratio = imageRatios.get(name);
		if (ratio == null) {
			ratio = 1.0;
			try {
				byte[] png = readFile(imageFile(name));
				long w = readInt(png, 16), h = readInt(png, 20);
				if (w > 0) {
					ratio = Math.round(h * 1000.0 / w) / 1000.0;
				}
			} catch (IOException ignored) {
			}
			imageRatios.put(name, ratio);
		}
		return ratio;
	}

	private static long readInt(byte[] b, int at) {
		return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8)
				| (b[at + 3] & 0xff);
	}

	// ------------------------------------------------------------------ lookups

	private static JSONObject find(List<JSONObject> list, String key, long id) {
		for (JSONObject o : list) {
			if (o.optLong(key) == id) {
				return o;
			}
		}
		return null;
	}

	private JSONObject user(long userId) {
		return userId <= 0 ? null : find(users, "userId", userId);
	}

	/** A shop product by iid: an extra product of the shop or the product of a listed item. */
	private JSONObject product(long iid) throws JSONException {
		JSONObject p = find(shop, "iid", iid);
		if (p != null) {
			return p;
		}
		JSONObject item = find(items, "itemIid", iid);
		if (item == null) {
			return null;
		}
		return new JSONObject().put("iid", iid).put("title", item.getString("title"))
				.put("image", item.getString("image")).put("price", item.getString("price"))
				.put("outerUrl", item.getString("outerUrl"));
	}

	/** An item by the id the app sends: ids above COLLECT_OFFSET name collected items. */
	private JSONObject anyItem(long id) {
		return id > COLLECT_OFFSET ? find(collects, "itemId", id - COLLECT_OFFSET)
				: find(items, "itemId", id);
	}

	private static int maxId(List<JSONObject> list, String key) {
		int max = 0;
		for (JSONObject o : list) {
			max = Math.max(max, o.optInt(key));
		}
		return max;
	}

	// ------------------------------------------------------------------ rendering

	private JSONObject renderItem(JSONObject i, boolean collected) throws JSONException {
		long id = i.getLong("itemId");
		JSONObject o = new JSONObject().put("itemId", id).put("itemIid", i.getLong("itemIid"))
				.put("title", i.getString("title"))
				.put("imgUrl", imageUrl(i.getString("image"), (collected ? "collect" : "item") + id))
				.put("imgRatio", imageRatio(i.getString("image"))).put("shares", i.optInt("shares"))
				.put("likes", i.optInt("likes")).put("outerUrl", i.getString("outerUrl"))
				.put("price", i.getString("price")).put("ctgId", i.optInt("ctgId"))
				.put("sPath", i.optString("sPath")).put("sTime", i.optLong("sTime"));
		JSONObject u = user(i.optLong("userId"));
		if (u != null) {
			o.put("userId", u.getLong("userId")).put("userName", u.getString("userName"))
					.put("userImage", u.getString("imageUrl"));
		}
		JSONArray cmts = new JSONArray();
		List<JSONObject> latest = commentsOf(collected ? id + COLLECT_OFFSET : id);
		for (int k = 0; k < latest.size() && k < COMMENT_PREVIEWS; k++) {
			cmts.put(renderComment(latest.get(k)));
		}
		o.put("cmts", cmts);
		return o;
	}

	private JSONObject renderComment(JSONObject c) throws JSONException {
		JSONObject u = user(c.optLong("userId"));
		return new JSONObject().put("commentId", c.getLong("commentId"))
				.put("userId", c.optLong("userId"))
				.put("userName", u != null ? u.getString("userName") : c.optString("userName"))
				.put("userImg", u != null ? u.getString("imageUrl") : "")
				.put("pubTime", c.getString("pubTime")).put("sTime", c.optLong("sTime"))
				.put("content", c.optString("content"));
	}

	/** Comments of an item (id as the app sends it), newest first. */
	private List<JSONObject> commentsOf(long id) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			boolean match = id > COLLECT_OFFSET ? c.optLong("collectId") == id - COLLECT_OFFSET
					: !c.has("collectId") && c.optLong("itemId") == id;
			if (match) {
				out.add(c);
			}
		}
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int byTime = b.optString("pubTime").compareTo(a.optString("pubTime"));
				return byTime != 0 ? byTime : Long.compare(b.optLong("commentId"), a.optLong("commentId"));
			}
		});
		return out;
	}

	/** One page of a list: {"result":1,"hasNext":..,"<listName>":[..]}. */
	private JSONObject page(List<JSONObject> all, int page, int pageSize, String listName,
			boolean collected) throws JSONException {
		if (page < 1) {
			page = 1;
		}
		if (pageSize < 1) {
			pageSize = 30;
		}
		int from = Math.min((page - 1) * pageSize, all.size());
		int to = Math.min(from + pageSize, all.size());
		JSONArray array = new JSONArray();
		for (JSONObject o : all.subList(from, to)) {
			array.put(listName.equals("commentList") ? renderComment(o) : renderItem(o, collected));
		}
		return new JSONObject().put("result", 1).put("hasNext", to < all.size()).put(listName, array);
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> out = new ArrayList<JSONObject>(list);
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("itemId"), a.optLong("itemId"));
			}
		});
		return out;
	}

	static JSONObject result(int rc) throws JSONException {
		return new JSONObject().put("result", rc);
	}

	// ------------------------------------------------------------------ app API

	synchronized JSONObject categories(int tag) throws JSONException {
		JSONArray list = categories.optJSONArray(String.valueOf(tag));
		return result(1).put("categoryList", list != null ? list : categories.getJSONArray("0"));
	}

	synchronized JSONObject topics(int tag) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject t : topics) {
			JSONArray tags = t.getJSONArray("tags");
			for (int k = 0; k < tags.length(); k++) {
				if (tags.getInt(k) == tag) {
					array.put(new JSONObject().put("topicId", t.getLong("topicId"))
							.put("topicName", t.getString("topicName"))
							.put("topicDesc", t.getString("topicDesc"))
							.put("topicImage1", imageUrl(t.getString("image1"), "topic" + t.getLong("topicId") + "a"))
							.put("topicImage2", imageUrl(t.getString("image2"), "topic" + t.getLong("topicId") + "b")));
					break;
				}
			}
		}
		return result(1).put("hasNext", false).put("topicList", array);
	}

	/**
	 * Items, newest first, filtered by one of: "ctgId", "topicId", "userId" (items the user
	 * spoke about: its voice note or a comment), "keywords" (title contains, ignoring case);
	 * "hot" orders by likes + shares instead.
	 */
	synchronized JSONObject items(String filter, String value, int page, int pageSize)
			throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject i : newestFirst(items)) {
			if (matches(i, filter, value, false)) {
				out.add(i);
			}
		}
		if ("hot".equals(filter)) {
			Collections.sort(out, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int byCount = (b.optInt("likes") + b.optInt("shares"))
							- (a.optInt("likes") + a.optInt("shares"));
					return byCount != 0 ? byCount : Long.compare(b.optLong("itemId"), a.optLong("itemId"));
				}
			});
		}
		return page(out, page, pageSize, "itemList", false);
	}

	/** Collected items, newest first, optionally filtered by "ctgId" or "keywords". */
	synchronized JSONObject collects(String filter, String value, int page, int pageSize)
			throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : newestFirst(collects)) {
			if (matches(c, filter, value, true)) {
				out.add(c);
			}
		}
		return page(out, page, pageSize, "itemList", true);
	}

	private boolean matches(JSONObject i, String filter, String value, boolean collected) {
		if (filter == null || "hot".equals(filter)) {
			return true;
		}
		if ("keywords".equals(filter)) {
			return i.optString("title").toLowerCase(Locale.ROOT)
					.contains(value.trim().toLowerCase(Locale.ROOT));
		}
		long id = parseLong(value);
		if ("ctgId".equals(filter)) {
			return i.optLong("ctgId") == id;
		}
		if ("topicId".equals(filter)) {
			JSONArray ts = i.optJSONArray("topics");
			for (int k = 0; ts != null && k < ts.length(); k++) {
				if (ts.optLong(k) == id) {
					return true;
				}
			}
			return false;
		}
		if ("userId".equals(filter)) {
			if (i.optLong("userId") == id) {
				return true;
			}
			long appId = i.optLong("itemId") + (collected ? COLLECT_OFFSET : 0);
			for (JSONObject c : commentsOf(appId)) {
				if (c.optLong("userId") == id) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Adds delta to the item's "likes" or "shares" count (never below 0); id as the app sends it. */
	synchronized JSONObject count(long id, String field, int delta) throws JSONException {
		JSONObject i = anyItem(id);
		if (i == null) {
			return result(0);
		}
		i.put(field, Math.max(0, i.optInt(field) + delta));
		return result(1).put(field, i.getInt(field));
	}

	/** A new upload slot for a voice note of the given user. */
	synchronized JSONObject collectReg(long userId, String uploadToken, String bucket, String key)
			throws JSONException {
		if (user(userId) == null) {
			return result(0);
		}
		return result(1).put("baseUrl", base + "/files/uploads/").put("key", key)
				.put("t", uploadToken).put("bucket", bucket);
	}

	/** Collects the shop product iid under a category for a user, with an optional voice note. */
	synchronized JSONObject collect(long iid, int ctgId, String name, String soundUrl,
			long soundTime, long userId) throws JSONException {
		JSONObject product = product(iid);
		if (product == null || user(userId) == null) {
			return result(0);
		}
		int id = maxId(collects, "itemId") + 1;
		JSONObject c = new JSONObject().put("itemId", id).put("itemIid", iid)
				.put("ctgId", ctgId).put("userId", userId)
				.put("title", name != null && name.trim().length() > 0 ? name : product.getString("title"))
				.put("image", product.getString("image")).put("price", product.getString("price"))
				.put("outerUrl", product.getString("outerUrl")).put("sPath", soundUrl == null ? "" : soundUrl)
				.put("sTime", soundUrl == null || soundUrl.length() == 0 ? 0 : soundTime)
				.put("likes", 0).put("shares", 0);
		collects.add(c);
		return result(1).put("itemId", id);
	}

	/** Adds a voice comment by a user to an item (id as the app sends it). */
	synchronized JSONObject comment(long id, String content, long soundTime, long userId)
			throws JSONException {
		if (anyItem(id) == null || user(userId) == null) {
			return result(0);
		}
		int commentId = maxId(comments, "commentId") + 1;
		JSONObject c = new JSONObject().put("commentId", commentId).put("userId", userId)
				.put("content", content == null ? "" : content).put("sTime", soundTime)
				.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
		if (id > COLLECT_OFFSET) {
			c.put("collectId", id - COLLECT_OFFSET);
		} else {
			c.put("itemId", id);
		}
		comments.add(c);
		return result(1).put("commentId", commentId);
	}

	synchronized JSONObject comments(long id, int page, int pageSize) throws JSONException {
		return page(commentsOf(id), page, pageSize, "commentList", false);
	}

	/** The id of the user with this name, registering the name when new. */
	synchronized JSONObject regUser(String name) throws JSONException {
		if (name == null || name.trim().length() == 0) {
			return result(0);
		}
		for (JSONObject u : users) {
			if (name.equals(u.getString("userName")) && !u.has("weiboId")) {
				return result(1).put("userId", u.getLong("userId"));
			}
		}
		return result(1).put("userId", addUser(name, "", null));
	}

	/** The id of the user of a Weibo account (its user JSON), registering the account when new. */
	synchronized JSONObject regWeiboUser(JSONObject weiboUser) throws JSONException {
		String weiboId = weiboUser.optString("idstr");
		if (weiboId.length() == 0) {
			return result(0);
		}
		for (JSONObject u : users) {
			if (weiboId.equals(u.optString("weiboId"))) {
				u.put("userName", weiboUser.optString("screen_name", u.getString("userName")))
						.put("imageUrl", weiboUser.optString("profile_image_url", u.getString("imageUrl")));
				return result(1).put("userId", u.getLong("userId"));
			}
		}
		return result(1).put("userId", addUser(weiboUser.optString("screen_name"),
				weiboUser.optString("profile_image_url"), weiboId));
	}

	private int addUser(String name, String imageUrl, String weiboId) throws JSONException {
		int id = maxId(users, "userId") + 1;
		JSONObject u = new JSONObject().put("userId", id).put("userName", name).put("imageUrl", imageUrl);
		if (weiboId != null) {
			u.put("weiboId", weiboId);
		}
		users.add(u);
		return id;
	}

	// ------------------------------------------------------------------ uploads

	synchronized void putUpload(String key, byte[] bytes) {
		uploads.put(key, bytes);
	}

	synchronized byte[] upload(String key) {
		return uploads.get(key);
	}

	// ------------------------------------------------------------------ Weibo

	synchronized JSONObject weiboAuthorize() throws JSONException {
		String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
		long seconds = weibo.getLong("expires_in");
		weiboTokens.put(token, System.currentTimeMillis() + seconds * 1000);
		return new JSONObject().put("access_token", token).put("expires_in", String.valueOf(seconds))
				.put("uid", weibo.getString("uid"));
	}

	synchronized boolean weiboTokenValid(String token) {
		Long expires = token == null ? null : weiboTokens.get(token);
		if (expires != null && expires < System.currentTimeMillis()) {
			weiboTokens.remove(token);
			expires = null;
		}
		return expires != null;
	}

	/** The account's profile, or null for an unknown uid. */
	synchronized JSONObject weiboUser(String uid) throws JSONException {
		if (!weibo.getString("uid").equals(uid)) {
			return null;
		}
		return new JSONObject().put("idstr", uid).put("screen_name", weibo.getString("screen_name"))
				.put("profile_image_url", imageUrl(weibo.getString("profile_image"), "weibo" + uid));
	}

	synchronized JSONObject weiboPost(String text, String url) throws JSONException {
		JSONObject status = new JSONObject().put("id", weiboStatuses.size() + 1L).put("text", text)
				.put("url", url == null ? "" : url);
		weiboStatuses.add(status);
		return status;
	}

	synchronized void weiboFollow(String screenName) {
		weiboFriendships.add(screenName);
	}

	synchronized JSONObject weiboStatuses() throws JSONException {
		return new JSONObject().put("statuses", new JSONArray(weiboStatuses));
	}

	synchronized JSONObject weiboFriendships() throws JSONException {
		return new JSONObject().put("friendships", new JSONArray(weiboFriendships));
	}

	// ------------------------------------------------------------------ WeChat

	synchronized void wechatMessage(JSONObject message) {
		wechatMessages.add(message);
	}

	synchronized JSONObject wechatMessages() throws JSONException {
		return new JSONObject().put("messages", new JSONArray(wechatMessages));
	}
}
