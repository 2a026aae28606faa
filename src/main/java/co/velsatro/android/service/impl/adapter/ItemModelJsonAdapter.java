/*
 * Turns server item responses into models: a bare success check, paged item lists, and upload
 * settings read into CollectModel. Each item in a list is marked liked from the local favorites
 * database and carries comments parsed by CommentModelJsonAdapter. Each parser treats a missing
 * integer "result" as success.
 */
package co.velsatro.android.service.impl.adapter;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.db.FavoriteItemDB;
import co.velsatro.android.model.CollectModel;
import co.velsatro.android.model.ItemModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemModelJsonAdapter implements ApiConstant {
    /**
     * True only when the text parses and "result" is 1 or absent.
     */
    public static boolean convertRcJson(String json) {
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
     * Returns null on a non-1 "result", a parse error or a missing "itemList" array. The favorites
     * database is opened before parsing, so each item's like flag reflects local favorites at parse
     * time.
     */
    public static List<ItemModel> convertItemsJson(Context context, String json, boolean isCollect) {
        List<ItemModel> itemList = new ArrayList<ItemModel>();
        FavoriteItemDB favoriteItemDB = FavoriteItemDB.getInstance(context);

        try {
            JSONObject jsonObject = new JSONObject(json);
            int rc = jsonObject.optInt("result", 1);
            if(rc != 1) {
                itemList = null;
            } else {
                // Every item in a page carries this page-level flag.
                boolean hasNextPage = jsonObject.optBoolean("hasNext");
                JSONArray array = jsonObject.getJSONArray("itemList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ItemModel itemModel = new ItemModel();
                    itemModel.setHasNextPage(hasNextPage);
                    // Collected items get their ids shifted into a separate range
                    if(isCollect) {
                        // For example, itemId 42 becomes 100000042, and that shifted id is also
                        // the one checked against favorites below.
                        itemModel.setItemId(obj.optInt("itemId") + 100000000);
                    } else {
                        itemModel.setItemId(obj.optInt("itemId"));
                    }
                    itemModel.setItemIid(obj.optLong("itemIid"));
                    itemModel.setTitle(obj.optString("title"));
                    itemModel.setImgUrl(obj.optString("imgUrl"));
                    // A missing imgRatio gives NaN, since that is optDouble's default.
                    itemModel.setImgRatio(obj.optDouble("imgRatio"));
                    itemModel.setShares(obj.optInt("shares"));
                    itemModel.setLikes(obj.optInt("likes"));
                    itemModel.setOuterUrl(obj.optString("outerUrl"));
                    itemModel.setPrice(obj.optString("price"));
                    itemModel.setCategoryId(obj.optInt("ctgId", 0));
                    itemModel.setUserId(obj.optLong("userId", 0));
                    // Unlike the other strings, a missing user name or image stays null rather
                    // than becoming empty.
                    itemModel.setUserName(obj.optString("userName", null));
                    itemModel.setUserImage(obj.optString("userImage", null));
                    itemModel.setSoundPath(obj.optString("sPath"));
                    itemModel.setSoundTime(obj.optLong("sTime"));
                    // "cmts" holds the comments as JSON array text (org.json's optString turns a
                    // nested array into its text). When the key is absent, the empty string gives
                    // an empty list.
                    itemModel.setCommentList(CommentModelJsonAdapter.convertCommentsJsonArrayStr(obj.optString("cmts")));
                    itemModel.setLike(favoriteItemDB.isMyFavoriteItem(itemModel.getItemId()));
                    itemList.add(itemModel);
                }
            }
        } catch (JSONException e) {
            itemList = null;
        }

        return itemList;
    }

    /**
     * Returns null when "result" is present and not 1, or when the text does not parse. Otherwise
     * each missing field becomes an empty string, and the token is read from key "t".
     */
    public static CollectModel covertCollectJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int rc = jsonObject.optInt("result", 1);
            if(rc != 1) {
                return null;
            }
            CollectModel collectModel = new CollectModel();
            collectModel.setBaseUrl(jsonObject.optString("baseUrl", ""));
            collectModel.setKey(jsonObject.optString("key", ""));
            collectModel.setToken(jsonObject.optString("t", ""));
            collectModel.setBucket(jsonObject.optString("bucket", ""));
            return collectModel;
        } catch (JSONException ignored) {}
        return null;
    }
}
