/*
 * Shows one item's detail page as the header of a pull-to-refresh list whose rows are that item's
 * comments, loaded page by page on background tasks through ItemService. onCreate sizes the image
 * box, prepares data and registers a broadcast receiver. onCreateView then builds the header and
 * starts the first comment load. Playback of the item's sound and of comment sounds is delegated
 * to MediaService through intents tagged with this fragment's toString(); the receiver uses the
 * same tag to update only this fragment's play button or comment rows. Bitmaps loaded through a
 * per-item BitmapImageCache tag are tracked so that off-screen avatars are recycled on idle scroll
 * and all are recycled in onDestroyView.
 */
package co.velsatro.android.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.ItemWebActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.activity.fragment.adapter.DetailCommentAdapter;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.model.SoundModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.ui.control.PullToRefreshListView;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.LogUtil;
import co.velsatro.android.utils.PhoneUtil;
import co.velsatro.android.utils.StringBundleUtil;
import co.velsatro.android.utils.TouchUtil;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ItemFragment extends Fragment implements AppConstant{
	private PullToRefreshListView mPullRefreshListView;
	private TextView                  goToItemShopText;
	private ImageView  				  itemImage;
	private TextView                  itemTitleText;
	private TextView                  priceText;
	private ImageView				  userImg;
	private TextView                  userName;
	private LinearLayout              userBox;
	private ImageButton 			  playBtn;
	private ImageButton  			  transmitBtn;
	private ImageButton  			  collectBtn;
	private TextView     			  collectText;
	private ImageProgressBar		  proBar;
	private RelativeLayout imageBox;
	/**
	 * Fallback box size in pixels, kept when the display lookup in onCreate throws before the
	 * width is computed.
	 */
	private int imageBoxWidth = 300;
	private int imageBoxHeight = 300;

	/**
	 * The item id is appended in the constructor, so every item uses its own tag for
	 * BitmapImageCache.getInstance and for the comment adapter.
	 */
	public String BITMAP_CACHE_ITEM_FRAGMENT_TAG="ItemFragmentBitmapCache";
	/**
	 * URLs of the item image and the poster's avatar, recycled in onDestroyView and cleared in
	 * onDestroy; duplicates are skipped on insert.
	 */
	private List<String> imgUrls=null;
	private String priceStr="";
	private String userNameStr="";
	
	
	private List<CommentModel>     commentList;
	private DetailCommentAdapter   detailCommentAdapter;
	private ItemService            itemService;
	private Handler                mHandler;
	/**
	 * Every comment load task started here, kept so that onDestroy can cancel them all.
	 */
	private List<AsyncTask< ? , ? , ? >>asyncTaskList;
	private Typeface typeface;
	/**
	 * Next comment page to request, starting at 1; it advances only when a load returns a
	 * non-empty list.
	 */
	private int page = 1;
	private int      pageSize=20;
	
	private FavorClickListener favorClickListener;
	private TransmitClickListener transmitClickListener;
	
	private MediaPlayerBroadCastReceiver mediaPlayerBroadCastReceiver=null;
	private ItemModel itemModel;
	/**
	 * Used as a set of comment avatar URLs loaded so far (values are always null), which decides
	 * which bitmaps get recycled.
	 */
	private Map<String,String> loadImageUrls;
	protected PullToRefreshListView.OnScrollListener listOnScrollListener = new PullToRefreshListView.OnScrollListener() {
        private int firstVisibleItem;
		private int  visibleItemCount;
		private int totalItemCount;

		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            	recycleUrls();
        		break;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            // Keeps the count minus three; recycleUrls uses it as the upper bound of the window.
            this.totalItemCount = totalItemCount-3;
        }
        
        // Keeps a window of comment avatars around the visible rows and recycles the rest. The
        // margin on each side is (pageSize*2)/3, which is 13 for 20. For example, with first=30,
        // visible=5 and a raw total of 40 (stored as 37), start=17 and end=48 is capped to 37, so
        // avatars of comments 17..36 stay. Any other URL tracked in loadImageUrls is recycled, and
        // afterwards the map holds exactly the kept window.
        private void recycleUrls(){
        	List<String> imgUrls=new ArrayList<String>();
			int endIndex=this.firstVisibleItem+this.visibleItemCount+(pageSize*2)/3;
			int startIndex=0;
			if(this.firstVisibleItem-(pageSize*2)/3>0){
				startIndex=this.firstVisibleItem-(pageSize*2)/3;
			}
			if(endIndex>=this.totalItemCount){
				endIndex=this.totalItemCount;
			}
			imgUrls=getImageUrls(startIndex,endIndex);
			for(int i=0,len=imgUrls.size();i<len;i++){
				loadImageUrls.remove(imgUrls.get(i));
			}
			List<String> recycleUrls=new ArrayList<String>();
			Iterator<String> iterator=loadImageUrls.keySet().iterator();
			while (iterator.hasNext()) {
				recycleUrls.add(iterator.next());
			}
			// Only URLs outside the kept window reach this call, because the window's URLs were
			// removed from the map just above.
			BitmapImageCache.getInstance(getActivity().getApplicationContext(),BITMAP_CACHE_ITEM_FRAGMENT_TAG).recycleBitmaps(recycleUrls);
			loadImageUrls.clear();
			for(int i=0,len=imgUrls.size();i<len;i++){
				loadImageUrls.put(imgUrls.get(i), null);
			}
        }
	};
	
	
	private SoundModel      soundModel=new SoundModel();
	
	/**
	 * The item model must be non-null here, because its id is read immediately to build the cache
	 * tag.
	 */
	public ItemFragment(ItemModel itemModel){
		this.itemModel   =  itemModel;
		imgUrls=new ArrayList<String>();
		BITMAP_CACHE_ITEM_FRAGMENT_TAG+=itemModel.getItemId();
		loadImageUrls=new HashMap<String,String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(this.itemModel==null){
			getActivity().finish();
		}
		// The handler is created on the UI thread, so image callbacks posted through it update
		// views on that thread.
		mHandler=new Handler();
		if(typeface==null){
			typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Georgia.ttf");
		}
		// The image box is the screen width minus 40dp, with the height set by the item's image
		// ratio and capped at the screen height minus 200dp. For example, width 720px at density 2
		// gives 640; ratio 1.5 gives 960, and a 1280px screen caps it at 880. If anything throws,
		// the height equals whatever width was set.
		try{
			//called in UI Thread
			int w=PhoneUtil.getDisplayWidth(getActivity());
			float d=PhoneUtil.getDisplayDensity(getActivity());
			imageBoxWidth=w-(int)(40*d);
			imageBoxHeight=(int)(imageBoxWidth*itemModel.getImgRatio());
			w=PhoneUtil.getDisplayHeight(getActivity())-(int)(200*d);
			if(imageBoxHeight>w){
				imageBoxHeight=w;
			}
		}catch (Exception e) {
			imageBoxHeight=imageBoxWidth;
		}
		priceStr=StringBundleUtil.resolveString(R.string.item_price_unit,itemModel.getPrice(),getActivity());
		if(itemModel.getUserName()!=null){
			userNameStr=StringBundleUtil.resolveString(R.string.user_collect, itemModel.getUserName(), getActivity());
		}
		
		// Must run before onCreateView, because initViews uses itemService and onCreateView uses
		// the adapter created here.
		initDatas();
		// Paired with unRegisterReceiver in onDestroy.
		registerReceiver();
	}
	
	/**
	 * Records a comment avatar URL as loaded, making it a candidate for recycling on the next idle
	 * scroll or in onDestroyView.
	 */
	public void addLoaderImageUrl(String url){
		loadImageUrls.put(url, null);
	}
	
	private void initDatas(){
		commentList = new ArrayList<CommentModel>();
		detailCommentAdapter = new DetailCommentAdapter(getActivity(),BITMAP_CACHE_ITEM_FRAGMENT_TAG, commentList,this);
		itemService = new ItemServiceImpl(getActivity().getApplicationContext());
		asyncTaskList = new ArrayList<AsyncTask< ? , ? , ? >>();
		// The item's sound starts in the initial state at position 0; the receiver later updates
		// this model and it is sent with each play request.
		soundModel.setPalyStatus(MediaService.SOUND_INIT);
		soundModel.setCurrentPosition(0);
		soundModel.setSoundPath(itemModel.getSoundPath());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {						
		View v = inflater.inflate(R.layout.item_detail_info_fragment, container, false);
		// The detail content is inflated separately and added as a list header, so it scrolls
		// together with the comments.
		View contentView = inflater.inflate(R.layout.item_detail_info_fragment_content, null);
		initViews(contentView);
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.item_list_view);
		mPullRefreshListView.addHeaderView(contentView);
		mPullRefreshListView.setAdapter(detailCommentAdapter);
		mPullRefreshListView.setScrollListener(listOnScrollListener);
		 //下拉刷新
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				onRefreshCommentClick();
			}
		});
		
		//向上拉动刷新
		mPullRefreshListView.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {
			
			@Override
			public void onRefresh() {
				onMoreCommentClick();
			}
		});
		
		//默认不显示底部
		mPullRefreshListView.hideBottom();
		// Starts with page 1. The bottom bar stays hidden until onRefreshCommentPostExecute calls
		// showBottom.
		onRefreshCommentClick();
		return v;
	}
	
	private void initViews(View contentView){
		priceText=(TextView)contentView.findViewById(R.id.item_price);
		priceText.setTypeface(typeface);
		itemTitleText=(TextView)contentView.findViewById(R.id.item_title);
		itemImage = (ImageView)contentView.findViewById(R.id.item_big_img);
		imageBox=(RelativeLayout)contentView.findViewById(R.id.item_image_box);
		goToItemShopText = (TextView)contentView.findViewById(R.id.go_to_item_shop_text);
		playBtn = (ImageButton)contentView.findViewById(R.id.item_audio_play);
		proBar = (ImageProgressBar)contentView.findViewById(R.id.item_audio_loading);
		if(TextUtils.isEmpty(itemModel.getSoundPath())){
			playBtn.setVisibility(View.GONE);
		}
		playBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sends the item's sound model to MediaService, tagged with this fragment's
				// toString(). Type 1 is the same value the receiver checks to recognise the item's
				// own audio.
				Intent intent = new Intent(getActivity(),MediaService.class);
				intent.putExtra("serviceModel", soundModel);
				intent.putExtra("serviceTAG",ItemFragment.this.toString());
				intent.putExtra("serviceType", 1);
				getActivity().startService(intent);
			}
			
		});	
		transmitBtn = (ImageButton)contentView.findViewById(R.id.transmit_btn);
		//这时候可以去分享了
		transmitBtn.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set through setTransmitClickListener before a click, because it is called here
				// without a null check.
				transmitClickListener.onClick();
			}
		});
		
		collectBtn = (ImageButton)contentView.findViewById(R.id.collect_btn);
		collectText =(TextView)contentView.findViewById(R.id.collect_text);
		
		collectBtn.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Set through setFavorClickListener before a click, because it is called here
				// without a null check.
				favorClickListener.onClick();		
			}
		});
		
		collectText.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v){
				collectBtn.performClick();
			}
		});
		
		((ItemFragmentActivity)getActivity()).setFavorClickListener(new ItemFragmentActivity.ItemFragmentListener() {
			
			@Override
			public void favorClickEvent(boolean isFavor, int likeNum) {
				//设置是否收藏
				if(!isFavor){
					collectBtn.setBackgroundResource(R.drawable.icon_collect);
				}else{
					collectBtn.setBackgroundResource(R.drawable.icon_collected);
				}
				
				//设置显示收藏数
				collectText.setText(	((ItemFragmentActivity)getActivity()).getNum(likeNum)); 
			}

			@Override
			public void commentSucc(int len, String url) {
				CommentModel model=new CommentModel();
				model.setUserId(UserSharePrefUtil.getInstance(getActivity()).getUserId());
				model.setUserName(UserSharePrefUtil.getInstance(getActivity()).getWeiboNick());
				model.setUserImage(UserSharePrefUtil.getInstance(getActivity()).getWeiboImg());
				model.setSoundTime(len);
				model.setCommentId(itemModel.getItemId().intValue());
				model.setSoundPath(url);
				commentList.add(0,model);
				detailCommentAdapter.setCommentList(commentList);
				detailCommentAdapter.notifyDataSetChanged();
			}
		});
		
		// The initial like count and favourite state come from the item and the local item
		// service; later changes arrive through favorClickEvent above.
		collectText.setText(	((ItemFragmentActivity)getActivity()).getNum(itemModel.getLikes().intValue())); 
		
		boolean isMyFaorite=itemService.isMyFavoriteItem(itemModel.getItemId());
		if(isMyFaorite){
			collectBtn.setBackgroundResource(R.drawable.icon_collected);
		}else{
			collectBtn.setBackgroundResource(R.drawable.icon_collect);
		}
		
		userImg=(ImageView)contentView.findViewById(R.id.user_img);
		userName=(TextView)contentView.findViewById(R.id.user_name);
		userBox=(LinearLayout)contentView.findViewById(R.id.user_collect_box);
		imageBox.getLayoutParams().height=imageBoxHeight;
		imageBox.getLayoutParams().width=imageBoxWidth;
		// The poster box, with its avatar and name linking to that user's items, is shown only
		// when the activity's cascade type is 5 and the item has a user name.
		if(((ItemFragmentActivity)getActivity()).getCascadeType()==5 && itemModel.getUserName()!=null){
			userBox.setVisibility(View.VISIBLE);
			userName.setText(userNameStr);
			String imgUrl=itemModel.getUserImage();
			if(!imgUrls.contains(imgUrl)){
				imgUrls.add(imgUrl);
			}
			userImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),UserItemInfoFragmentActivity.class);
					intent.putExtra("userId", (int)(itemModel.getUserId()));
					intent.putExtra("userName", itemModel.getUserName());
					startActivity(intent);
				}
			});
			userName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					userImg.performClick();
				}
			});
			BitmapImageCache.getInstance(getActivity(),BITMAP_CACHE_ITEM_FRAGMENT_TAG).loadAsync(imgUrl, new BitmapImageCache.BitmapImageCallback() {
				
				@Override
				public void onImageLoaded(final Bitmap image, String url) {
					// The avatar is applied 200 ms later on the UI thread. If the bitmap is null
					// or already recycled, the default user icon is shown.
					mHandler.postDelayed(new Runnable() {
						
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							if(image !=null && !image.isRecycled()){
								userImg.setBackgroundDrawable(new BitmapDrawable(image));
							}else{
								userImg.setBackgroundResource(R.drawable.user_icon);
							}
						}
					}, 200);
				}
			});
			
		}
		priceText.setText(priceStr);
		itemTitleText.setText(itemModel.getTitle());
		showItemImage();
		
		// Widens the tap area of the shop link by the given amount.
		TouchUtil.createTouchDelegate(goToItemShopText, 80);
		goToItemShopText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//计入购物车总情况
				MobclickAgent.onEvent(getActivity(), "buy_product", "Item_Num_Iid_"+itemModel.getItemId());

				Intent intent = new Intent(getActivity(),ItemWebActivity.class);
				intent.putExtra("itemOuterUrl", itemModel);
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void showItemImage(){
		if(itemImage!=null){
			// Requests the 310x310 variant by appending that suffix and .jpg to the item's image
			// URL.
			String imgUrl=itemModel.getImgUrl()+"_310x310"+".jpg";
			if(!imgUrls.contains(imgUrl)){
				imgUrls.add(imgUrl);
			}
			BitmapImageCache.getInstance(getActivity(),BITMAP_CACHE_ITEM_FRAGMENT_TAG).loadAsync(imgUrl, new BitmapImageCache.BitmapImageCallback() {
				
				@Override
				public void onImageLoaded(final Bitmap image, String url) {								
				    mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Drawable d=itemImage.getDrawable();
					        // The bitmap is applied only while the view has no drawable, so a
					        // later callback never replaces an image already shown. The fade-in is
					        // skipped once the fragment is detached from its activity.
					        if(d==null ){
					        	if(image !=null && !image.isRecycled()){
					        		itemImage.setImageBitmap(image);
					        	}
					        	if(image ==null){
					        		itemImage.setImageDrawable(null);
					            }
					        	if(getActivity()!=null){
					        		Animation anim =AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in);
					        		anim.setInterpolator(new DecelerateInterpolator());
					        		itemImage.setAnimation(anim);
					        	}
				        	}
						}
				    });					
				}
			});
		}
	}
	
	private void addAsyncTask(AsyncTask< ? , ? , ? > asyncTask){
		asyncTaskList.add(asyncTask);
	}
	
	//下拉刷新
	private void onRefreshCommentClick(){
		// A refresh always reloads page 1 and replaces the list; the page counter moves to 2 only
		// if that page has comments.
		page = 1;
		LoadDataAsyncTask loadDataAsyncTask = new LoadDataAsyncTask(true);
		addAsyncTask(loadDataAsyncTask);
		loadDataAsyncTask.execute();
	}
	
	//更多刷新
	private void onMoreCommentClick(){
		LoadDataAsyncTask loadDataAsyncTask = new LoadDataAsyncTask(false);
		addAsyncTask(loadDataAsyncTask);
		loadDataAsyncTask.execute();
	}
	
	private class LoadDataAsyncTask extends AsyncTask<Void, Void, List<CommentModel>>{
		private boolean isRefresh;
		
		public LoadDataAsyncTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected List<CommentModel> doInBackground(Void... params) {
			// Runs off the UI thread and reads page when it runs, not when the task was created.
			return itemService.getComment(itemModel.getItemId(),page,pageSize);
		}
		
		@Override
        protected void onPostExecute(List<CommentModel> result) {
			if(isRefresh){
				onRefreshCommentPostExecute(result);
			}else{
				onMoreCommentPostExecute(result);
			}
		}
		
	}
	
	/**
	 * With an empty first page the bottom shows state 2. Otherwise the list is replaced and the
	 * bottom shows 3 when the first comment's hasNextPage flag is false, and 0 when it is true. A
	 * null result also shows 0 and leaves the list unchanged.
	 */
	private void onRefreshCommentPostExecute(List<CommentModel> result){
		mPullRefreshListView.showBottom();
		mPullRefreshListView.onRefreshComplete();
		if(result != null){
			if(result.isEmpty()){
				mPullRefreshListView.onBottomRefreshComplete(2);//显示没有可加载的数据了
			}else{		
				boolean hasNext = result.get(0).isHasNextPage();
				page ++;
				commentList.clear();
				commentList.addAll(result);
				detailCommentAdapter.notifyDataSetChanged();
				
				if(!hasNext){
					mPullRefreshListView.onBottomRefreshComplete(3);//显示没有下一页了
				}else{
					mPullRefreshListView.onBottomRefreshComplete(0);
				}
			}
		}else{
			mPullRefreshListView.onBottomRefreshComplete(0);
		}
	}
	
	
	/**
	 * Same handling as refresh, except that new comments are appended and an empty page shows
	 * state 3.
	 */
	private void onMoreCommentPostExecute(List<CommentModel> result){
		if(result != null){
			if(result.isEmpty()){		
				mPullRefreshListView.onBottomRefreshComplete(3);
			}else{
				// Paging relies on the first returned comment carrying the hasNextPage flag for
				// the whole page.
				boolean hasNext = result.get(0).isHasNextPage();
				page ++;
				commentList.addAll(result);
				detailCommentAdapter.notifyDataSetChanged();
				if(!hasNext){
					mPullRefreshListView.onBottomRefreshComplete(3);
				}else{
					mPullRefreshListView.onBottomRefreshComplete(0);
				}
			}
		}else{
			mPullRefreshListView.onBottomRefreshComplete(0);
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Tells MediaService to pause any sound started under this fragment's tag whenever the
		// fragment leaves the foreground.
		Intent intent=new Intent(getActivity(),MediaService.class);
		intent.putExtra("serviceStatus",MediaService.SOUND_OS_PAUSE);
		intent.putExtra("serviceTAG",ItemFragment.this.toString());
		getActivity().startService(intent);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Recycles the header bitmaps and then every tracked comment avatar, since the views that
		// showed them are gone.
		BitmapImageCache.getInstance(getActivity(),BITMAP_CACHE_ITEM_FRAGMENT_TAG).recycleBitmaps(imgUrls);
		List<String> tImageUrs=new ArrayList<String>();
		Iterator<String> iterator=loadImageUrls.keySet().iterator();
		while (iterator.hasNext()) {
			tImageUrs.add(iterator.next());
		}
		BitmapImageCache.getInstance(getActivity().getApplicationContext(),BITMAP_CACHE_ITEM_FRAGMENT_TAG).recycleBitmaps(tImageUrs);
		tImageUrs.clear();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.e("", "onDestroy");
		// Cancels each load task, including finished ones, so that a running task does not deliver
		// results after the fragment is gone.
		for (int i = 0, len = asyncTaskList.size(); i < len; i++) {
			asyncTaskList.get(i).cancel(true);
		}
		asyncTaskList.clear();
		imgUrls.clear();
		unRegisterReceiver();
	}
	
	public void setFavorClickListener(FavorClickListener favorClickListener) {
		this.favorClickListener = favorClickListener;
	}
	
	public interface FavorClickListener{
		public void onClick();
	}
	
	public void setTransmitClickListener(TransmitClickListener transmitClickListener) {
		this.transmitClickListener = transmitClickListener;
	}
	
	public interface TransmitClickListener{
		public void onClick();
	}
	
	public class MediaPlayerBroadCastReceiver extends BroadcastReceiver {

		private String TAG;
		private int status;
		private SoundModel currSoundModel = null;
		private int currPosition;
		private int type;

		@Override
		public void onReceive(Context context, Intent intent) {
			TAG=intent.getStringExtra("receiverTAG");
			// Broadcasts carry the tag sent with the request, so only events for sounds started by
			// this fragment instance are handled.
			if(TAG!=null  && TAG.equals(ItemFragment.this.toString())){
				status = intent.getIntExtra("receiverStatus", MediaService.SOUND_INIT);
				currSoundModel = (SoundModel) intent.getSerializableExtra("receiverModel");
				currPosition = intent.getIntExtra("receiverPosition", 0);
				type = intent.getIntExtra("receiverType", 1);
				// The model extra is read without a null check, so each broadcast handled here
				// must include it.
				LogUtil.e("", status+" MediaPlayerBroadCastReceiver RecordService onReceive1 "+currSoundModel.toString());
				// Type 1 with a sound path equal to the item's means the item's own audio.
				// Anything else updates the matching comment row. SOUND_INIT hides the play button
				// and starts the progress bar, SOUND_PAUSE shows the pause icon, and SOUND_PLAY,
				// SOUND_FINISH and SOUND_FAIL show the play icon.
				if (status == MediaService.SOUND_INIT) {
					if(type==1 && currSoundModel.getSoundPath().equals(itemModel.getSoundPath())){
						hidePlayBtn();
						updateItemModel(status, currPosition);
					}else{
						updateCommentList(status, currPosition, currSoundModel.getSoundPath());
					}
				} else if (status == MediaService.SOUND_PAUSE) {
					if(type==1 && currSoundModel.getSoundPath().equals(itemModel.getSoundPath())){
						showPlayBtn(false);
						updateItemModel(status, currPosition);
					}else{
						updateCommentList(status, currPosition, currSoundModel.getSoundPath());
					}
				} else if (status == MediaService.SOUND_PLAY) {
					if(type==1 && currSoundModel.getSoundPath().equals(itemModel.getSoundPath())){
						showPlayBtn(true);
						updateItemModel(status, currPosition);
					}else{
						updateCommentList(status, currPosition, currSoundModel.getSoundPath());
					}
				} else if (status == MediaService.SOUND_FINISH || status == MediaService.SOUND_FAIL) {
					if(type==1 && currSoundModel.getSoundPath().equals(itemModel.getSoundPath())){
						showPlayBtn(true);
						updateItemModel(status,currPosition);
						// SOUND_FAIL also shows a playback-failure toast, and only for the item's
						// own audio.
						if(status == MediaService.SOUND_FAIL){
							Toast.makeText(context, R.string.paly_audio_fail, Toast.LENGTH_SHORT).show();
						}
					}else{
						updateCommentList(status, currPosition, currSoundModel.getSoundPath());
					}
				}
			}
		}
	}
	
	private void registerReceiver() {
		if(mediaPlayerBroadCastReceiver==null){
			mediaPlayerBroadCastReceiver=new MediaPlayerBroadCastReceiver();
		}
		// The action is a fixed prefix followed by the app's package name, which scopes it to
		// broadcasts from this app's MediaService.
		IntentFilter filter = new IntentFilter("co_velsatro_media_service"+getActivity().getPackageName());
		getActivity().registerReceiver(mediaPlayerBroadCastReceiver, filter);
	}
	
	private void unRegisterReceiver() {
		if(mediaPlayerBroadCastReceiver!=null){
			getActivity().unregisterReceiver(mediaPlayerBroadCastReceiver);
		}
	}
	
	/**
	 * While the sound is preparing, the button is hidden and the loading indicator runs in its
	 * place.
	 */
	private void hidePlayBtn() {
		playBtn.setVisibility(View.GONE);
		proBar.start();
	}
	
	/**
	 * Both branches make the button visible and stop the indicator. True selects the play icon and
	 * false selects the pause icon.
	 */
	private void showPlayBtn(boolean isShow) {
		if(isShow){
			playBtn.setBackgroundResource(R.drawable.list_audio_paly_btn);
			playBtn.setVisibility(View.VISIBLE);
			proBar.hide();
		}else{
			playBtn.setBackgroundResource(R.drawable.list_audio_pause_btn);
			playBtn.setVisibility(View.VISIBLE);
			proBar.hide();
		}
		
	}

	/**
	 * Keeps the item's sound model in step with the service, so the next play request carries the
	 * latest status and position.
	 */
	private void updateItemModel(int status,int position){
		soundModel.setPalyStatus(status);
		soundModel.setCurrentPosition(position);
	}
	
	
	/**
	 * Only the first comment whose sound path matches is updated; a comment with a null path never
	 * matches.
	 */
	private void updateCommentList(int status,int position,String soundPath){
		if(commentList!=null){
			for(int i=0,len=commentList.size();i<len;i++){
				if(soundPath.equals(commentList.get(i).getSoundPath())){
					commentList.get(i).setPalyStatus(status);
					commentList.get(i).setCurrentPosition(position);
					detailCommentAdapter.setCommentList(commentList);
					detailCommentAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Collects the avatar URLs of comments from startLen up to, but not including, endLen. Indexes
	 * are positions in commentList and must lie within its size; nulls and duplicates are kept.
	 */
	protected List<String> getImageUrls(int startLen,int endLen){
		List<String> imgUrls=new ArrayList<String>();
		for(int i=startLen;i<endLen;i++  ){
			final CommentModel commentModel=commentList.get(i);
			String imageUrl=commentModel.getUserImage();
			imgUrls.add(imageUrl );
		}
		return imgUrls;
	}
}
