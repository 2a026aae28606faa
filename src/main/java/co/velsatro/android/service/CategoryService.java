/*
 * Declares the lookup of the application's category list, either cache-first or network-first.
 */
package co.velsatro.android.service;

import co.velsatro.android.model.CategoryModel;

import java.util.List;

public interface CategoryService {
	List<CategoryModel> queryAppCategory(boolean isLocal);

}
