/*
 * Turns server comment responses into CommentModel objects. Responses carry an optional integer
 * "result", and its absence counts as success. Both list parsers build each entry through
 * convertCommentFromJson: the paged parser passes the page's hasNext flag, and the embedded-array
 * parser passes false.
 */
package co.velsatro.android.service.impl.adapter;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.model.CommentModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentModelJsonAdapter implements ApiConstant {
    /**
     * True only when the text parses and "result" is 1 or absent; any parse error gives false.
     */
    public static boolean convertAddCommentJson(String json) {
        boolean result = false;

        try {
            JSONObject jsonObject = new JSONObject(json);
            int rc = jsonObject.optInt("result", 1);
            if(rc == 1) {
                result = true;
            }
        } catch (JSONException e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns null on a non-1 "result", a parse error or a missing "commentList" array, and a
     * missing "result" counts as success.
     * The page-level "hasNext" flag is copied onto every comment in the page.
     */
    public static List<CommentModel> convertCommentsJson(String json) {
        List<CommentModel> commentList = new ArrayList<CommentModel>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            int rc = jsonObject.optInt("result", 1);
            if(rc != 1) {
                commentList = null;
            } else {
                boolean hasNextPage = jsonObject.optBoolean("hasNext");
                JSONArray array = jsonObject.getJSONArray("commentList");
                for(int i = 0 ; i < array.length() ; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    commentList.add(convertCommentFromJson(obj, hasNextPage));
                }
            }
        } catch (JSONException e) {
            commentList = null;
        }

        return commentList;
    }

    /**
     * Parses a bare JSON array string, such as an item's embedded comments. It never returns null:
     * null or empty input gives an empty list, and a parse error keeps the comments read before
     * the error.
     */
    public static List<CommentModel> convertCommentsJsonArrayStr(String arrayStr) {
        List<CommentModel> commentList = new ArrayList<CommentModel>();

        if(arrayStr != null && !"".equals(arrayStr)) {
            try {
                JSONArray array = new JSONArray(arrayStr);
                for(int i = 0 ; i < array.length() ; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    commentList.add(convertCommentFromJson(obj, false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return commentList;
    }

    /**
     * Missing fields become 0 or an empty string. The "content" value is stored as the sound path,
     * and playback status and position start at 0.
     */
    public static CommentModel convertCommentFromJson(JSONObject obj, boolean hasNextPage) {
        CommentModel commentModel = new CommentModel();
        commentModel.setHasNextPage(hasNextPage);
        commentModel.setUserId(obj.optInt("userId"));
        commentModel.setUserName(obj.optString("userName"));
        commentModel.setUserImage(obj.optString("userImg"));
        commentModel.setPubTime(obj.optString("pubTime"));
        commentModel.setSoundTime(obj.optLong("sTime"));
        commentModel.setSoundPath(obj.optString("content"));
        commentModel.setCommentId(obj.optLong("commentId"));
        commentModel.setPalyStatus(0);
        commentModel.setCurrentPosition(0);
        return commentModel;
    }
}
