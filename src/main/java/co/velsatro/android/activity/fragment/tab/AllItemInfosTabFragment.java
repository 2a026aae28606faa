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

public class AllItemInfosTabFragment extends BaseItemInfoListFragment {

   
    
	@Override
    public View onCreateView(LayoutInflater inflafter, ViewGroup container, Bundle savedInstanceState) {
        // CATEGORY_ALL_ID selects the all-items branches in getItemModelList and
        // getItemModelListByLocal.
        setCid(HomeFragmentActivity.CATEGORY_ALL_ID);
		return super.onCreateView(inflafter, container, savedInstanceState);
    }



	@Override
    protected List<ItemModel> getItemModelList(long lastId ,int page, int pageSize) {
        // A positive cid queries that category and CATEGORY_ALL_ID queries all items. Any other
        // cid runs a keyword search for the stored user name, which ignores lastId. With no
        // keyword it returns null.
        return getCid() > 0 ? itemService.queryCategoryItemList(getCid(),lastId, page, pageSize) 
                            : getCid() == HomeFragmentActivity.CATEGORY_ALL_ID ? itemService.queryAllItemList(lastId,page, pageSize)	
                            		            : (getKeyWord() != null && !getKeyWord().equals("")) ? 
                            		            		itemService.searchAllItems(getKeyWord(),UserSharePrefUtil.getInstance(getActivity()).getUserName(), page, pageSize)
                            		            		: null;
	}



	@Override
	protected ItemCacheModel getItemModelListByLocal() {
        // Any cid that is not positive, including a search, reads the -1 cache.
        return getCid() > 0 ? ItemCacheDB.getInstance(getActivity()).getItemCache(getCid()) : ItemCacheDB.getInstance(getActivity()).getItemCache(-1);
	}



	@Override
	protected int getTypeOfCascadeItemList() {
		return 1;
	}


	@Override
	protected String getBitmapImageCacheTag() {
		// Same tag as AllItemsTabFragment.
		return "AllItemsImageCache";
	}
}
