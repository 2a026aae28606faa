/*
 * Shows an item's outer link in a WebView with its own back, forward, refresh/stop and close
 * controls, and lets a logged-in user file the viewed item under a category. initData builds the
 * start URL from the intent's ItemModel plus device parameters. initViews wires the WebView and
 * starts FetchCtgsAsynTask to fill the category list, and initWidgetActions attaches the button
 * handlers. Each page start runs checkCollect, which enables the collect text only when the URL
 * yields an item id; that id and the category picked in the list are what collectItem sends.
 * refreshBtn visibility doubles as the loading flag: it is hidden while a page loads and shown
 * when it finishes.
 */
package co.velsatro.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.adapter.CategoryAdapter;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.model.CategoryModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.CategoryService;
import co.velsatro.android.service.UserService;
import co.velsatro.android.service.impl.CategoryServiceImpl;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.PhoneUtil;
import co.velsatro.android.utils.StringUtils;
import co.velsatro.android.utils.TouchUtil;

import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

public class ItemWebActivity extends BaseRecordActivity {
	// 是否刷新页面
	private ImageButton refreshBtn;
	private ImageButton goBackBtn;
	private ImageButton goForwardBtn;
	private ImageButton closeBtn;
	private ImageProgressBar progressBar;
	// 网页内容
	private WebView webView;
	/**
	 * outerUrl is the start address built once in initData; currentUrl follows every page start
	 * and is the address the refresh button and progress bar reload.
	 */
	private String outerUrl = "";
	private String currentUrl = "";
	// 收藏按钮
	private TextView collectText;
	// 分类信息显示窗口
	private RelativeLayout collectBox;
	private ListView categoryListView;
	private CategoryAdapter categoryAdapter;
	private ImageButton categoryCloseBtn;
	// 操作用户和产品接口对象
	private UserService userService;
	private CategoryService categoryService;
	/**
	 * Host fragments that checkCollect looks for in a page URL; a page whose URL contains neither
	 * keeps the collect text disabled.
	 */
	private final String COLLECT_TAOBO_URL = "a.m.taobao.com";
	private final String COLLECT_TMALL_URL = "a.m.tmall.com";
	// 新浪微博accessToken
	private Oauth2AccessToken accessToken;
	/**
	 * Starts as an empty list so the adapter has data before FetchCtgsAsynTask swaps in the
	 * fetched one; the category click handler indexes this same field.
	 */
	private List<CategoryModel> categoryList = new ArrayList<CategoryModel>();
	/**
	 * Set by a click in the category list and read by collectItem.
	 */
	private int currCategoryId;
	/**
	 * Set by checkCollect from the page URL; it keeps its last value when a later page disables
	 * collecting.
	 */
	private long currCollectItemId;
	private LinearLayout bottomBox;
	private ImageView bottomLineImg;
	// 首页第一个产品的iid
	private long firstItemIid = -1;
	private ItemModel itemModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Weibo client and SsoHandler are created here so that onActivityResult can hand SSO
		// results to mSsoHandler.
		super.onCreate(savedInstanceState);

		// 初始化新浪微博操作的对象
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html");

		// SSO 授权
		mSsoHandler = new SsoHandler(this, mWeibo);
	}

	/**
	 * 刷新操作
	 */
	private void refreshPage(String url) {
		// The progress animation starts before the load, so the close button is already in stop
		// mode before onPageStarted fires.
		startPrg();
		webView.loadUrl(url);
	}

	/**
	 * 启动刷新按钮动画
	 */
	private void startPrg() {
		// Hiding refreshBtn is what the close button reads as "a page is loading"; stopPrg
		// reverses both steps.
		progressBar.start();
		refreshBtn.setVisibility(View.GONE);
	}

	/**
	 * 结束刷新按钮动画
	 * 
	 */
	private void stopPrg() {
		progressBar.hide();
		refreshBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		// Reading the token on every resume means that a login finished in LoginActivity, which
		// stores it through AccessTokenKeeper, takes effect as soon as this screen is back in
		// front.
		super.onResume();
		// 统计使用情况
		MobclickAgent.onResume(this);
		// 读取新浪微博accessToken
		accessToken = AccessTokenKeeper.readAccessToken(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 统计使用情况
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Expects an ItemModel serialized under the key itemOuterUrl; if it is absent, itemModel is
	 * null and getOuterUrl throws.
	 */
	@Override
	protected void initData() {
		// 给用户进行使用警告
		Toast.makeText(getApplicationContext(), R.string.web_view_warn,
				Toast.LENGTH_SHORT).show();
		// 获取页面传递过来的产品
		itemModel = (ItemModel) getIntent().getSerializableExtra(
				"itemOuterUrl");
		// 获取产品的外部链接地址
		outerUrl = itemModel.getOuterUrl();
		// 对产品的链接地址进行处理
		outerUrl = StringUtils.getUrl(outerUrl);
		// 直接在外部链接后面拼上所需要的数据
		String ttid = "YOUR_TTID@app_Android_"
				+ getString(R.string.app_version);
		String imei = PhoneUtil.getIMEI(this);
		String imsi = PhoneUtil.getIMSI(this);

		// With ttid T, imei 123 and imsi 456, the text is ttid=T&imei=123&imsi=456&sid=t123; sid
		// is the IMEI prefixed with t.
		String extStr = "ttid=" + ttid + "&imei=" + imei + "&imsi=" + imsi
				+ "&sid=t" + imei;
		// Appended as is, with no ? or & inserted here, so the string from StringUtils.getUrl must
		// already end where a parameter may begin.
		outerUrl = outerUrl + extStr;

		Log.e("", "ItemWebActivity " + outerUrl);

		// currentUrl starts as the full start URL so that refresh works before any page callback
		// has run.
		currentUrl = outerUrl;

		// 获取用户服务
		userService = new UserServiceImpl(this);
		// 获取产品分类服务
		categoryService = new CategoryServiceImpl(this);

		// initViews hands this adapter to categoryListView, so the adapter has to exist before
		// that runs.
		categoryAdapter = new CategoryAdapter(this, categoryList);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.web_view);

		refreshBtn = (ImageButton) findViewById(R.id.refresh_web_page);
		goBackBtn = (ImageButton) findViewById(R.id.go_back);
		goForwardBtn = (ImageButton) findViewById(R.id.go_forward);

		closeBtn = (ImageButton) findViewById(R.id.close_web_page);
		progressBar = (ImageProgressBar) findViewById(R.id.web_progress_bar);
		webView = (WebView) findViewById(R.id.web_view);
		// 获取分类列表
		categoryListView = (ListView) findViewById(R.id.collect_category_list);
		categoryListView.setAdapter(categoryAdapter);
		// 获取收藏对象
		collectText = (TextView) findViewById(R.id.collect_text);
		// 获取收藏对象及其分类
		collectBox = (RelativeLayout) findViewById(R.id.collect_category_layout);

		categoryCloseBtn = (ImageButton) findViewById(R.id.web_view_close_btn);
		// 创建触摸代理
		TouchUtil.createTouchDelegate(categoryCloseBtn, 120);

		bottomBox = (LinearLayout) findViewById(R.id.bottom_box);

		bottomLineImg = (ImageView) findViewById(R.id.bottom_img_box);

		// Categories load in the background while the page opens; the list only changes if the
		// service returns a non-empty result.
		new FetchCtgsAsynTask().execute();

		// 设置WebView属性，能够执行Javascript脚本
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转
				// 设置新的连接地址
				view.loadUrl(url);
				// Returning true after loadUrl keeps every clicked link inside this WebView
				// instead of passing it to another app.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 网页开始加载时调用
				super.onPageStarted(view, url, favicon);
				// 开启进度条插件
				startPrg();
				currentUrl = url;

				Log.e("", "ItemWebActivity currentUrl " + currentUrl);

				// The back and forward icons are set at both page start and page finish, because
				// the history can change in between.
				if (webView.canGoBack()) {
					goBackBtn.setImageResource(R.drawable.wc_arrow_left);
				} else {
					goBackBtn
							.setImageResource(R.drawable.wc_arrow_left_disable);
				}

				if (webView.canGoForward()) {
					goForwardBtn.setImageResource(R.drawable.wc_arrow_right);
				} else {
					goForwardBtn
							.setImageResource(R.drawable.wc_arrow_right_disable);
				}
				
				// 检查当前页面是否可以收藏
				checkCollect(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 网页加载结束时调用
				super.onPageFinished(view, url);

				stopPrg();

				if (webView.canGoBack()) {
					goBackBtn.setImageResource(R.drawable.wc_arrow_left);
				} else {
					goBackBtn
							.setImageResource(R.drawable.wc_arrow_left_disable);
				}
				if (webView.canGoForward()) {
					goForwardBtn.setImageResource(R.drawable.wc_arrow_right);
				} else {
					goForwardBtn
							.setImageResource(R.drawable.wc_arrow_right_disable);
				}
			}

		});

		// 调用webView加载网页的链接地址
		webView.loadUrl(outerUrl);
	}

	@Override
	protected void initWidgetActions() {
		// 为关闭按钮增加事件
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hidden refreshBtn means a load is running (see startPrg), so a tap during
				// loading only stops it; only a tap while idle closes the screen.
				if (refreshBtn.getVisibility() != View.VISIBLE) {
					webView.stopLoading();

					stopPrg();
				} else {
					// 设置关闭按钮的操作
					finish();
				}
			}
		});

		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the last started page, not outerUrl, so refresh stays on wherever the
				// user has navigated.
				refreshPage(currentUrl);
			}
		});

		progressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshPage(currentUrl);
			}
		});

		goBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon reads canGoBack after goBack, reflecting the history as it is now;
				// onPageStarted sets it again for the new page.
				if (webView.canGoBack()) {
					webView.goBack();
				}

				if (webView.canGoBack()) {
					goBackBtn.setImageResource(R.drawable.wc_arrow_left);
				} else {
					goBackBtn
							.setImageResource(R.drawable.wc_arrow_left_disable);
				}
			}
		});

		goForwardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}

				if (webView.canGoForward()) {
					goForwardBtn.setImageResource(R.drawable.wc_arrow_right);
				} else {
					goForwardBtn
							.setImageResource(R.drawable.wc_arrow_right_disable);
				}
			}
		});

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list view and this handler share categoryList through the adapter, so
				// position picks the entry the user tapped; showSayBox then continues the collect
				// flow with that category name.
				currCategoryId = categoryList.get(position).getCid();
				collectBox.setVisibility(View.GONE);

				bottomBox.setVisibility(View.GONE);
				bottomLineImg.setVisibility(View.GONE);
				showSayBox(categoryList.get(position).getName());
			}
		});

		categoryCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Brings back the bottom bars hidden by a category pick before the panel closes.
				if (bottomBox.getVisibility() == View.GONE
						|| bottomLineImg.getVisibility() == View.GONE) {
					bottomBox.setVisibility(View.VISIBLE);
					bottomLineImg.setVisibility(View.VISIBLE);
				}

				closeCollectBox();
			}
		});

		// 拦截点击，避免穿透到下方网页
		collectBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Collecting needs a non-empty Weibo token that is still valid and a logged-in user
		// service; otherwise LoginActivity opens, and onResume re-reads the token on return.
		collectText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 登录首先判断用户是否登录
				if (!TextUtils.isEmpty(accessToken.getToken())
						&& accessToken.isSessionValid()
						&& userService.isLogin()) {
					// 打开或关闭分类窗口
					if (collectBox.getVisibility() == View.GONE) {

						openCollectBox();
					} else {
						closeCollectBox();
					}
				} else {
					ItemWebActivity.this.startActivity(new Intent(
							ItemWebActivity.this, LoginActivity.class));
				}
			}
		});
	}

	/**
	 * 打开收藏分类窗口
	 */
	private void openCollectBox() {
		// While the panel is open, navigation and refresh are disabled so the page and
		// currCollectItemId cannot change under a pending collect; closeCollectBox and
		// onBackPressed undo this.
		collectBox.setVisibility(View.VISIBLE);
		goForwardBtn.setEnabled(false);
		goBackBtn.setEnabled(false);
		refreshBtn.setEnabled(false);
		collectText.setText(getResources().getString(R.string.web_view_cancel));
	}

	/**
	 * 关闭收藏分类窗口
	 */
	private void closeCollectBox() {
		collectBox.setVisibility(View.GONE);
		goForwardBtn.setEnabled(true);
		goBackBtn.setEnabled(true);
		refreshBtn.setEnabled(true);
		collectText.setText(getResources().getString(R.string.web_view_collect));
	}

	/**
	 * 检查页面是否可以收藏
	 * 
	 * @param url
	 */
	private void checkCollect(String url) {
		// Any exception ends in collectTextClose, for example parseLong on a non-numeric id, or
		// substring when the first '.' comes before the first 'i'.
		try {
			if (url.contains(COLLECT_TAOBO_URL)
					|| url.contains(COLLECT_TMALL_URL)) {
				// 截取产品编号
				String pathName = StringUtils.getPathName(url);

				// Example: a path name i12345.htm gives 12345. Without both characters, the whole
				// path name must be a plain number to parse.
				if (pathName.contains("i") && pathName.contains(".")) {
					pathName = pathName.substring(pathName.indexOf("i") + 1,
							pathName.indexOf("."));
				}

				// An empty id disables collecting, and so does an id equal to firstItemIid, which
				// starts at -1.
				if (pathName.equals("")) {
					// 禁止产品收藏
					collectTextClose();

					return;
				}

				// 判断是否和首页第一个产品的iid相等
				if (firstItemIid == Long.parseLong(pathName)) {
					// 禁止产品收藏
					collectTextClose();

					return;
				} else {
					// 记录当前网页的productId
					currCollectItemId = Long.parseLong(pathName);

					collectTextOpen();

					return;
				}

			} else {
				// 禁止产品收藏
				collectTextClose();

				return;
			}

		} catch (Exception e) {
			collectTextClose();
		}
	}

	/**
	 * 禁止收藏分享按钮
	 */
	private void collectTextClose() {
		collectText.setTextColor(getResources().getColor(R.color.gray_9));// 字体变灰，非真正去除色彩度
		collectText.setEnabled(false);// 不可点击
	}

	/**
	 * 可以收藏分享按钮
	 */
	private void collectTextOpen() {
		collectText.setTextColor(getResources().getColor(R.color.black));// 还原色彩度

		collectText.setEnabled(true);// 可点击
	}

	@Override
	protected void hideSayBoxEvent() {
		super.hideSayBoxEvent();

		// Going through categoryCloseBtn reuses its handler, so hiding the say box also restores
		// the bottom bars and closes the category panel.
		categoryCloseBtn.performClick();
	}

	/**
	 * 重写返回键 使WebView可以回退
	 */
	@Override
	public void onBackPressed() {
		// Order of handling: backPressedEvent from the base class acts first, then an open
		// category panel is closed, then WebView history is walked back, and only then does the
		// activity close.
		if (!backPressedEvent()) {
			// 判读收藏窗口是否已经打开
			if (collectBox.getVisibility() == View.VISIBLE) {
				goForwardBtn.setEnabled(true);
				goBackBtn.setEnabled(true);
				refreshBtn.setEnabled(true);
				collectBox.setVisibility(View.GONE);
				collectText.setText(getResources().getString(
						R.string.web_view_collect));
			} else if (webView.canGoBack()) {
				// 点击返回按钮的时候判断有没有上一页
				webView.goBack(); // goBack()表示返回WebView的上一页面

				if (webView.canGoBack()) {
					goBackBtn.setImageResource(R.drawable.wc_arrow_left);
				} else {
					goBackBtn
							.setImageResource(R.drawable.wc_arrow_left_disable);
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * 保存产品
	 * 
	 * @param sharePath
	 * @param duration
	 * @return
	 */
	@Override
	protected boolean collectItem(String sharePath, int duration) {
		// Sends the id found by checkCollect and the category chosen in the list, with an empty
		// string as the third argument.
		return itemService.collectItem(currCollectItemId, currCategoryId, "",
				sharePath, duration);
	}

	/***************************************************************************
	 * 处理新浪微博的授权操作
	 **************************************************************************/
	private Weibo mWeibo;

	// SSO 授权实例
	private SsoHandler mSsoHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the SSO authorization result to the handler created in onCreate.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**************************** WebView.FetchCtgsAsynTask *******************************/

	private class FetchCtgsAsynTask extends
			AsyncTask<Void, Void, List<CategoryModel>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<CategoryModel> doInBackground(Void... params) {
			return categoryService.queryAppCategory(true);
		}

		@Override
		protected void onPostExecute(List<CategoryModel> result) {
			// A null or empty result leaves the current list and adapter untouched.
			if (result != null && !result.isEmpty()) {
				categoryList = result;

				categoryAdapter.setCategoryList(categoryList);

				categoryAdapter.notifyDataSetInvalidated();

				categoryAdapter.notifyDataSetChanged();
			}
		}
	}
}
