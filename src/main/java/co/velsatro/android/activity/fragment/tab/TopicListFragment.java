/*
 * Shows a pull-to-refresh list of topics loaded through a topic service on a background task, and
 * opens a topic detail screen when a row is tapped. The first load reads local data; the first
 * pull gesture switches this and all later refreshes to non-local data. Each refresh cancels an
 * unfinished earlier task, then hands the result to the adapter. Bitmaps in a cache keyed by this
 * fragment's tag are recycled for topics dropped by a refresh, for rows far from the visible
 * window when scrolling stops, and for every topic shortly after destroy. topicList is shared by
 * the click handler, the image helpers and the scroll listener, so their indexes all point into
 * it.
 */
package co.velsatro.android.activity.fragment.tab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.TopicItemInfoFragmentActivity;
import co.velsatro.android.activity.adapter.TopicListAdapter;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.model.TopicModel;
import co.velsatro.android.service.TopicService;
import co.velsatro.android.service.impl.TopicServiceImpl;
import co.velsatro.android.ui.control.PullToRefreshListView;
import co.velsatro.android.utils.BitmapImageCache;

import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题列表
 * 
 */
public class TopicListFragment extends BaseFragment implements AppConstant {

	private PullToRefreshListView pullToRefreshListView;

	/**
	 * Holds the last non-empty result; an empty or null result leaves it unchanged.
	 */
	protected List<TopicModel> topicList;
	private TopicListAdapter adapter;

	protected TopicService topicService;
    private BitmapImageCache bitmapImageCache;
    /**
     * URLs of images whose topics were missing from the newest result; they are recycled when the
     * next refresh starts.
     */
    private List<String> refreshimgUrls;
    private Handler handler;
    public Oauth2AccessToken accessToken;
	/**
	 * At most one refresh is kept running, because onRefresh cancels an unfinished task before
	 * starting a new one.
	 */
	private RefreshTask refreshTask;
	
	//标识是否刷新为本地数据
	private boolean isLocal = true;
	
	/**
	 * Selects this fragment's BitmapImageCache instance.
	 */
	private final String tag = "TopicListFragment" ;

	public TopicListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflafter, ViewGroup container, Bundle savedInstanceState) {
		View v = inflafter.inflate(R.layout.item_info_list_fragment, container, false);
		pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.item_list_view);
		topicList = new ArrayList<TopicModel>();
		refreshimgUrls = new ArrayList<String>() ;
		topicService = new TopicServiceImpl(getActivity());
        bitmapImageCache = BitmapImageCache.getInstance(getActivity(), tag);
        handler = new Handler();
		// The adapter is built over the same list object as topicList, so both lists must exist
		// before this line.
		adapter = new TopicListAdapter(getActivity(), topicList, handler, bitmapImageCache, pullToRefreshListView);
		pullToRefreshListView.setAdapter(adapter);
		pullToRefreshListView.setScrollListener(listOnScrollListener);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Nothing sets this back to true, so every refresh after a pull, including
				// refreshPage, asks for non-local data.
				isLocal = false ;
				TopicListFragment.this.onRefresh();
			}
		});
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions are one ahead of topicList indexes, so position 1 maps to the
				// first topic.
				TopicModel topic = topicList.get(position - 1);
				Intent intent = new Intent(getActivity(), TopicItemInfoFragmentActivity.class);
				intent.putExtra("topicId", topic.getTopicId());
				intent.putExtra("topicName", topic.getTopicName());
				getActivity().startActivity(intent);
			}
		});
		// Shows the refreshing state without firing the listener, so isLocal stays true and the
		// first load below reads local data.
		pullToRefreshListView.onRefreshWithOutListener();
		onRefresh();
		return v;
	} 
	
    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume, so it follows whatever token is stored at that time.
        accessToken = AccessTokenKeeper.readAccessToken(getActivity()); 
    }
    
    /**
     * Acts only when the host is HomeFragmentActivity; under any other host the call does nothing.
     */
    private void showHomeRefreshPrgBar() {
        if (getActivity() != null && getActivity() instanceof HomeFragmentActivity) {
            if (getActivity() instanceof HomeFragmentActivity) {
                HomeFragmentActivity homeFragmentActivity = (HomeFragmentActivity) getActivity();
                homeFragmentActivity.getRefreshBtn().setVisibility(View.GONE);
                homeFragmentActivity.getPagePrgLoadingBar().start();

            }
        }
    }

    private void hideHomeRefreshPrgBar() {
        if (getActivity() != null && getActivity() instanceof HomeFragmentActivity) {
            if (getActivity() instanceof HomeFragmentActivity) {
                HomeFragmentActivity homeFragmentActivity = (HomeFragmentActivity) getActivity();
                homeFragmentActivity.getRefreshBtn().setVisibility(View.VISIBLE);
                homeFragmentActivity.getPagePrgLoadingBar().hide();
            }

        }
    }

	private void onRefresh() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an old result never
		// overwrites a newer one.
		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.execute(isLocal);
	}
	
	private class RefreshTask extends AsyncTask<Boolean, Void, List<TopicModel>> {

		@Override
		protected void onPreExecute() {
			showHomeRefreshPrgBar();
			// Frees images of topics that the previous refresh dropped, before new ones start
			// loading.
			if(refreshimgUrls != null && !refreshimgUrls.isEmpty() && refreshimgUrls .size() > 0) {
				bitmapImageCache.recycleBitmaps(refreshimgUrls) ;
			}
		}

		@Override
		protected List<TopicModel> doInBackground(Boolean... params) {
			boolean isLocal = params[0] ;
			return topicService.queryTopics(isLocal);
		}

		@Override
		protected void onPostExecute(List<TopicModel> result) {
			pullToRefreshListView.onRefreshComplete(true);
			hideHomeRefreshPrgBar();
			if (result != null) {
				// An empty result clears the adapter and shows a toast, but topicList keeps the
				// old topics.
				if(result.isEmpty()){
					adapter.setTopicList(result);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged() ;
					Toast.makeText(getActivity(), R.string.no_content, Toast.LENGTH_LONG).show();
					pullToRefreshListView.onBottomRefreshComplete(3) ;
				}else {
					// Must run before topicList is replaced: it compares the old topics with the
					// new ones by id.
					refreshimgUrls = getRecycleImgUrl(topicList, result) ;
					adapter.setTopicList(result);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged() ;
					pullToRefreshListView.onBottomRefreshComplete(3);
					topicList = result ;
				}
			} else {
				pullToRefreshListView.onBottomRefreshComplete(3);
			}
		}
	}
	
	/**
	 * Returns two URLs per topic, in list order.
	 */
	protected List<String> getAllImageURL() {
		return getImageURL(0, topicList.size());
	}

	/**
	 * Remembers the visible window; when scrolling stops, it recycles images of topics that lie
	 * beyond that window widened by recyclePageSize rows on each side.
	 */
	protected PullToRefreshListView.OnScrollListener listOnScrollListener = new PullToRefreshListView.OnScrollListener() {
		private int firstVisibleItem;
		private int visibleItemCount;
		private int totalItemCount;

		private final int recyclePageSize = 10;

		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				List<String> imageUrls = getRecycleImgUrls(recyclePageSize);
				bitmapImageCache.recycleBitmaps(imageUrls);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;

			// Stored as the list view's count minus two, and used as the upper bound for topicList
			// ranges below.
			this.totalItemCount = totalItemCount - 2;
		}

		// Example: first visible 25, 5 visible, recycleSize 10, total 50 gives begin 15 and end
		// 40, so the recycle list holds indexes 0 to 13 and 41 to 49, and the show list holds 15
		// to 39.
		private List<String> getRecycleImgUrls(int recycleSize) {

			int begin = 0;
			int end = firstVisibleItem + visibleItemCount + recycleSize;

			// begin stays 0 whenever the first visible row is within recycleSize of the top.
			if (firstVisibleItem - recycleSize > 0) {
				begin = firstVisibleItem - recycleSize;
			}

			if (end >= totalItemCount) {
				end = totalItemCount;
			}

			List<TopicModel> recycleList = new ArrayList<TopicModel>();
			// When begin is 0 there is nothing above the window to recycle.
			if (begin > 0) {
				recycleList.addAll(getItems(0, begin - 1));
			}
			recycleList.addAll(getItems(end + 1, totalItemCount));
			List<TopicModel> showList = new ArrayList<TopicModel>();
			showList.addAll(getItems(begin, end)) ;
			return getRecycleImgUrl(recycleList, showList);
		}
	};
	
	/**
	 * For each recycled topic whose id appears nowhere in showList, adds both of its 200x200 image
	 * URLs. A null or empty recycleList gives an empty list; otherwise showList must not be null.
	 */
	public List<String> getRecycleImgUrl(List<TopicModel> recycleList, List<TopicModel> showList) {
		List<String> imgUrls = new ArrayList<String>();
		if (recycleList != null && !recycleList.isEmpty()) {
			for (int i = 0; i < recycleList.size(); i++) {
				TopicModel model = recycleList.get(i);
				if(!isExitItemImg(model, showList)){
					imgUrls.add(model.getTopicImage1() + "_200x200.jpg");
					imgUrls.add(model.getTopicImage2() + "_200x200.jpg");
				}
			}
			return imgUrls;
		} else {
			return imgUrls;
		}
	} 
	
	/**
	 * Linear scan by topic id that stops at the first match.
	 */
	private boolean isExitItemImg(TopicModel model, List<TopicModel> itemList) {
		boolean isExit = false;
		for (int j = 0, size = itemList.size(); j < size; j++) {
			TopicModel item = itemList.get(j);
			if (item.getTopicId() == model.getTopicId()) {
				isExit = true;
				break;
			}
		}
		return isExit ;
	}

	/**
	 * begin is inclusive and end is exclusive, and both must lie inside topicList; for example,
	 * (0, 2) gives four URLs.
	 */
	protected List<String> getImageURL(int begin, int end) {
		List<String> imgUrls = new ArrayList<String>();
		for (int i = begin; i < end; i++) {
			TopicModel topic = topicList.get(i);
			imgUrls.add(topic.getTopicImage1() + "_200x200.jpg");
			imgUrls.add(topic.getTopicImage2() + "_200x200.jpg");
		}
		return imgUrls;
	}

	/**
	 * Same half-open range as getImageURL: (0, 3) returns indexes 0, 1 and 2, and begin >= end
	 * returns an empty list.
	 */
	protected List<TopicModel> getItems(int begin, int end) {
		List<TopicModel> items = new ArrayList<TopicModel>();
		for (int i = begin; i < end; i++) {
			TopicModel topic = topicList.get(i);
			items.add(topic);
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
		recycleAllBitmapImages();
	}

	@Override
	public void recycleAllBitmapImages() {
        // The 300 ms delay means getAllImageURL reads topicList when the runnable runs, not when
        // it is posted.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                bitmapImageCache.recycleBitmaps(getAllImageURL());
            }
        }, 300);	
    }

	@Override
	public void restorePage(int position) {
		
	}

	@Override
	public void refreshPage() {
		// Same entry path as the initial load, with whatever isLocal currently holds.
		pullToRefreshListView.onRefreshWithOutListener();
		onRefresh();
	}

}
