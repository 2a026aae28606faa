/*
 * Supplies all items to the cascade list page by page, using the id of the last item already
 * loaded as the cursor, or 0 when none are loaded.
 */
package co.velsatro.android.activity.fragment.tab;

import co.velsatro.android.model.ItemModel;

import java.util.List;

public class AllItemsTabFragment extends BaseCascadeListFragment {

	@Override
	protected List<ItemModel> getItemModelList(int page, int pageSize) {
		
		int lastId = allItemList.isEmpty() ? 0 : allItemList.get(allItemList.size() - 1).getItemId().intValue();
		return itemService.queryAllItemList(lastId,page, pageSize);
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 1;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "AllItemsImageCache";
	}
}
