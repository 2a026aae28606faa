/*
 * Lists the items of one topic, whose id must be set with setTopicId before the list loads. Each
 * page is requested from the service by topic id, last id, page and page size, and the list is
 * marked as type 7 with its own image cache tag. No local cache is offered, since
 * getItemModelListByLocal returns null. The view creation and state saving overrides only pass
 * through to the base class.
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
 * 专题物品列表
 */
public class TopicItemInfosFragment extends BaseItemInfoListFragment{
	
	/**
	 * Read by getItemModelList on every page request.
	 */
	private long topicId;


	

	
	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	@Override
	public View onCreateView(LayoutInflater inflafter,
			ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflafter, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected List<ItemModel> getItemModelList(long lastId,int page,int pageSize) {
		return itemService.queryTopicItems(topicId, lastId, page, pageSize);
	}

	@Override
	protected int getTypeOfCascadeItemList() {
		return 7;
	}

	@Override
	protected String getBitmapImageCacheTag() {
		return "TopicItemInfosFragment";
	}

	@Override
	protected ItemCacheModel getItemModelListByLocal() {
		return null;
	}
	
}
