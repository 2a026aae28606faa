/*
 * Loads the category list as JSON, from either the local category database or the remote API. Any
 * copy fetched from the network is written back to the database, and the JSON is then converted
 * into CategoryModel objects.
 */
package co.velsatro.android.service.impl;

import android.content.Context;

import co.velsatro.android.db.CategoryDB;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.CategoryModel;
import co.velsatro.android.restful.api.CategoryRestfulApiRequester;
import co.velsatro.android.service.CategoryService;
import co.velsatro.android.service.impl.adapter.CategoryModelJsonAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryServiceImpl implements CategoryService {
	private Context context;
	
	public CategoryServiceImpl(Context context) {
		this.context = context;
	}

	/**
	 * 获取系统分类列表
	 * 
	 * @param isLocal
	 *            是否获取本地缓存数据（true优先取本地数据，false优先取网络数据）
	 */
	@Override
	public List<CategoryModel> queryAppCategory(boolean isLocal) {
		String json;
		if (isLocal) {
			json = CategoryDB.getInstance(context).getCategoryJson();
			// A missing cache entry, or the stored failure sentinel, falls back to the network.
			// isLocal is cleared so that the fetched JSON is saved further down.
			if (json == null || json.equals("connection_fail")) {
				json = CategoryRestfulApiRequester.queryAppCtg(context);
				isLocal = false;// 设为否，则更新数据
			}
			// If both sources fail, an empty list is returned rather than null. Callers can
			// iterate the result without a null check.
			if (json == null || json.equals("connection_fail")) {
				return new ArrayList<CategoryModel>();
			}
		} else {
			json = CategoryRestfulApiRequester.queryAppCtg(context);
			if (json == null || json.equals("connection_fail")) {
				return new ArrayList<CategoryModel>();
			}
		}
		if (!isLocal) {
			// The JSON is saved under the tag id kept in user preferences, so the next cache-first
			// call finds it.
			CategoryDB.getInstance(context).addOrUpdateCategories(UserSharePrefUtil.getInstance(context).getTagId(context), json);
		}
		return CategoryModelJsonAdapter.convertCategoryJson(json);
	}

}
