/*
 * Lists the items one user has posted, supplying the base list fragment with a user-scoped paged
 * query, no local cache model, a fixed list type and its own bitmap cache tag.
 */
package co.velsatro.android.activity.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velsatro.android.model.ItemCacheModel;
import co.velsatro.android.model.ItemModel;

import java.util.List;

/**
 * 用户发布内容列表Fragment
 *
 */
public class UserItemInfosFragment extends BaseItemInfoListFragment {
    
    /**
     * Stays 0 until setUserId is called, and is read on every page request.
     */
    private long userId;
    
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflafter, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflafter, container, savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected List<ItemModel> getItemModelList(long lastId, int page, int pageSize) {
        // Passes the paging arguments through unchanged, scoped to userId.
        return itemService.queryUserItems(userId, lastId, page, pageSize);
    }

    @Override
    protected ItemCacheModel getItemModelListByLocal() {
        return null;
    }
    
    @Override
    protected int getTypeOfCascadeItemList() {
        return 6;
    }

    @Override
    protected String getBitmapImageCacheTag() {
        return "UserItemInfosTabFragment";
    }

}
