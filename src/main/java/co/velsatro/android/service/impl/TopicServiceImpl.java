/*
 * Loads the topic list as JSON, from either the local topic database or the remote API. Any
 * network copy is saved back to the database under the current tag id, and the JSON is converted
 * into TopicModel objects.
 */
package co.velsatro.android.service.impl;

import android.content.Context;

import co.velsatro.android.db.TopicDB;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.TopicModel;
import co.velsatro.android.restful.api.TopicRestfulApiRequester;
import co.velsatro.android.service.TopicService;
import co.velsatro.android.service.impl.adapter.TopicModelJsonAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopicServiceImpl implements TopicService {
	private Context context;

	public TopicServiceImpl(Context ctx) {
		this.context = ctx;
	}

	/**
	 * 查询主题列表
	 */
	@Override
	public List<TopicModel> queryTopics(boolean isLocal) {
		String json = null;
		if (isLocal) {
			json = TopicDB.getInstance(context).getTopicsJson();
			// A missing, blank or failure-sentinel cache entry falls back to the network. isLocal
			// is cleared so that the new JSON is stored below.
			if (json == null || json.trim().equals("")
					|| json.equals("connection_fail")) {
				json = TopicRestfulApiRequester.queryTopics(context);
				isLocal = false;
			}
			if (json == null || json.trim().equals("")
					|| json.equals("connection_fail")) {
				// If both sources fail, an empty list is returned instead of null.
				return new ArrayList<TopicModel>();
			}
		} else {
			json = TopicRestfulApiRequester.queryTopics(context);
			if (json == null || json.trim().equals("")
					|| json.equals("connection_fail")) {
				return new ArrayList<TopicModel>();
			}
		}
		// Runs after both branches, so only network results are written. A cache hit is returned
		// without being rewritten.
		if (!isLocal) {
			TopicDB.getInstance(context).addOrUpdateTopics(
					UserSharePrefUtil.getInstance(context).getTagId(context),
					json);
		}
		return TopicModelJsonAdapter.convertTopicsJson(context, json);
	}
}
