/*
 * Stores one reply string per list type and category id under a key built by key(); getInstance
 * keeps one object per application context.
 */
package co.velsatro.android.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page-1 reply of an item list, kept in shared preferences by (list type, category id).
 */
public class CtgItemSharePrefUtil {
	private static final String PREF_NAME = "velsatro_ctg_item";
	private static final String KEY_PREFIX = "itemList_";

	private static CtgItemSharePrefUtil instance;

	private final Context context;
	private final SharedPreferences pref;

	private CtgItemSharePrefUtil(Context context) {
		this.context = context;
		this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized CtgItemSharePrefUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new CtgItemSharePrefUtil(appContext);
		}
		return instance;
	}

	/**
	 * The stored reply, or null when none was stored for this pair.
	 */
	public String getItemListJson(int type, int categoryId) {
		return pref.getString(key(type, categoryId), null);
	}

	public void updateItemListJson(int type, int categoryId, String json) {
		// Passing a null json removes the entry, so a later get returns null again.
		pref.edit().putString(key(type, categoryId), json).commit();
	}

	private static String key(int type, int categoryId) {
		// The underscore keeps pairs apart: type 2 with category 15 gives itemList_2_15, while
		// without it type 21 with category 5 would give the same key as type 2 with category 15.
		return KEY_PREFIX + type + "_" + categoryId;
	}
}
