/*
 * Fills a cascade list, type 2, with hot items fetched page by page, and gives it its own image
 * cache tag.
 */
package co.velsatro.android.activity.fragment.tab;

import co.velsatro.android.model.ItemModel;

import java.util.List;

/**
 * 热门界面
 */
public class HotItemsTabFragment extends BaseCascadeListFragment{

	@Override
	protected List<ItemModel> getItemModelList(int page, int pageSize) {
		return itemService.queryHotItemList(page, pageSize);
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 2;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "HotItemsImageCache";
	}
}
