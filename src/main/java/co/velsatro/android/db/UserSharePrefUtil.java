/*
 * Reads and writes named keys in one private preferences file, and each getter returns a fixed
 * default when its key is absent. getInstance keeps one object per application context and builds
 * a new one when a different context is passed. Every setter calls commit, so the value is on disk
 * when the setter returns.
 */
package co.velsatro.android.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings kept in shared preferences: the backend user, the Weibo account, the
 * Sina token, the tag (0 all, 1 girl, 2 boy), the category tip flag and the pull-refresh dates.
 */
public class UserSharePrefUtil {
	private static final String PREF_NAME = "velsatro_user";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_USER_NAME = "userName";
	private static final String KEY_WEIBO_NICK = "weiboNick";
	private static final String KEY_WEIBO_IMG = "weiboImg";
	private static final String KEY_WEIBO_ID = "weiboId";
	private static final String KEY_TAG_ID = "tagId";
	private static final String KEY_SHOW_CATEGORY_TIP = "showCategoryTip";
	private static final String KEY_SINA_TOKEN = "sinaWeiboAccessToken";
	private static final String KEY_SINA_TOKEN_EXPIRE = "sinaWeiboAccessTokenExpire";
	private static final String KEY_PULL_REFRESH_PREFIX = "pullRefreshLastUpdateDate_";

	private static UserSharePrefUtil instance;

	private final Context context;
	private final SharedPreferences pref;

	private UserSharePrefUtil(Context context) {
		this.context = context;
		// The preferences object is fetched once here and reused by every getter and setter.
		this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized UserSharePrefUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new UserSharePrefUtil(appContext);
		}
		return instance;
	}

	/**
	 * The backend user id, 0 when none.
	 */
	public int getUserId() {
		return pref.getInt(KEY_USER_ID, 0);
	}

	public void setUserId(int userId) {
		// Setting 0 makes getUserId report no user again.
		pref.edit().putInt(KEY_USER_ID, userId).commit();
	}

	public String getUserName() {
		// Absent string keys read back as null, here and in the Weibo getters.
		return pref.getString(KEY_USER_NAME, null);
	}

	public void setUserName(String userName) {
		pref.edit().putString(KEY_USER_NAME, userName).commit();
	}

	public String getWeiboNick() {
		return pref.getString(KEY_WEIBO_NICK, null);
	}

	public String getWeiboImg() {
		return pref.getString(KEY_WEIBO_IMG, null);
	}

	public String getWeiboId() {
		return pref.getString(KEY_WEIBO_ID, null);
	}

	public void setWeibo(String img, String nick, String id) {
		// All three values go in one commit, so they are written together.
		pref.edit().putString(KEY_WEIBO_IMG, img).putString(KEY_WEIBO_NICK, nick)
				.putString(KEY_WEIBO_ID, id).commit();
	}

	/**
	 * The tag that selects the category set: 0 all (default), 1 girl, 2 boy.
	 */
	public int getTagId(Context context) {
		return pref.getInt(KEY_TAG_ID, 0);
	}

	public boolean getShowCategoryTip() {
		// Returns false until setShowCategoryTip(true) is called.
		return pref.getBoolean(KEY_SHOW_CATEGORY_TIP, false);
	}

	public void setShowCategoryTip(boolean showCategoryTip) {
		pref.edit().putBoolean(KEY_SHOW_CATEGORY_TIP, showCategoryTip).commit();
	}

	public void setSinaWeiboAccessToken(String token) {
		pref.edit().putString(KEY_SINA_TOKEN, token).commit();
	}

	public void setSinaWeiboAccessTokenExpire(String expire) {
		// The expiry is stored as a string here, unlike AccessTokenKeeper, which stores it as a
		// long in a different file.
		pref.edit().putString(KEY_SINA_TOKEN_EXPIRE, expire).commit();
	}

	/**
	 * The time (epoch ms) of the last pull refresh stored under key, 0 when none.
	 */
	public Long getPullRefreshLastUpdateDate(String key) {
		// Each caller's key gets the prefix, so key hot becomes pullRefreshLastUpdateDate_hot; the
		// long is boxed, so the result is never null.
		return pref.getLong(KEY_PULL_REFRESH_PREFIX + key, 0);
	}

	public void updatePullRefreshLastUpdateDate(String key, long time) {
		pref.edit().putLong(KEY_PULL_REFRESH_PREFIX + key, time).commit();
	}
}
