/*
 * Shows the favorite item list as cascade list type 4. The whole list is fetched in one call
 * whatever page is asked for, and asking for page 1 first empties the items already held.
 */
package co.velsatro.android.activity.fragment.tab;

import co.velsatro.android.model.ItemModel;

import java.util.List;

/**
 * 哇酷精选显示
 */
public class FavoriteItemsTabFragment extends BaseCascadeListFragment {		


	@Override
	protected List<ItemModel> getItemModelList(int page, int pageSize) { 
		// Clearing on page 1 keeps a repeated first load from adding the same favorites twice.
		if (page == 1) {
			allItemList.clear();
		}
		return itemService.queryMyFavoriteItemList();
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 4;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "FavoriteItemsImageCache";
	}
	
	@Override
	protected void resetUI(List<ItemModel> result) {
		super.resetUI(result);
		// After the normal update, an empty result also runs the no-argument resetUI.
		if (result.isEmpty()) { 
			resetUI();
		}
	}
}
