/*
 * Lays out items in two side-by-side columns of image cards, placing each card in whichever column
 * is currently shorter, and pages more items in on request. Items come from a subclass-supplied
 * source, either a local cache read first or a network page fetch started by pull-down refresh or
 * by tapping the footer box. Images load asynchronously through a tag-scoped BitmapImageCache. A
 * polling thread detects when scrolling stops. Image views near the visible window are then
 * reloaded, and bitmaps far behind the direction of travel are recycled and evicted from the
 * cache.
 */
package co.velsatro.android.activity.fragment.tab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.ui.control.CascadeScrollView;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.ui.control.PullDownRefreshScrollView;
import co.velsatro.android.ui.control.PullDownRefreshView;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.DateUtil;
import co.velsatro.android.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseCascadeListFragment extends BaseFragment implements AppConstant,
		CascadeScrollView.ScrollViewListener, PullDownRefreshView.UpdateHandle {

	/**
	 * Every item shown in the columns, in display order; a clicked card's index into this list is
	 * passed to the detail screen.
	 */
	protected ArrayList<ItemModel> allItemList;

	private LinearLayout leftLayout; // 左边图片整个布局

	private LinearLayout rightLayout; // 右边边图片整个布局

	/**
	 * Placeholder until onCreate derives it from the display width; the same holds for the image
	 * width and both margins.
	 */
	private int oneColumnWidth = 150; // 单排宽

	private int columnImageWidth = 32;

	protected ItemService itemService;

	private RelativeLayout loadingBox; // 当前页面中间提示区域

	private ImageProgressBar prgBar; // 正在加载的进度条

	private TextView loadingText; // 显示加载内容的文本

	private int leftColumnLeftMargin = 20;
	private int rightColumnLeftMargin = 10;

	private CascadeScrollView itemsScrollView;
	private int screenHeight = 800;
	/**
	 * After a page that reports more items, addItemsToChannels increments this, so it holds the
	 * next page to request.
	 */
	private int currentPage = 1;
	private Handler mHandler = new Handler();

	private static final int FLING_UP = 1;
	private static final int FLING_DOWN = 2;

	private PullDownRefreshScrollView pullDownScrollView;

	/**
	 * Running pixel height of each column, used to pick the shorter column for the next card and
	 * to compute each image's vertical offset.
	 */
	private int leftHeight = 0;
	private int rightHeight = 0;

	private final String CURRENT_SCROLL_POS = "currScrollPos";

	/**
	 * Direction of the last finished scroll, set by the polling thread; it decides which side of
	 * the window gets recycled.
	 */
	private int currentFlingState = FLING_DOWN;

	/**
	 * Scroll position at the previous 50 ms sample; an unchanged value between two samples means
	 * scrolling has stopped.
	 */
	private int preYForScrollViewStateCompare = 0;

	/**
	 * Scroll position where the previous scroll stopped, compared with the new stop position to
	 * tell up from down.
	 */
	private int lastY = 0;

	/**
	 * Created unstarted here; its flag starts true, so the first touch-up replaces it with a
	 * started instance.
	 */
	private MonitorScrollViewState monitorScrollViewStateThread = null;

	/**
	 * Every card image view created so far; it is the set checked on each scroll stop and recycled
	 * on pause or destroy.
	 */
	private List<ImageView> itemImageViewList = new ArrayList<ImageView>();

	/** The loads started, cancelled in onDestroy so none reports to a fragment that is gone. */
	private List<AsyncTask<?, ?, ?>> asyncTaskList = new ArrayList<AsyncTask<?, ?, ?>>();

	/**
	 * Overwritten in onCreate with a resource id, because View.setTag(int, Object) rejects keys
	 * that are not application resource ids.
	 */
	private static int IMAGE_VIEW_BOTTOM_EDGE_OFFSET_Y_KEY = 1;

	private static int IMAGE_VIEW_ITEM_MODEL_KEY = 2;

	/**
	 * Time of the last successful refresh, stored per concrete fragment class so each tab keeps
	 * its own value.
	 */
	protected Long mLastUpdateDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (allItemList == null) {
			allItemList = new ArrayList<ItemModel>();
		}
		if (itemService == null) {
			itemService = new ItemServiceImpl(getActivity());
		}
		float density = PhoneUtil.getDisplayDensity(getActivity());
		float pxExtra = 0f * density;
		// pxExtra is zero, so each column is half the screen. For a 720 px wide display: column
		// 360, image 288, left margin (72*2)/3 = 48, right margin 72/3 = 24.
		oneColumnWidth = (PhoneUtil.getDisplayWidth(getActivity()) - (int)pxExtra) / 2;
		columnImageWidth = (oneColumnWidth * 4) / 5;
		leftColumnLeftMargin = ((oneColumnWidth - columnImageWidth) * 2) / 3;
		rightColumnLeftMargin = (oneColumnWidth - columnImageWidth) / 3;
		screenHeight = PhoneUtil.getDisplayHeight(getActivity());
		IMAGE_VIEW_BOTTOM_EDGE_OFFSET_Y_KEY = R.string.image_view_bottom_edge_offset_y_key;
		IMAGE_VIEW_ITEM_MODEL_KEY = R.string.image_view_item_model_key;
		// The preference key is the subclass's class name, which keeps the last-update times of
		// different tabs apart.
		mLastUpdateDate = UserSharePrefUtil.getInstance(getActivity()).getPullRefreshLastUpdateDate(
				this.getClass().getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cascade_list_fragment, container, false);
		leftLayout = (LinearLayout) v.findViewById(R.id.left_image_channel_box);
		rightLayout = (LinearLayout) v.findViewById(R.id.right_image_channel_box);
		loadingBox = (RelativeLayout) v.findViewById(R.id.load_more_box);
		prgBar = (ImageProgressBar) v.findViewById(R.id.progress_bar);
		loadingText = (TextView) v.findViewById(R.id.pls_wait_text);

		// 添加滚动监听器
		pullDownScrollView = (PullDownRefreshScrollView) v
				.findViewById(R.id.pull_down_scroll_view);
		pullDownScrollView.getmTitle().setTextColor(getResources().getColor(R.color.gray_3));
		// Zero means no refresh has been recorded, so the header's time text is left unset.
		if (mLastUpdateDate != 0) {
			pullDownScrollView.setUpdateDate(timeToString(mLastUpdateDate));
		}
		pullDownScrollView.setUpdateHandle(this);
		// 添加滚停的子线程
		monitorScrollViewStateThread = new MonitorScrollViewState();
		itemsScrollView = (CascadeScrollView) v.findViewById(R.id.items_scroll_view);
		itemsScrollView.setScrollViewListener(this);
		// On finger lift, a new polling thread starts only if the previous one has finished;
		// interrupting a finished thread has no effect.
		itemsScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP)
						&& monitorScrollViewStateThread.isFlingFinished()) {
					monitorScrollViewStateThread.interrupt();
					monitorScrollViewStateThread = new MonitorScrollViewState();
					monitorScrollViewStateThread.start();
				}
				// Returning false leaves the touch to the scroll view, so scrolling and flinging
				// still work.
				return false;
			}
		});
		itemsScrollView.setScrollViewListener(new CascadeScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(CascadeScrollView scrollView, int x, int y, int oldx, int oldy) {
				pullDownlastY = y;
				pullDownY = y;
				// Pull-down refresh is enabled only while the list is scrolled to the very top.
				if (pullDownY == 0) {
					pullDownScrollView.setCanPullDown(true);
				} else {
					pullDownScrollView.setCanPullDown(false);
				}
				// After 20 ms the header is collapsed if the view has since scrolled further down,
				// unless it is already closed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((y < pullDownlastY)
								&& (pullDownScrollView.getState() != PullDownRefreshView.STATE_CLOSE)) {
							pullDownScrollView.end();
						}
					}
				}, 20);
			}
		});
		resetChannelHeight();
		loadingBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the footer box requests the page in currentPage, 30 items at a time,
				// which also serves as a retry after a failed fetch.
				new FetchItemsAsynTask().execute(currentPage, 30);
			}
		});

		// On restore, the columns are rebuilt from allItemList and the scroll position is
		// reapplied; favorites tabs skip this and reload like a fresh view.
		if ((savedInstanceState != null) && !(this instanceof FavoriteItemsTabFragment)) {
			currentPage = savedInstanceState.getInt("page", 1);
			final int scrollToY = savedInstanceState.getInt(CURRENT_SCROLL_POS);
			addItemsToChannels(allItemList);
			// Posted instead of called directly, so the scroll runs after the rebuilt columns are
			// laid out; ScrollView clamps scrollTo to the current content height.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					itemsScrollView.scrollTo(0, scrollToY);
				}
			}, 10);

		} else if(!(this instanceof HotItemsTabFragment)){
			// Non-hot tabs show cached items first, and fall back to a network fetch only when the
			// cache is empty.
			currentPage = 1;
			new InitCacheItemsAsynTask().execute();
		} else {
			// Hot tabs skip the cache and fetch page one from the network right away.
			onRefresh();
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved one lower because the rebuild in onCreateView runs addItemsToChannels again, which
		// re-increments currentPage when the last item reports a next page.
		outState.putInt("page", currentPage - 1);
		outState.putInt(CURRENT_SCROLL_POS, itemsScrollView.getScrollY());
	}

	private void resetChannelHeight() {
		leftHeight = 0;
		rightHeight = 0;
	}

	/**
	 * Only acts when hosted in HomeFragmentActivity: it hides that activity's refresh button and
	 * runs its page progress bar while a fetch is pending.
	 */
	private void showHomeRefreshPrgBar() {
		if ((getActivity() != null) && (getActivity() instanceof HomeFragmentActivity)) {
			HomeFragmentActivity homeFragmentActivity = (HomeFragmentActivity) getActivity();
			homeFragmentActivity.getRefreshBtn().setVisibility(View.GONE);
			homeFragmentActivity.getPagePrgLoadingBar().start();
		}
	}

	private void hideHomeRefreshPrgBar() {
		if ((getActivity() != null) && (getActivity() instanceof HomeFragmentActivity)) {
			HomeFragmentActivity homeFragmentActivity = (HomeFragmentActivity) getActivity();
			homeFragmentActivity.getRefreshBtn().setVisibility(View.VISIBLE);
			homeFragmentActivity.getPagePrgLoadingBar().hide();
		}
	}

	/**
	 * The footer box has three states: loading with a running spinner, idle offering "fetch more",
	 * and hidden once no page remains.
	 */
	private void doLoading() {
		loadingBox.setVisibility(View.VISIBLE);
		prgBar.setVisibility(View.VISIBLE);
		prgBar.start();
		loadingText.setText(R.string.pls_wait);
	}

	private void doLoadMore() {
		loadingBox.setVisibility(View.VISIBLE);
		prgBar.hide();
		loadingText.setText(R.string.fetch_more);
	}

	private void doLoadAll() {
		loadingBox.setVisibility(View.GONE);
		prgBar.stop();
		loadingText.setText(R.string.fetch_more);
	}

	/**
	 * Appends cards without clearing the columns, so callers clear them first when replacing
	 * content. The last item's hasNext flag decides whether currentPage advances and the footer
	 * offers more.
	 */
	private void addItemsToChannels(List<ItemModel> result) {
		if (result != null) {
			resetUI(result);
			boolean hasNext = false;
			for (int i = 0; i < result.size(); i++) {
				ItemModel itemModel = result.get(i);
				// If the fragment is detached midway, it returns at once, leaving the remaining
				// items unplaced and currentPage unchanged.
				if (getActivity() == null) {
					return;
				}
				hasNext = itemModel.isHasNextPage();
				// Ties go left. Example with image width 288 and ratio 1.0: card one goes left
				// (left 348), card two goes right (right 348), card three goes left again. The 60
				// equals the box's extra 50 plus its 5+5 margins.
				if (leftHeight <= rightHeight) {
					leftHeight += (int) (columnImageWidth * itemModel.getImgRatio()) + 60;
					leftLayout.addView(getImageInfoViewBox(itemModel, leftHeight, true));
				} else {
					rightHeight += (int) (columnImageWidth * itemModel.getImgRatio()) + 60;
					rightLayout.addView(getImageInfoViewBox(itemModel, rightHeight, false));
				}
			}
			leftLayout.requestLayout();
			rightLayout.requestLayout();
			if (hasNext) {
				currentPage++;
				doLoadMore();
			} else {
				doLoadAll();
			}
		}
	}

	/**
	 * Builds one card, a vertical box with the image above a likes line, and registers the image
	 * view for load and recycle tracking.
	 */
	private LinearLayout getImageInfoViewBox(final ItemModel itemModel, int channelCurrentHeight,
			boolean isLeft) {
		// 布局
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// The image height is the image width times the item's ratio; the box adds 50 px below for
		// the likes text.
		int boxHeight = (int) (columnImageWidth * itemModel.getImgRatio()) + 50;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(oneColumnWidth, boxHeight);
		params.topMargin = 5;
		params.bottomMargin = 5;
		linearLayout.setLayoutParams(params);
		// The left column's padding is 5 px wider than its margin and the right column's 5 px
		// narrower, which shifts both cards toward the screen edges.
		if (isLeft) {
			linearLayout.setPadding(leftColumnLeftMargin + 5, 0, 0, 0);
		} else {
			linearLayout.setPadding(rightColumnLeftMargin - 5, 0, 0, 0);
		}

		// 产品图片
		ImageView imageView = new ImageView(getActivity());
		// The value stored is the running column height (which already includes this card) plus
		// the box height and 10. For the first left card at ratio 1.0 and width 288: 348 + 338 +
		// 10 = 696. Scroll-stop checks compare this value with the scroll position.
		imageView.setTag(IMAGE_VIEW_BOTTOM_EDGE_OFFSET_Y_KEY, Integer.valueOf(channelCurrentHeight
				+ boxHeight + 10));
		imageView.setTag(IMAGE_VIEW_ITEM_MODEL_KEY, itemModel);
		LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(columnImageWidth,
				(int) (columnImageWidth * itemModel.getImgRatio()));
		imageView.setLayoutParams(paramsImage);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundResource(R.drawable.border);
		imageView.setPadding(10, 10, 10, 10);

		// 喜欢。。。。
		TextView likeTextView = new TextView(getActivity());
		LinearLayout.LayoutParams paramsLike = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		likeTextView.setLayoutParams(paramsLike);
		likeTextView.setPadding(5, 10, 0, 0);
		likeTextView.setTextColor(getResources().getColor(R.color.gray_6));
		likeTextView.setTextSize(12f);

		// 加入图片和文本
		linearLayout.addView(imageView);
		linearLayout.addView(likeTextView);

		// 文本赋值
		likeTextView.setText(itemModel.getLikes() + " " + getString(R.string.item_like));

		// 设置商品图片
		String imageUrl = itemModel.getImgUrl() + "_200x200.jpg";
		// Registered before loading, so the view is part of every later on-screen and recycle
		// check.
		itemImageViewList.add(imageView);
		showItemImage(imageUrl, imageView);

		// Hands the whole list to the application under this tab's list type, then opens the
		// detail screen at the clicked item with the paging state needed to continue loading
		// there.
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ItemFragmentActivity.class);
				VelsatroApplication application = (VelsatroApplication) getActivity().getApplication();
				application.updateItemList(getTypeOfCascadeItemList(), allItemList);
				// Falls back to the first item if the clicked model is no longer in the list, for
				// example after a refresh replaced it.
				int index = allItemList.indexOf(itemModel);
				if (index < 0) {
					index = 0;
				}
				intent.putExtra("initPos", index);
				intent.putExtra("cascadeType", getTypeOfCascadeItemList());
				intent.putExtra("page", currentPage);
				intent.putExtra("pageSize", 30);
				intent.putExtra("cascadeBmpTag", getBitmapImageCacheTag());
				int lastIndex = allItemList.isEmpty() ? -1 : allItemList.size() - 1;
				intent.putExtra("hasNext", allItemList.get(lastIndex).isHasNextPage());
				// Only category tabs carry a category id; the others send 0.
				int cid = 0;
				if (BaseCascadeListFragment.this instanceof CategoryItemsTabFragment) {
					cid = ((CategoryItemsTabFragment) BaseCascadeListFragment.this).getCid();
				}
				intent.putExtra("cid", cid);
				startActivity(intent);
			}
		});

		return linearLayout;
	}

	/**
	 * The callback may arrive off the main thread, so the view update is posted to mHandler.
	 */
	private void showItemImage(String imageUrl, final ImageView imageView) {
		BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag()).loadAsync(imageUrl,
				new BitmapImageCache.BitmapImageCallback() {
					@Override
					public void onImageLoaded(final Bitmap image, String url) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Drawable d = imageView.getDrawable();
								// A view that still shows a drawable is left alone; only views
								// cleared by recycling or never filled get the new bitmap.
								if (d == null) {
									if ((image != null) && !image.isRecycled()) {
										imageView.setImageBitmap(image);
									}
									if (image == null) {
										imageView.setImageDrawable(null);
									}
									if ((getActivity() != null) && (image != null)
											&& !image.isRecycled()) {
										Animation anim = AnimationUtils.loadAnimation(
												getActivity(), android.R.anim.fade_in);
										anim.setInterpolator(new DecelerateInterpolator());
										imageView.setAnimation(anim);
									}
								}
							}
						});
					}
				});
	}

	/**
	 * Restarts from page one; the fetch task scrolls to the top and clears the columns only once
	 * items arrive.
	 */
	@Override
	public void refreshPage() {
		currentPage = 1;
		new FetchItemsAsynTask().execute(currentPage, 30);
	}

	/**
	 * Bitmaps are recycled before the views are removed, because recycling looks up each image
	 * through itemImageViewList's tags.
	 */
	private void clearAllChannels() {
		recycleAllBitmapImages();
		if ((leftLayout != null) && (rightLayout != null)) {
			leftLayout.removeAllViews();
			rightLayout.removeAllViews();
			resetChannelHeight();
			leftLayout.requestLayout();
			rightLayout.requestLayout();
			itemImageViewList.clear();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	@Override
	public void onScrollChanged(CascadeScrollView scrollView, int x, int y, int oldX, int oldY) {

	}

	/**
	 * Polls the scroll position every 50 ms until two samples match, then records the direction
	 * and triggers image reload and recycling.
	 */
	public class MonitorScrollViewState extends Thread {
		private volatile boolean isFlingFinished = true;

		public boolean isFlingFinished() {
			return isFlingFinished;
		}

		@Override
		public void run() {
			isFlingFinished = false;
			try {
				while (!isFlingFinished) {
					int nowY = itemsScrollView.getScrollY();
					if (nowY == preYForScrollViewStateCompare) {
						isFlingFinished = true;
						// The stop position is compared with the previous stop: not above it
						// counts as a downward scroll, above it as an upward one.
						if (lastY <= nowY) {
							currentFlingState = FLING_DOWN;
						} else {
							currentFlingState = FLING_UP;
						}
						lastY = nowY;
						// This runs on the polling thread. onScrollFinish posts the work on the
						// image views to the main thread.
						onScrollFinish(itemsScrollView.getScrollX(), nowY);
					}
					preYForScrollViewStateCompare = nowY;
					sleep(50);
				}
				isFlingFinished = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				isFlingFinished = true;
			}
		}
	}

	/**
	 * Hands the on-screen and recycle computation to the main thread, since it reads and changes
	 * image views.
	 */
	public void onScrollFinish(int currentX, final int currentY) {
		mHandler.post(new Runnable() {
			public void run() {
				// Walked on the main thread, which is the one that adds to itemImageViewList.
				final ItemImageOnOffScreenModel itemImageOnOffScreenModel = computeImageViewModelOnOffScreen(
						currentY, screenHeight);
				showItemImages(itemImageOnOffScreenModel.getImageViewOnScreenList());
				recycleItemImages(itemImageOnOffScreenModel.getImageViewNeedRecycleList());
			}
		});
	}

	/**
	 * Example with screen height 1280 (also passed as the threshold) and scroll 3000: views whose
	 * stored offset lies in 1720..5560 are reloaded. Scrolling down recycles offsets below 440;
	 * scrolling up recycles offsets above 5560. Some views fall in neither list.
	 */
	private ItemImageOnOffScreenModel computeImageViewModelOnOffScreen(int currentY,
			int thresholdToRecycle) {
		ItemImageOnOffScreenModel imageOnOffScreenModel = new ItemImageOnOffScreenModel();
		List<ImageView> imageViewOnScreenList = new ArrayList<ImageView>();
		List<ImageView> imageViewNeedRecycleList = new ArrayList<ImageView>();
		for (ImageView itemImageView : itemImageViewList) {
			int itemImageBottomEdgeY = (Integer) itemImageView
					.getTag(IMAGE_VIEW_BOTTOM_EDGE_OFFSET_Y_KEY);
			if ((itemImageBottomEdgeY >= (currentY - thresholdToRecycle))
					&& (itemImageBottomEdgeY <= (currentY + thresholdToRecycle + screenHeight))) {
				imageViewOnScreenList.add(itemImageView);
			}
			if ((currentFlingState == FLING_DOWN)
					&& (itemImageBottomEdgeY < (currentY - screenHeight - thresholdToRecycle))) {
				imageViewNeedRecycleList.add(itemImageView);
			} else if ((currentFlingState == FLING_UP)
					&& (itemImageBottomEdgeY > (currentY + thresholdToRecycle + screenHeight))) {
				imageViewNeedRecycleList.add(itemImageView);
			}
		}
		imageOnOffScreenModel.setImageViewOnScreenList(imageViewOnScreenList);
		imageOnOffScreenModel.setImageViewNeedRecycleList(imageViewNeedRecycleList);
		return imageOnOffScreenModel;
	}

	/**
	 * Holder for the two lists computed on a scroll stop: views to reload and views whose bitmaps
	 * are to be recycled.
	 */
	class ItemImageOnOffScreenModel {
		private List<ImageView> imageViewOnScreenList;

		private List<ImageView> imageViewNeedRecycleList;

		public List<ImageView> getImageViewOnScreenList() {
			return imageViewOnScreenList;
		}

		public void setImageViewOnScreenList(List<ImageView> imageViewOnScreenList) {
			this.imageViewOnScreenList = imageViewOnScreenList;
		}

		public List<ImageView> getImageViewNeedRecycleList() {
			return imageViewNeedRecycleList;
		}

		public void setImageViewNeedRecycleList(List<ImageView> imageViewNeedRecycleList) {
			this.imageViewNeedRecycleList = imageViewNeedRecycleList;
		}
	}

	/**
	 * Reloads each listed view from its tagged item; views that still show an image are skipped
	 * inside showItemImage.
	 */
	private void showItemImages(List<ImageView> imageViewOnScreenList) {
		for (ImageView imageView : imageViewOnScreenList) {
			ItemModel itemModel = (ItemModel) imageView.getTag(IMAGE_VIEW_ITEM_MODEL_KEY);
			showItemImage(itemModel.getImgUrl() + "_200x200.jpg", imageView);
		}
	}

	/**
	 * Holds the cache lock so its map is not changed by a concurrent load while bitmaps are looked
	 * up, recycled and evicted.
	 */
	private void recycleItemImages(List<ImageView> imageViewNeedRecycleList) {
		synchronized (BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._lock) {
			for (ImageView imageView : imageViewNeedRecycleList) {
				ItemModel itemModel = (ItemModel) imageView.getTag(IMAGE_VIEW_ITEM_MODEL_KEY);
				String hash = BitmapImageCache.getHash(itemModel.getImgUrl() + "_200x200.jpg");
				Bitmap bitmap = BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._cache
						.get(hash);
				if ((bitmap != null) && !bitmap.isRecycled()) {
					if (imageView != null) {
						// The view is emptied before recycle so it no longer draws the bitmap;
						// Android throws when a recycled bitmap is drawn.
						imageView.setImageDrawable(null);
					}
					bitmap.recycle();
					BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._cache
							.remove(hash);
				}
			}
		}
	}

	/**
	 * Same recycling as recycleItemImages, applied to every tracked view.
	 */
	@Override
	public void recycleAllBitmapImages() {
		if (itemImageViewList != null) {
			synchronized (BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._lock) {
				for (ImageView imageView : itemImageViewList) {
					ItemModel itemModel = (ItemModel) imageView.getTag(IMAGE_VIEW_ITEM_MODEL_KEY);
					String hash = BitmapImageCache.getHash(itemModel.getImgUrl() + "_200x200.jpg");
					Bitmap bitmap = BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._cache
							.get(hash);
					if ((bitmap != null) && !bitmap.isRecycled()) {
						if (imageView != null) {
							imageView.setImageDrawable(null);
						}
						bitmap.recycle();
						BitmapImageCache.getInstance(getActivity(), getBitmapImageCacheTag())._cache
								.remove(hash);
					}
				}
			}
		}
	}

	@Override
	public void restorePage(int delay) {
		if (itemsScrollView != null) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					onScrollFinish(0, itemsScrollView.getScrollY());
				}
			}, delay);
		}
	}

	/**
	 * Records now as the last update, both in preferences and in the pull-down header, and
	 * re-enables pulling.
	 */
	protected void endUpdate() {
		mLastUpdateDate = System.currentTimeMillis();
		UserSharePrefUtil.getInstance(getActivity()).updatePullRefreshLastUpdateDate(
				this.getClass().getName(), mLastUpdateDate);
		if (pullDownScrollView != null) {
			pullDownScrollView.endUpdate(timeToString(mLastUpdateDate));
			pullDownScrollView.setEnable(true);
		}
	}

	protected void resetPullDownView() {
		if ((pullDownScrollView != null)
				&& (pullDownScrollView.getState() != PullDownRefreshView.STATE_CLOSE)) {
			pullDownScrollView.end();
		}
	}

	/**
	 * Puts the header into its updating state and blocks further pulls until endUpdate or a failed
	 * fetch re-enables it.
	 */
	public void onHeadLoading() {
		if (pullDownScrollView != null) {
			pullDownScrollView.update();
			pullDownScrollView.setEnable(false);
		}
	}

	/**
	 * Times within the last minute read as "just now"; older positive times are formatted; zero or
	 * negative yields an empty string.
	 */
	protected String timeToString(long time) {
		String timeString = "";
		if (Calendar.getInstance().getTimeInMillis() - time <= 60 * 1000) {
			timeString = getResources().getString(R.string.just_now);
		} else if (time > 0) {
			timeString = DateUtil.getFormatTime(time);
		}
		return timeString;
	}

	@Override
	public void onRefresh() {
		refreshPage();
	}

	/**
	 * Latest scroll offset from the listener in onCreateView; the delayed check there compares
	 * against it to tell whether the view kept scrolling.
	 */
	private int pullDownlastY = 0;

	private int pullDownY = 0;

	/**
	 * Fetches one page in the background. Params are page number then page size; page one replaces
	 * the list, later pages append.
	 */
	private class FetchItemsAsynTask extends
			AsyncTask<Integer, Void, List<ItemModel>> {

		@Override
		protected void onPreExecute() {
			asyncTaskList.add(this);
			showHomeRefreshPrgBar();
			// A first-page fetch jumps to the top and refreshes the top images, shows the header
			// as updating and hides the footer; later pages show the footer spinner.
			if (currentPage <= 1) {
				if (itemsScrollView != null) {
					itemsScrollView.scrollTo(0, 0);
					onScrollFinish(0, 0);
				}
				onHeadLoading();
				doLoadAll();
			} else {
				doLoading();
			}
		}

		@Override
		protected List<ItemModel> doInBackground(Integer... params) {
			final int page = params[0];
			final int pageSize = params[1];
			return getItemModelList(page, pageSize);
		}

		@Override
		protected void onPostExecute(List<ItemModel> result) {
			hideHomeRefreshPrgBar();
			// A null result counts as a failure: the footer offers "fetch more" as a retry and the
			// header closes without changing the update time.
			if (result == null) {
				doLoadMore();
				// The header closes and pull-down comes back, keeping the last update time.
				if (pullDownScrollView != null) {
					pullDownScrollView.end();
					pullDownScrollView.setEnable(true);
				}
			} else {
				// The columns and the item list are only cleared when page one actually returned
				// items, so an empty refresh keeps the current content.
				if ((currentPage <= 1) && !result.isEmpty()) {
					clearAllChannels();
					if (allItemList != null) {
						allItemList.clear();
					}
				}
				if (result != null) {
					if (allItemList != null) {
						allItemList.addAll(result);
					}
				}
				addItemsToChannels(result);
				endUpdate();
			}
		}
	}
	
	/**
	 * Reads this tab's cached items (with the category id for category tabs) and shows them, or
	 * starts a network fetch when there are none.
	 */
	private class InitCacheItemsAsynTask extends AsyncTask<Void, Void, ArrayList<ItemModel>> {

		@Override
		protected void onPreExecute() {
			asyncTaskList.add(this);
		}

		@Override
		protected ArrayList<ItemModel> doInBackground(Void... params) {
			int cid =0;
			if (BaseCascadeListFragment.this instanceof CategoryItemsTabFragment) {
				cid = ((CategoryItemsTabFragment) BaseCascadeListFragment.this).getCid();
			}
			return (ArrayList<ItemModel>) itemService.queryCacheItemList(getTypeOfCascadeItemList(),
					cid);
		}

		@Override
		protected void onPostExecute(ArrayList<ItemModel> result) {
			allItemList = result;
			// The cached list replaces allItemList outright, so a null result leaves it null until
			// a fetch refills it.
			if((allItemList == null) || allItemList.isEmpty())
			{
				new FetchItemsAsynTask().execute(currentPage, 30);
			} else {
				addItemsToChannels(result);
				// Reset because addItemsToChannels may have advanced it. A footer tap then
				// requests page one, whose non-empty result clears the cached cards.
				currentPage = 1;
				loadingText.setText(R.string.fetch_again);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				recycleAllBitmapImages();
			}
		}, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		restorePage(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (AsyncTask<?, ?, ?> task : asyncTaskList) {
			task.cancel(true);
		}
		recycleAllBitmapImages();
	}

	/**
	 * Called with each batch before cards are added; it does nothing here.
	 */
	protected void resetUI(List<ItemModel> result) {
	}

	protected void resetUI() {
		rightLayout.removeAllViews();
		leftLayout.removeAllViews();
	}

	/**
	 * Subclasses supply the page fetch (run on a background thread), the list type shared with the
	 * detail screen, and the image cache tag.
	 */
	protected abstract List<ItemModel> getItemModelList(int page, int pageSize);

	protected abstract int getTypeOfCascadeItemList();

	protected abstract String getBitmapImageCacheTag();

}
