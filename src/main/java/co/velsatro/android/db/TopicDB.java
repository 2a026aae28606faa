/*
 * Binds TagJsonDB to the topic database file and table. getInstance keeps one helper per
 * application context, closing the old helper when another context is passed. The two public
 * methods just forward to readJson and writeJson.
 */
package co.velsatro.android.db;

import android.content.Context;

/**
 * The topics' reply text kept on the device, one row per tag id.
 */
public class TopicDB extends TagJsonDB {
	private static TopicDB instance;

	private TopicDB(Context context) {
		super(context, "velsatro_topic.db", "topic");
	}

	public static synchronized TopicDB getInstance(Context context) {
		Context appContext = appContext(context);
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new TopicDB(appContext);
		}
		return instance;
	}

	/**
	 * The reply stored under the current tag id, or null.
	 */
	public String getTopicsJson() {
		return readJson();
	}

	/**
	 * Stores the topics' reply under the tag id, replacing any earlier one.
	 */
	public void addOrUpdateTopics(int tagId, String json) {
		writeJson(tagId, json);
	}
}
