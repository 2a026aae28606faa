/*
 * Parses a paged topic list into TopicModel objects and copies the page-level hasNext flag onto
 * each topic; a missing "result" counts as success.
 */
package co.velsatro.android.service.impl.adapter;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.model.TopicModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicModelJsonAdapter implements ApiConstant {
  public static List<TopicModel> convertTopicsJson(Context context, String json) {
    List<TopicModel> topicList = new ArrayList<TopicModel>();
    try {
      JSONObject jsonObject = new JSONObject(json);
      int rc = jsonObject.optInt("result", 1);
      if (rc != 1) {
        topicList = null;
      } else {
        boolean hasNextPage = jsonObject.optBoolean("hasNext");
        // optJSONArray gives null when "topicList" is missing. The NullPointerException that
        // length() then throws is caught by the broad catch below, so the method returns null, as
        // it does for a non-1 result or bad JSON.
        JSONArray array = jsonObject.optJSONArray("topicList");
        for (int i = 0, j = array.length(); i < j; i++) {
          JSONObject obj = array.getJSONObject(i);
          TopicModel topic = new TopicModel();
          topic.setHasNextPage(hasNextPage);
          topic.setTopicId(obj.optLong("topicId"));
          topic.setTopicName(obj.optString("topicName"));
          topic.setTopicDesc(obj.optString("topicDesc"));
          topic.setTopicImage1(obj.optString("topicImage1"));
          topic.setTopicImage2(obj.optString("topicImage2"));
          topicList.add(topic);
        }
      }
    } catch (Exception e) {
      topicList = null;
    }
    return topicList;
  }
}
