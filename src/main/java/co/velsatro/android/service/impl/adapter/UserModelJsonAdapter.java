/*
 * Builds UserModel objects from registration responses, where only a "result" of 1 or none yields
 * a model, and from Weibo profile JSON.
 */
package co.velsatro.android.service.impl.adapter;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModelJsonAdapter implements ApiConstant {
  /**
   * A missing userId gives 0; the name comes from the caller, not the response.
   */
  public static UserModel convertRegUserJson(String json, String userName) {
    UserModel model = null;
    try {
      JSONObject jsonObject = new JSONObject(json);
      int rc = jsonObject.optInt("result", 1);
      if (rc == 1) {
        int userId = jsonObject.optInt("userId");
        model = new UserModel(userId, userName);
      }
    } catch (JSONException e) {
      model = null;
    }
    return model;
  }

  /**
   * Same as the two-argument form, but with an empty name.
   */
  public static UserModel convertRegUserJson(String json) {
    UserModel model = null;
    try {
      JSONObject jsonObject = new JSONObject(json);
      int rc = jsonObject.optInt("result", 1);
      if (rc == 1) {
        int userId = jsonObject.optInt("userId");
        model = new UserModel(userId, "");
      }
    } catch (JSONException e) {
      model = null;
    }
    return model;
  }

  /**
   * Reads the profile's id, avatar URL and screen name with no "result" check. Missing fields
   * become empty strings, and only a parse error gives null.
   */
  public static UserModel convertWeiboUserJson(String jsonStr) {
    UserModel userModel = new UserModel();
    try {
      JSONObject jsonObject = new JSONObject(jsonStr);
      userModel.setWeiboId(jsonObject.optString("idstr"));
      userModel.setWeiboImg(jsonObject.optString("profile_image_url"));
      userModel.setWeiboNick(jsonObject.optString("screen_name"));
    } catch (JSONException e) {
      userModel = null;
    }
    return userModel;
  }
}
