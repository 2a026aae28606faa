/*
 * Shows the category list loaded by a background task and turns each tapped row into a category
 * item fragment pushed onto the back stack. The back stack count then decides whether the title,
 * restore and refresh requests are handled here or forwarded to that child fragment. A loading box
 * below the list shows progress while fetching, becomes a tap-to-retry prompt when nothing
 * arrives, and is hidden once categories load.
 */
package co.velsatro.android.activity.fragment.tab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.model.CategoryModel;
import co.velsatro.android.service.CategoryService;
import co.velsatro.android.service.impl.CategoryServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 左边分类列表界面
 * 
 */
public class CategoryTabFragment extends BaseFragment {
	// 分类列表
	private List<CategoryModel> categoryList = new ArrayList<CategoryModel>();
	// 分类List视图
	private ListView listView;
	// 分类服务
	private CategoryService categoryService;
	// 当前的分类物品片段
	private CategoryItemInfosTabFragment currentCtgItemFragment;
	// 当前导航文字串
	private String currentCtgStr;
	
	// 加载更多视图框
	private RelativeLayout loadingBox;
	// 加载进度条视图
	private ProgressBar prgBar;
	// 加载文本
	private TextView loadingText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is built once the activity exists, because it takes the activity as its
		// context, and it is used later from the background task.
		categoryService = new CategoryServiceImpl(getActivity());
		// The default title, shown until a category is chosen and restored whenever the back stack
		// empties.
		currentCtgStr = getString(R.string.item_category);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.category_list_fragment, container, false);
		listView = (ListView) v.findViewById(R.id.ctg_list_view);
		loadingBox = (RelativeLayout) v.findViewById(R.id.load_more_box);
		prgBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		loadingText = (TextView) v.findViewById(R.id.pls_wait_text);
		
		// After a failed load the box reads as a retry prompt, so tapping it starts a fresh fetch.
		loadingBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FetchCtgsAsynTask().execute();
			}
		});
		// 执行查询分类列表
		new FetchCtgsAsynTask().execute();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * 获取当前的列表框导航字符串
	 * @return
	 */
	public String getCurrentCtgStr() {
		// Detached, there are no resources to read, so the title kept so far stands.
		if (getActivity() == null) return currentCtgStr;
		// A non-empty back stack means a category's items are on screen, so the chosen category
		// name is kept. Otherwise the stored title is reset to the default before it is returned.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) 
			return currentCtgStr; 
		
		setCurrentCtgStr(getString(R.string.item_category));
		return getString(R.string.item_category);
	}

	public void setCurrentCtgStr(String currentCtgStr) {
		this.currentCtgStr = currentCtgStr;
	}

	/**
	 * 开始加载更多<br>
	 */
	private void doLoading() {
		// Shows the box with a spinner and the wait text, the state used while a fetch runs.
		loadingBox.setVisibility(View.VISIBLE);
		prgBar.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.pls_wait);
	}

	/**
	 * 重新加载
	 */
	private void doLoadAgain() {
		// Hides the spinner and switches the text to the retry wording, which is why a tap on the
		// box reads as a retry.
		loadingBox.setVisibility(View.VISIBLE);
	    prgBar.setVisibility(View.GONE);
	    loadingText.setText(R.string.fetch_again);
	}

	/**
	 * 已加载全部<br>
	 */
	private void doLoadAll() {
		// The text change has no visible effect while the box is hidden, and doLoading sets its
		// own text before showing the box again.
		loadingBox.setVisibility(View.GONE);
		loadingText.setText(R.string.fetch_again);
	}
	
	/**
	 * 执行查询分类列表<br>
	 */
	private class FetchCtgsAsynTask extends AsyncTask<Void, Void, List<CategoryModel>> {
		@Override 
		protected void onPreExecute() {
			// This runs on the UI thread before the fetch. It empties the list and attaches a new
			// adapter so old rows disappear during loading.
			categoryList = new ArrayList<CategoryModel>();
			listView.setAdapter(new CategoryItemAdapter()); 
			doLoading();
		}
		
		@Override
		protected List<CategoryModel> doInBackground(
				Void... params) {
			// Runs off the UI thread. Its result is handed to onPostExecute on the UI thread.
			return categoryService.queryAppCategory(false);
		}

		@Override
		protected void onPostExecute(List<CategoryModel> result) { 
			// A null and an empty result are treated alike: the list stays empty and the retry
			// prompt appears.
			if (result == null || result.isEmpty()) {
				doLoadAgain();
				return;
			}
			doLoadAll();

			// The adapter reads the categoryList field on every call, so the field must be
			// replaced before the new adapter is attached.
			categoryList = result;
			listView.setAdapter(new CategoryItemAdapter());
		}
	}
	
	
	/**
	 * 分类列表适配器<br>
	 */
	class CategoryItemAdapter extends BaseAdapter {
		/**
		 * The inflater is taken from the activity when the adapter is built, so the adapter is
		 * only created while the fragment is attached.
		 */
		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the category's cid.
			return categoryList.get(position).getCid();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CategoryModel categoryModel = categoryList.get(position);
			// A new row is inflated for every position and convertView is not reused.
			View view = inflater.inflate(R.layout.category_list_row, null);;
			TextView categoryNameText = (TextView) view.findViewById(R.id.category_name);
			categoryNameText.setText(categoryModel.getName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title is only updated when the host is HomeFragmentActivity, but the
					// fragment swap below happens for any host.
					if(getActivity() instanceof HomeFragmentActivity){
						((HomeFragmentActivity)getActivity()).getHomeTitleText().setText(categoryModel.getName());
						setCurrentCtgStr(categoryModel.getName());
					}
					// The child is kept in currentCtgItemFragment so restorePage and refreshPage
					// can forward to it later.
					currentCtgItemFragment = new CategoryItemInfosTabFragment();
					currentCtgItemFragment.setCid(categoryModel.getCid());
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.category_box, currentCtgItemFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// Adding to the back stack lets Back return to this list. It also makes
					// getBackStackEntryCount positive, which the other methods read as "a category
					// is open".
					ft.addToBackStack(null);
					ft.commit();
				};
			});
			return view;
		}
		
	}

	@Override
	public void recycleAllBitmapImages() {
		if(getActivity() != null){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) { 
			}
		}
	}

	@Override
	public void restorePage(int delay) {
		// 回根目录
       if(getActivity() != null){
    	   FragmentManager fm = getActivity().getSupportFragmentManager();
           // Forwards only while a category is open and a child has been created. At the root
           // level there is nothing to restore.
           if (fm.getBackStackEntryCount() > 0 && currentCtgItemFragment != null) { 
               currentCtgItemFragment.restorePage(delay);
           }
       }
	}

	@Override
	public void refreshPage() {
		// With a category open, the refresh goes to that child. Otherwise the category list is
		// fetched again from scratch.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			currentCtgItemFragment.refreshPage();
			return;
		}
		
		new FetchCtgsAsynTask().execute();
	}
}
