/*
 * Category tab list: pages come from the item service for the fragment's category id, the cached
 * list is keyed by that id, and it uses its own image-cache tag and type code 3.
 */
package co.velsatro.android.activity.fragment.tab;

import co.velsatro.android.db.ItemCacheDB;
import co.velsatro.android.model.ItemCacheModel;
import co.velsatro.android.model.ItemModel;

import java.util.List;

/**
 * category tab item list page
 */

public class CategoryItemInfosTabFragment extends BaseItemInfoListFragment {

	@Override
	protected List<ItemModel> getItemModelList(long lastId,int page, int pageSize) {
		return itemService.queryCategoryItemList(getCid(),lastId,page,pageSize);
	}

	@Override
	protected ItemCacheModel getItemModelListByLocal() {
		// Looks up the cache entry under the bare cid.
		return ItemCacheDB.getInstance(getActivity()).getItemCache(getCid());
	}
	
	@Override
	protected int getTypeOfCascadeItemList(){
	     return 3;
	}
	
	@Override
	protected String  getBitmapImageCacheTag() {
		return "CategoryItemsImageCache";
	}
}
