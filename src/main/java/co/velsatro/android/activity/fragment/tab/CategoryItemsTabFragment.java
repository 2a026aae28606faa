/*
 * Feeds a cascade list with one category's items, set through setCid, and marks the list as type 3
 * with its own image cache tag. Each page request resumes after the id of the last item already
 * held in allItemList.
 */
package co.velsatro.android.activity.fragment.tab;

import co.velsatro.android.model.ItemModel;

import java.util.List;

/**
 * 左邊分類列表右邊列表
 */
public class CategoryItemsTabFragment extends BaseCascadeListFragment{
		
	private int cid; 
	
	public int getCid() {
		return cid;
	}

	public void setCid(int cid) { 
		this.cid = cid;
	}

	@Override
	protected List<ItemModel> getItemModelList(int page, int pageSize) {
		// When nothing is loaded yet, lastId stays 0. Otherwise it takes the id of the newest
		// loaded item, so a list ending at item 812 asks for what follows 812.
		int lastId = 0;
		if (!allItemList.isEmpty()) {
			lastId = allItemList.get(allItemList.size()-1).getItemId().intValue();
		}
		return itemService.queryCategoryItemList(cid, lastId, page, pageSize);
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 3;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "CategoryItemsImageCache";
	}
}
