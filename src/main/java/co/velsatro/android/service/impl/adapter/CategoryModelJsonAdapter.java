package co.velsatro.android.service.impl.adapter;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.model.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryModelJsonAdapter implements ApiConstant {
    /**
     * Returns null when "result" is present and not 1, or when the text is not valid JSON or has no
     * "categoryList" array. A missing "result" counts as success. A missing cid becomes 0 and a
     * missing name an empty string.
     */
    public static List<CategoryModel> convertCategoryJson(String json) {
        List<CategoryModel> ctgList = new ArrayList<CategoryModel>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            int rc = jsonObject.optInt("result", 1);
            if(rc != 1) {
                ctgList = null;
            } else {
                JSONArray array = jsonObject.getJSONArray("categoryList");
                for(int i = 0 ; i < array.length() ; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int cid = obj.optInt("cid");
                    String name =  obj.optString("name");
                    CategoryModel categoryModel = new CategoryModel(cid, name);
                    ctgList.add(categoryModel);
                }
            }
        } catch (JSONException e) {
            ctgList = null;
        }

        return ctgList;
    }
}
