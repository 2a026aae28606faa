/*
 * Binds TagJsonDB to its own database file and table. getInstance keeps one helper per application
 * context and closes the old one when a different context arrives. Reads go by the current tag,
 * while writes name their tag.
 */
package co.velsatro.android.db;

import android.content.Context;

/**
 * The categories' reply text kept on the device, one row per tag id.
 */
public class CategoryDB extends TagJsonDB {
	private static CategoryDB instance;

	private CategoryDB(Context context) {
		super(context, "velsatro_category.db", "category");
	}

	public static synchronized CategoryDB getInstance(Context context) {
		Context appContext = appContext(context);
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new CategoryDB(appContext);
		}
		return instance;
	}

	/**
	 * The reply stored under the current tag id, or null.
	 */
	public String getCategoryJson() {
		return readJson();
	}

	/**
	 * Stores the categories' reply under the tag id, replacing any earlier one.
	 */
	public void addOrUpdateCategories(int tagId, String json) {
		writeJson(tagId, json);
	}
}
