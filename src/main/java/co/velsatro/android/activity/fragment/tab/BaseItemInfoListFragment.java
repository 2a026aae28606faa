/*
 * Shows a pull-to-refresh list of items and leaves four things to subclasses: where a page of
 * items comes from, where a cached list comes from, the image-cache tag and a type code for the
 * adapter. onCreateView builds the list and adapter and starts a first RefreshTask, which may read
 * the local cache first; a pull gesture starts a network-only refresh, and reaching the bottom
 * starts a MoreTask that appends the next page. Each task cancels the other before it starts, so
 * only one load result applies at a time. The tasks share lastId, page and itemList as the paging
 * cursor. Scrolling frees bitmaps that are far off screen, and media-service broadcasts tagged
 * with this fragment update the play state of matching items or comments.
 */
package co.velsatro.android.activity.fragment.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.activity.adapter.ItemInfoAdapter;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.db.ItemCacheDB;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemCacheModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.model.SoundModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.ui.control.PullToRefreshListView;
import co.velsatro.android.utils.BitmapImageCache;

import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemInfoListFragment extends BaseFragment implements AppConstant {
	
	/**
	 * Id of the last item in the most recently loaded page; it is passed to getItemModelList as
	 * the paging cursor and set back to 0 by initLastId at each refresh.
	 */
	protected long lastId = 0;
	private int cid;
	/**
	 * Page number for the next fetch. It is reset to 1 on refresh and goes up by one after each
	 * non-empty load, so after the first page loads it is 2.
	 */
	private int page = 1;
	private int pageSize = 30;
	/**
	 * The first load on view creation tries the local cache; a pull gesture or refreshPage() sets
	 * this to false so later refreshes go straight to getItemModelList.
	 */
	private boolean isLocal = true;
	/**
	 * List position to scroll to after a refresh; it is nonzero only when a cached list supplies
	 * it.
	 */
	private int selectedId = 0;
	private ItemInfoAdapter adapter;
	private BitmapImageCache bitmapImageCache;
	protected List<ItemModel> itemList;
	private PullToRefreshListView pullToRefreshListView;
	private String keyWord;
	public Oauth2AccessToken accessToken;
	private RefreshTask refreshTask;
	private MoreTask moreTask;
	protected ItemService itemService;
	private Handler handler;
	/**
	 * Image urls of the previous list that were absent from the list that replaced it; the next
	 * refresh frees these bitmaps.
	 */
	private List<String> refreshimgUrls;
	
	/**
	 * Created on first registerReceiver and kept for unregistering in onDestroy.
	 */
	private MediaPlayerBroadCastReceiver mediaPlayerBroadCastReceiver = null;
	
	/**
	 * When scrolling stops, frees the bitmaps of items lying more than recyclePageSize positions
	 * outside the visible rows, keeping any image also used inside that window.
	 */
	protected PullToRefreshListView.OnScrollListener listOnScrollListener = new PullToRefreshListView.OnScrollListener() {
		
	    private int firstVisibleItem;
	    private int visibleItemCount;
	    private int totalItemCount;
	    private final int recyclePageSize = 10;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			 
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				 List<String> imageUrls =getRecycleImgUrls(recyclePageSize);
				 bitmapImageCache.recycleBitmaps(imageUrls);
			 }
		}
 
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			  this.firstVisibleItem = firstVisibleItem;
			  this.visibleItemCount = visibleItemCount;

			  // Stored two below the reported count; getRecycleImgUrls uses this value as the
			  // upper end of the item range.
			  this.totalItemCount = totalItemCount-2;
		}

		  // Collects image urls of items far enough outside the visible window to be recycled
		  private List<String> getRecycleImgUrls(int pageSize) {
			  int firstIndex = 0;
			  // Example: firstVisibleItem 25, visibleItemCount 5, stored total 58 and pageSize 10
			  // give firstIndex 15 and endIndex 40. Items 0..13 and 41..57 are recycle candidates,
			  // and 15..39 are kept.
			  int endIndex = firstVisibleItem+visibleItemCount+pageSize;
			  if(firstVisibleItem-pageSize>0)  {
				  firstIndex = firstVisibleItem-pageSize;
			  }
			  if(endIndex>=totalItemCount) {
				  endIndex = totalItemCount;
			  }
			  List<ItemModel> recycleList = new ArrayList<ItemModel>();
			  // When the window starts at index 0, nothing above it is recycled.
			  if(firstIndex>0) {
				  recycleList.addAll(getItems(0,firstIndex-1));
			  }
			  
			  recycleList.addAll(getItems(endIndex+1,totalItemCount));
			  List<ItemModel> showList = new ArrayList<ItemModel>();
			  showList.addAll(getItems(firstIndex,endIndex));
			  
			  // Only urls not also used by an item in the kept window are returned.
			  return getRecycleImgUrl(recycleList,showList);
			 }
	};
	
	 /**
	  * Key for the shared BitmapImageCache instance; the adapter receives it too.
	  */
	 protected abstract String getBitmapImageCacheTag();

	 /**
	  * Passed unchanged to ItemInfoAdapter.
	  */
	 protected abstract int getTypeOfCascadeItemList();
	 
	 /**
	  * Called from the tasks' doInBackground, off the main thread. A null return is treated as a
	  * failed load. On a non-empty list, isHasNextPage of the first element decides the bottom
	  * state, and the last element's id becomes lastId.
	  */
	 protected abstract List<ItemModel> getItemModelList(long lastId,int page, int pageSize);
	 
	 /**
	  * A null model, or a model whose list is null, makes RefreshTask fall back to
	  * getItemModelList.
	  */
	 protected abstract ItemCacheModel getItemModelListByLocal();
	 
	 protected int getCid() {
		return cid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	public String getKeyWord() {
		return keyWord;
	}
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
	public Oauth2AccessToken getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}
	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstanceState) {
		View rootView = layoutInflater.inflate(R.layout.item_info_list_fragment, viewGroup, false);
		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.item_list_view);
		// Fresh list per view creation; the adapter starts with this same instance, and the tasks
		// later replace both together.
		itemList = new ArrayList<ItemModel>();
		refreshimgUrls = new ArrayList<String>();
		itemService = new ItemServiceImpl(getActivity());
		bitmapImageCache =  BitmapImageCache.getInstance(getActivity(),getBitmapImageCacheTag());
		handler = new Handler();
		adapter = new ItemInfoAdapter(getActivity(),itemList,handler,bitmapImageCache,this.getCid(),getTypeOfCascadeItemList(),getBitmapImageCacheTag(),pullToRefreshListView, BaseItemInfoListFragment.this);
		pullToRefreshListView.setAdapter(adapter);
		
		pullToRefreshListView.setScrollListener(listOnScrollListener);
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before refreshing so that a user pull bypasses the cache.
				isLocal = false;
				BaseItemInfoListFragment.this.onRefresh();
			}
		});
		
		pullToRefreshListView.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {
			@Override
			public void onRefresh() {
				BaseItemInfoListFragment.this.onMore();
			}
		});
		// Shows the refresh header without firing the listener; the following direct call loads
		// with isLocal still true, so the first load may come from the cache.
		pullToRefreshListView.onRefreshWithOutListener();
		onRefresh();
		// Paired with unRegisterReceiver in onDestroy.
		registerReceiver();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume so the token reflects any change made while the fragment was
		// paused.
		accessToken = AccessTokenKeeper.readAccessToken(getActivity());
	}
	

	
	/**
	 * Hides the host's refresh button and starts its page loading bar; it does this only for the
	 * two known host activity types and does nothing when detached.
	 */
	private void showHomeRefreshPrgBar() {
		 if(getActivity()!=null) {
			 if(getActivity() instanceof HomeFragmentActivity) {
				 HomeFragmentActivity homeFragmentActivity  = (HomeFragmentActivity)getActivity();
				 homeFragmentActivity.getRefreshBtn().setVisibility(View.GONE);
				 homeFragmentActivity.getPagePrgLoadingBar().start();
    		 }
    		 else if(getActivity() instanceof UserItemInfoFragmentActivity) {
    			 UserItemInfoFragmentActivity userItemsFragmentActivity = (UserItemInfoFragmentActivity)getActivity();
    			
				 userItemsFragmentActivity.getRefreshBtn().setVisibility(View.GONE);
				 userItemsFragmentActivity.getPagePrgLoadingBar().start();
    		 }
		 }
	}
	
	private void hideHomeRefreshPrgBar() {
		 if(getActivity()!=null) {
			 if(getActivity() instanceof HomeFragmentActivity) {
				 HomeFragmentActivity homeFragmentActivity  = (HomeFragmentActivity)getActivity();
				 homeFragmentActivity.getRefreshBtn().setVisibility(View.VISIBLE);
				 homeFragmentActivity.getPagePrgLoadingBar().hide();
    		 }
    		 else if(getActivity() instanceof UserItemInfoFragmentActivity) {
    			 UserItemInfoFragmentActivity userItemsFragmentActivity = (UserItemInfoFragmentActivity)getActivity();
				 userItemsFragmentActivity.getRefreshBtn().setVisibility(View.VISIBLE);
				 userItemsFragmentActivity.getPagePrgLoadingBar().hide();
    		 }
		 }
	}
	
	protected void initLastId(){
		lastId= 0;
	}
	
	/**
	 * Cancels both running tasks before starting, so a late MoreTask result cannot append onto the
	 * list a refresh is replacing.
	 */
	private void onRefresh() {

		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		if (moreTask != null && moreTask.getStatus() != AsyncTask.Status.FINISHED) {
			moreTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.execute(isLocal);
	}
	
	/**
	 * Same mutual cancellation as onRefresh, applied in the opposite order.
	 */
	private void onMore() {
		if (moreTask != null && moreTask.getStatus() != AsyncTask.Status.FINISHED) {
			moreTask.cancel(true);
		}
		
		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		moreTask = new MoreTask();
		moreTask.execute();
	}
	
	/**
	 * Fetches the page after lastId and appends it to the current list.
	 */
	private class MoreTask extends AsyncTask<Void, Void, List<ItemModel>> {

		@Override
		protected void onPreExecute() {
			showHomeRefreshPrgBar();
		}

		@Override
		protected List<ItemModel> doInBackground(Void... params) {
			return getItemModelList(lastId,page,pageSize);
		}

		@Override
		protected void onPostExecute(List<ItemModel> result) {
			hideHomeRefreshPrgBar();
			if (result != null) {
				if (result.isEmpty()) {
					BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
				} else {
				// Builds a new combined list instead of appending to itemList in place, then
				// points the adapter and itemList at it.
				List<ItemModel> tempList = new ArrayList<ItemModel>();
				tempList.addAll(BaseItemInfoListFragment.this.itemList);
				tempList.addAll(result);
				BaseItemInfoListFragment.this.adapter.setItemList(tempList);
				BaseItemInfoListFragment.this.adapter.notifyDataSetInvalidated();
				BaseItemInfoListFragment.this.adapter.notifyDataSetChanged();
				// The bottom state is given as 0 while more pages exist and as 3 when the first
				// result item reports no next page.
				if(result.get(0).isHasNextPage()) {
					BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
				}
				else {
					BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(3);
				}
				
				// Advances the cursor; after appending a page that ends with item id 500, lastId
				// becomes 500 and page goes from 2 to 3.
				lastId = result.get(result.size()-1).getItemId().intValue();
				BaseItemInfoListFragment.this.page = BaseItemInfoListFragment.this.page+1;
				BaseItemInfoListFragment.this.itemList = tempList;
				}
			}
			else {
				BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
			}
			// Saves after every load attempt, including empty and failed ones.
			savePage();
		}
	}
	
	/**
	 * Replaces the whole list, with the Boolean parameter choosing cache-first or network-only
	 * loading.
	 */
	private class RefreshTask extends AsyncTask<Boolean, Void, List<ItemModel>> {

		@Override
		protected void onPreExecute() {
			// Paging state is reset on the main thread before doInBackground reads lastId and
			// page, so a refresh always fetches from the start.
			selectedId = 0;
			initLastId();
			page = 1;	
			showHomeRefreshPrgBar();	
			// Frees the bitmaps recorded by the previous refresh as no longer shown.
			if(refreshimgUrls!=null&&!refreshimgUrls.isEmpty()&&refreshimgUrls.size()>0) {
				BaseItemInfoListFragment.this.bitmapImageCache.recycleBitmaps(refreshimgUrls);
			}
		}

		@Override
		protected List<ItemModel> doInBackground(Boolean...params) {
			  // The value of isLocal at the moment execute was called, not the field's later
			  // value.
			  boolean isLocal = params[0];
			  if(isLocal) {
				  ItemCacheModel  itemCacheModel = getItemModelListByLocal();
				  if (itemCacheModel != null) {
						// Written on the background thread and read in onPostExecute to restore
						// the cached scroll position.
						selectedId = itemCacheModel.getSelectedId();

						List<ItemModel> list =itemCacheModel.getList() ;
						if(list!=null) {
							return list;
						}
						else {
							// A cached model without a list gives no position to restore, so the
							// position is cleared before fetching.
							selectedId = 0;
							return getItemModelList(lastId,page,pageSize);
						}
					}
					else {
					   return getItemModelList(lastId,page,pageSize);
					}
				}
				else {
					return getItemModelList(lastId,page,pageSize);	
				}
				
			}

		@Override
		protected void onPostExecute(List<ItemModel> result) {
			BaseItemInfoListFragment.this.pullToRefreshListView.onRefreshComplete(true);
			hideHomeRefreshPrgBar();
			if (result != null) {
				if(result.isEmpty()) {
					// On an empty result the adapter and itemList hold nothing, and lastId and page
					// keep the values onPreExecute reset.
					itemList = result;
					BaseItemInfoListFragment.this.adapter.setItemList(result);
					BaseItemInfoListFragment.this.adapter.notifyDataSetInvalidated();
					BaseItemInfoListFragment.this.adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), R.string.no_content,Toast.LENGTH_LONG).show();
					BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
				}
				else{
					// Computed against the old itemList before it is replaced; these bitmaps are
					// freed at the start of the next refresh, not now.
					refreshimgUrls = getRecycleImgUrl(itemList,result);
					BaseItemInfoListFragment.this.adapter.setItemList(result);
					BaseItemInfoListFragment.this.adapter.notifyDataSetInvalidated();
					BaseItemInfoListFragment.this.adapter.notifyDataSetChanged();
					if(result.get(0).isHasNextPage()) {
						BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
					}
					else {
						BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(3);
					}
					// Restores the cached position; for network loads selectedId is 0, so the list
					// shows its top.
					BaseItemInfoListFragment.this.pullToRefreshListView.setSelection(selectedId);
					lastId = result.get(result.size()-1).getItemId().intValue();
					page = page+1;
					itemList = result;
				}
			}else {
				BaseItemInfoListFragment.this.pullToRefreshListView.onBottomRefreshComplete(0);
			}
		}
	}
	
	/**
	 * Every image url of the current list, as built by getImageURL.
	 */
	protected List<String> getAllImageURL() {
		return getImageURL(0,itemList.size());
	}
	
	/**
	 * For each recycle item, adds its image url with the size suffix unless any shown item has the
	 * same base url. It also adds each commenter image not found among the shown items'
	 * commenters. A null or empty recycleList gives an empty list, and urls shared by several
	 * recycle items can appear more than once.
	 */
	public  List<String> getRecycleImgUrl(List<ItemModel> recycleList,List<ItemModel> showList) {
		List<String> imgUrls = new ArrayList<String>();
		 if(recycleList==null||recycleList.isEmpty()) {
			return imgUrls; 
		 } 
		  for(int i = 0; i <recycleList.size(); i++) {
			  ItemModel itemModel=  recycleList.get(i);
			  if(!isExitItemImg(itemModel,showList)) {
			    // The suffix is added here only; the lookup in isExitItemImg compares base urls.
			    imgUrls.add(itemModel.getImgUrl()+"_310x310.jpg");
			  }
			  if(itemModel.getCommentList()!=null&&!itemModel.getCommentList().isEmpty()) {
					int k = itemModel.getCommentList().size();
					for(int j = 0; j <k; j++) {
						String userImg = itemModel.getCommentList().get(j).getUserImage();
						if(!isExitUserImg(userImg,showList)) {imgUrls.add(userImg);}
					}
			  }
		  }

		return imgUrls;
	}
	
	 /**
	  * Linear search by equals on each list item's image url, so those urls must be non-null.
	  */
	 private  boolean isExitItemImg(ItemModel model,List<ItemModel> itemList) {
		 boolean found = false;
		 for(int i = 0,j = itemList.size(); i <j; i++) {
			  ItemModel itemModel = itemList.get(i);
			  if(itemModel.getImgUrl().equals(model.getImgUrl())) {
				  found = true;
				  break;
			  }
		  }
		 return found;
	 }
	 
	 /**
	  * Searches the comment lists of every item; userImg must be non-null because equals is called
	  * on it.
	  */
	 private  boolean isExitUserImg(String userImg,List<ItemModel> itemList) {
		 boolean found = false;
		 for(int i = 0,j = itemList.size(); i <j; i++) {
			  ItemModel itemModel = itemList.get(i);
			  if(itemModel.getCommentList()!=null&&!itemModel.getCommentList().isEmpty()) {
					int k = itemModel.getCommentList().size();
					for(int h = 0; h <k; h++) {
						
						if(userImg.equals(itemModel.getCommentList().get(h).getUserImage())) {
						   found  = true;
						   break;
						}
					}
			  }
		  }
		 return found;
	 }
	
	
	/**
	 * A start-inclusive, end-exclusive index range over itemList.
	 */
	protected List<String> getImageURL(int begin,int end) {
		// Indices must lie within itemList's size; begin >= end returns an empty list.
		List<String> imgUrls = new ArrayList<String>();
		for(int i = begin; i <end; i++) {
			  ItemModel itemModel = itemList.get(i);
			  imgUrls.add(itemModel.getImgUrl()+"_310x310.jpg");
			  if(itemModel.getCommentList()!=null&&!itemModel.getCommentList().isEmpty()) {
					int k = itemModel.getCommentList().size();
					for(int j = 0; j <k; j++) {
						imgUrls.add(itemModel.getCommentList().get(j).getUserImage());
					}
			  }
		}
		return imgUrls;
	}
	
	protected List<ItemModel> getItems(int begin,int end) {
		// Same start-inclusive, end-exclusive rule as getImageURL; begin >= end gives an empty
		// list.
		List<ItemModel> items = new ArrayList<ItemModel>();
		for(int i = begin; i <end; i++) {
			  ItemModel itemModel = itemList.get(i);
			  items.add(itemModel);
		}
		return items;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No result comes back to a fragment that has left its activity.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		// Posted with a 300 ms delay through the handler created in onCreateView.
		recycleAllBitmapImages();
		unRegisterReceiver();
	}
	
	@Override
	public void refreshPage() {
		page = 1;
		isLocal = false;
		pullToRefreshListView.setSelection(0);	
		pullToRefreshListView.onRefreshWithOutListener();
		pullToRefreshListView.onRefresh();
	}
	/**
	 * Like refreshPage(), but it calls onRefresh directly and lets the caller choose whether the
	 * cache is read first.
	 */
	public void refreshPage(boolean isLocal) {
		page = 1;
		this.isLocal = isLocal;
		pullToRefreshListView.setSelection(0);	
		pullToRefreshListView.onRefreshWithOutListener();
		onRefresh();
	}
	
	@Override
	public void recycleAllBitmapImages() {
			// Requires onCreateView to have run, since handler and bitmapImageCache are created
			// there.
			handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bitmapImageCache.recycleBitmaps(getAllImageURL());
			}}, 300);
	}
	
	public void savePage() {
		// Java groups this as (not a UserItemInfosFragment and cid > 0) or cid is CATEGORY_ALL_ID
		// or cid is CATEGORY_COLLECT__ID.
		if(!(this instanceof UserItemInfosFragment) && getCid()>0 || getCid()==HomeFragmentActivity.CATEGORY_ALL_ID || getCid()==HomeFragmentActivity.CATEGORY_COLLECT__ID) {
			ItemCacheModel  itemCacheModel = new  ItemCacheModel();
			if(getCid()>0) {
				if(this instanceof AllItemInfosTabFragment) {
					itemCacheModel.setId(getCid());
				}
				else if(this instanceof CollectItemsTabFragment) {
					// Offsets a collect tab's key so that it differs from the key of an all-items
					// tab with the same positive cid.
					itemCacheModel.setId(getCid()+999999999);
				}
			}
			else {
				if(this instanceof AllItemInfosTabFragment) {
					itemCacheModel.setId(-1);
				}
				else if(this instanceof CollectItemsTabFragment) {
					itemCacheModel.setId(999999999);
				}
			}
			// Stored as selectedId so that a later cache-first refresh scrolls back to this row.
			itemCacheModel.setSelectedId(pullToRefreshListView.getFirstVisiblePosition());
			itemCacheModel.setList(itemList);
			// Adds or updates the single entry under the key chosen above.
			ItemCacheDB.getInstance(getActivity()).addOrUpdateItemCache(itemCacheModel);
		}
		
	}
	
	@Override
	public void restorePage(int delay) {

	}
	
	
	private void registerReceiver() {
		if (mediaPlayerBroadCastReceiver == null) {
			mediaPlayerBroadCastReceiver = new MediaPlayerBroadCastReceiver();
		}
		// The action string is that prefix joined with the package name.
		IntentFilter intentFilter = new IntentFilter("co_velsatro_media_service" + getActivity().getPackageName());
		getActivity().registerReceiver(mediaPlayerBroadCastReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		if (mediaPlayerBroadCastReceiver != null) {
			// The receiver is only created inside registerReceiver, so a non-null field means it
			// was registered.
			getActivity().unregisterReceiver(mediaPlayerBroadCastReceiver);
		}
	}
	@Override
	public void onPause() {
		super.onPause();	
		// Asks MediaService to pause, identifying this fragment by toString(), the same string the
		// receiver matches against receiverTAG.
		Intent intent = new Intent(getActivity(), MediaService.class);
		intent.putExtra("serviceStatus", MediaService.SOUND_OS_PAUSE);
		intent.putExtra("serviceTAG", this.toString());
		getActivity().startService(intent);
	}

	/**
	 * Type 1 searches items and any other type searches comments. The first entry whose sound path
	 * equals audioPath gets the new status and position, and then the method stops. Play and
	 * loading views found by tag are updated directly; if either is missing, the whole adapter is
	 * refreshed instead.
	 */
	private void updateItemList(int type,int status,int currPosition,String audioPath) {
		if (type == 1) {
			ImageView play = (ImageView) pullToRefreshListView.findViewWithTag(audioPath + "play"  + "item");
			ImageProgressBar loading = (ImageProgressBar) pullToRefreshListView.findViewWithTag(audioPath + "loading" +  "item");

			// An empty list has nothing to update, even if tagged views exist.
			if(itemList==null||itemList.isEmpty()) {
				return;
			}
			for (int i = 0,j = itemList.size(); i < j; i++) {
				if (audioPath.equals(itemList.get(i).getSoundPath())) {
					itemList.get(i).setPalyStatus(status);
					itemList.get(i).setCurrentPosition(currPosition);
		
					if (play != null && loading != null) {
						adapter.updatePlayView(type, status, play, loading);
					}else {
						adapter.notifyDataSetChanged();
					}
					return;
				}
			}
		} else {
			
			if (itemList == null || itemList.isEmpty()) {
				return;
			}
			ImageView play = (ImageView) pullToRefreshListView.findViewWithTag(audioPath + "play" + "comment");
			ImageProgressBar loading = (ImageProgressBar) pullToRefreshListView.findViewWithTag(audioPath + "loading" + "comment");

			for (int i = 0, j = itemList.size(); i < j; i++) {

				List<CommentModel> commlist = itemList.get(i).getCommentList();
				if (commlist == null || commlist.isEmpty()) {
					continue;
				}
				for (int h = 0, s = commlist.size(); h < s; h++) {
					if (audioPath.equals(commlist.get(h).getSoundPath())) {
						commlist.get(h).setPalyStatus(status);
						commlist.get(h).setCurrentPosition(currPosition);
						
						if (play != null && loading != null) {
							adapter.updatePlayView(type, status, play, loading);
						}else {
							adapter.notifyDataSetChanged();
						}
						return;
					}
				}
			}
		}
	}
	
	public class MediaPlayerBroadCastReceiver extends BroadcastReceiver {
		
		private SoundModel currSoundModel = null;
		private int status ;
		private int soundType;
		private int currPosition;
		private String tag;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other fragments carry a different tag and are ignored.
			tag = intent.getStringExtra("receiverTAG");
			if(tag!=null) {
				if(tag.equals(BaseItemInfoListFragment.this.toString())){
					
					// Missing extras default to SOUND_INIT, type 1 and position 0. receiverModel
					// must be present.
					status = intent.getIntExtra("receiverStatus", MediaService.SOUND_INIT);
					soundType = intent.getIntExtra("receiverType", 1);
					currSoundModel = (SoundModel) intent.getSerializableExtra("receiverModel");
					currPosition = intent.getIntExtra("receiverPosition", 0);
	
					// Throws if the model extra is absent, because getSoundPath is called on it.
					updateItemList(soundType,status,currPosition,currSoundModel.getSoundPath());
				}
			}
			
			
			}
	}

}
