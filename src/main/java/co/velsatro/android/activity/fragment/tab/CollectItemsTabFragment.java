/*
 * Lists collected items, choosing the source from cid and the search keyword. A positive cid gives
 * that category's collected items, CATEGORY_COLLECT__ID gives all collected items, and otherwise a
 * non-empty keyword searches the user's collection by user name. When none of these apply, the
 * result is null. Paging starts from a large negative lastId, and the local cache key is offset by
 * the cid.
 */
package co.velsatro.android.activity.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.db.ItemCacheDB;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.ItemCacheModel;
import co.velsatro.android.model.ItemModel;

import java.util.List;

public class CollectItemsTabFragment extends BaseItemInfoListFragment{
	
	public View onCreateView(LayoutInflater inflafter,
			ViewGroup container, Bundle savedInstanceState) {
		// -2: 我的典藏
		setCid(HomeFragmentActivity.CATEGORY_COLLECT__ID);
		// This runs on every view creation, so any cid set earlier is replaced by
		// CATEGORY_COLLECT__ID before the base view is built.
		return super.onCreateView(inflafter, container, savedInstanceState);
	}
	
	@Override
	protected List<ItemModel> getItemModelList(long lastId,int page,int pageSize) {
		// The branches are checked in order: a positive cid first, then the collect id, then the
		// keyword. A keyword is only used when cid matches neither.
		if (getCid()>0) { 
			return itemService.queryCtgCollectItems(getCid(), lastId,page, pageSize);
		}
		else if(getCid()==HomeFragmentActivity.CATEGORY_COLLECT__ID){
			return itemService.queryCollectItemList(lastId,page, pageSize);
		}else if (getKeyWord() != null && !getKeyWord().equals("")) {
			return itemService.searchCollectItems(getKeyWord(), 
					UserSharePrefUtil.getInstance(getActivity()).getUserName(), page, pageSize);
		}
		return null;
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 5;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "CollectItemsTabFragment";
	}

	@Override
	protected void initLastId() {
		// Seeds paging with -100000000 instead of the base default.
		this.lastId = -100000000;
	}
	
	@Override
	protected ItemCacheModel getItemModelListByLocal() {
		// 典藏缓存的键从 999999999 起
		if (getCid()>0) { 
			// For cid 5 the key is 999999999 + 5 = 1000000004, so each category's cache entry is
			// kept apart from the shared entry used for every other cid.
			return ItemCacheDB.getInstance(getActivity()).getItemCache(999999999+getCid());
		}else{
			return  ItemCacheDB.getInstance(getActivity()).getItemCache(999999999);
		}
	}
}
