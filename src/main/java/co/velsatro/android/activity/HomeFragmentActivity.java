/*
 * Hosts the home screen: a five-page ViewPager driven by tab labels, a cursor that slides under
 * the tabs, a title bar, and a drop-down category panel whose list begins with a search box.
 * onCreate sets up analytics, the Weibo SSO handler and two synthetic categories, then builds
 * widgets, loads categories and wires listeners, in that order, because each step uses fields the
 * previous one set. The page listener keeps currentFragmentIndex, the title, the refresh button
 * and the category list's head entry in step with the selected page. Category picks and searches
 * are pushed into the all-items or collection fragment taken from the pager adapter. A background
 * task may later replace the category list with one from the service.
 */
package co.velsatro.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.adapter.CategoryAdapter;
import co.velsatro.android.activity.adapter.pager.TabPagerAdapter;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.anim.TranslateAnim;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.CategoryDB;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.CategoryModel;
import co.velsatro.android.service.CategoryService;
import co.velsatro.android.service.impl.CategoryServiceImpl;
import co.velsatro.android.service.impl.adapter.CategoryModelJsonAdapter;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.PhoneUtil;
import co.velsatro.android.utils.TouchUtil;

import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentActivity extends FragmentActivity implements
		AppConstant {

	/**
	 * Synthetic category ids placed at the head of categoryList: -1 for the all entry on page 0
	 * and -2 for the collection entry on other pages; both are negative, unlike every cid in the
	 * built-in JSON lists.
	 */
	public static final int CATEGORY_ALL_ID = -1;
	public static final int CATEGORY_COLLECT__ID = -2;

	private ViewPager mPager;

	private Button backBtn;

	private TabPagerAdapter tabPagerAdapter;
	/**
	 * Index of the page the cursor marks. Tab clicks read it to choose between refreshing and
	 * switching, and onPageSelected reads it as the start of the cursor slide; it changes only
	 * there, and only when an animation is built.
	 */
	private int currentFragmentIndex = 0;
	/**
	 * Default until onCreate replaces it with the display width; it must be set before initWidgets
	 * so the cursor margin and the page listener's positions use the real value.
	 */
	private int screenWidth = 480;
	private TextView hotTabText;
	private TextView allTabText;
	private TextView topicTabText;
	private TextView favoriteTabText;
	private TextView moreTabText;
	private ImageView cursorImage;

	private TextView homeTitleText;
	private LinearLayout homeTitleLayout;
	private ImageView ctgArrowImg;
	private Button refreshBtn;

	private ImageProgressBar pagePrgLoadingBar;

	private Handler mHandler = new Handler();

	private LinearLayout categoryLayout;
	private ListView categoryListView;
	private EditText searchEditText;

	private TranslateAnim translateAnim;
	private CategoryAdapter categoryAdapter;
	private RelativeLayout transparentLayout;

	private Animation mAnimationDown;
	private Animation mAnimationUp;

	// 向新浪微博 第三方应用 默认回调地址
	private final String WEI_BO_CALLBACK_URL = "https://api.weibo.com/oauth2/default.html";
	private Weibo mWeibo;
	// 分发SSO的authorize拉起的新浪微博客户端或Web页面返回的结果
	private SsoHandler mSsoHandler;

	/**
	 * False until the first onPageSelected call finishes, so that call skips prepareFragment and
	 * every later one runs it.
	 */
	private boolean needPreparePages = false;

	/**
	 * Built-in category lists in the JSON shape the parser reads; initCategoryView picks one by
	 * the stored tag id and uses it on first launch or when no cached JSON exists.
	 */
	private String ctgJson_all = "{\"result\":\"1\",\"categoryList\":"
			+ "[{\"cid\":22,\"name\":\"折扣 COOL DISCNT\"},"
			+ "{\"cid\":2,\"name\":\"男生 COOL BOY'S\"},"
			+ "{\"cid\":1,\"name\":\"女生 COOL GIRL'S\"},"
			+ "{\"cid\":5,\"name\":\"家居 COOL LIVING\"},"
			+ "{\"cid\":9,\"name\":\"酷玩 COOL FUN\"},"
			+ "{\"cid\":7,\"name\":\"科技 COOL TECH\"},"
			+ "{\"cid\":6,\"name\":\"美食 COOL FOOD\"},"
			+ "{\"cid\":4,\"name\":\"美妆 COOL BEAUTY\"},"
			+ "{\"cid\":3,\"name\":\"亲子 COOL FAMILY\"},"
			+ "{\"cid\":8,\"name\":\"户外 COOL OUTDRS\"}]" + "}";

	private String ctgJson_boy = "{\"result\":\"1\",\"categoryList\":"
			+ "[{\"cid\":12,\"name\":\"折扣 COOL DISCNT\"},"
			+ "{\"cid\":1,\"name\":\"女生 COOL GIRL'S\"},"
			+ "{\"cid\":5,\"name\":\"家居 COOL LIVING\"},"
			+ "{\"cid\":9,\"name\":\"酷玩 COOL FUN\"},"
			+ "{\"cid\":7,\"name\":\"科技 COOL TECH\"},"
			+ "{\"cid\":6,\"name\":\"美食 COOL FOOD\"},"
			+ "{\"cid\":4,\"name\":\"美妆 COOL BEAUTY\"},"
			+ "{\"cid\":3,\"name\":\"亲子 COOL FAMILY\"},"
			+ "{\"cid\":8,\"name\":\"户外 COOL OUTDRS\"}]}";

	private String ctgJson_girl = "{\"result\":\"1\",\"categoryList\":"
			+ "[{\"cid\":11,\"name\":\"折扣 COOL DISCNT\"},"
			+ "{\"cid\":2,\"name\":\"男生 COOL BOY'S\"},"
			+ "{\"cid\":5,\"name\":\"家居 COOL LIVING\"},"
			+ "{\"cid\":9,\"name\":\"酷玩 COOL FUN\"},"
			+ "{\"cid\":7,\"name\":\"科技 COOL TECH\"},"
			+ "{\"cid\":6,\"name\":\"美食 COOL FOOD\"},"
			+ "{\"cid\":8,\"name\":\"户外 COOL OUTDRS\"}]}";

	/**
	 * Holds whichever JSON gets parsed into categoryList; starts as the full built-in list.
	 */
	private String ctgJson = ctgJson_all;
	/**
	 * Shown by the adapter and read by the item click handler; after updateCategoryList, index 0
	 * holds the synthetic all or collection entry.
	 */
	private List<CategoryModel> categoryList = new ArrayList<CategoryModel>();

	/**
	 * Titles restored when pages 0 and 3 are selected again; set by a category pick or a search on
	 * those pages.
	 */
	private String categoryCurrentTitle = "";
	private String collectionCurrentTitle = "";

	/**
	 * Tracks whether the category panel is open; only showCtgLayout, hideCtgLayout and
	 * goneCtgLayout change it.
	 */
	private boolean isExpand = true;

	private CategoryService categoryService;
	private CategoryModel categoryAll;
	private CategoryModel categoryCollect;

	/**
	 * Empty override that does not call super, so nothing is written to outState for this activity
	 * or its fragments.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		BitmapImageCache.clearInstanceMap();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_fragment_activity);

		// Must run before initWidgets, because the cursor margin and HomePageOnChangeListener's
		// positions are computed from screenWidth when they are created.
		screenWidth = PhoneUtil.getDisplayWidth(this);

		categoryService = new CategoryServiceImpl(this);

		// Synthetic head entries that updateCategoryList swaps into categoryList according to the
		// page.
		categoryAll = new CategoryModel();
		categoryAll.setCid(HomeFragmentActivity.CATEGORY_ALL_ID);
		categoryAll.setName(getResources().getString(
				R.string.category_all_title));

		categoryCollect = new CategoryModel();
		categoryCollect.setCid(HomeFragmentActivity.CATEGORY_COLLECT__ID);
		categoryCollect.setName(getResources().getString(
				R.string.category_colltect_title));

		categoryCurrentTitle = getString(R.string.category_all_title);
		collectionCurrentTitle = getString(R.string.category_colltect_title);

		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", WEI_BO_CALLBACK_URL);
		// Kept so onActivityResult can hand the authorization result back to it.
		mSsoHandler = new SsoHandler(this, mWeibo);

		// Order matters: initCategoryView uses the list view, adapter and animations from
		// initWidgets, and initActions attaches listeners to those views.
		initWidgets();
		initCategoryView();
		initActions();
	}

	private void initWidgets() {
		mPager = (ViewPager) findViewById(R.id.pager);
		// Retains TAB_COUNT pages on each side of the current one, so with five pages no fragment
		// is destroyed while switching tabs.
		mPager.setOffscreenPageLimit(TAB_COUNT);
		tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(tabPagerAdapter);
		// Set before the listener is attached, so selecting page 0 here never reaches
		// onPageSelected.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new HomePageOnChangeListener());

		hotTabText = (TextView) findViewById(R.id.hot_item_tab);
		allTabText = (TextView) findViewById(R.id.all_item_tab);
		topicTabText = (TextView) findViewById(R.id.topic_tab);
		favoriteTabText = (TextView) findViewById(R.id.favorite_item_tab);
		moreTabText = (TextView) findViewById(R.id.settings_tab);

		homeTitleText = (TextView) findViewById(R.id.home_title_text);
		homeTitleLayout = (LinearLayout) findViewById(R.id.home_title_layout);
		cursorImage = (ImageView) findViewById(R.id.tab_cursor_img);

		backBtn = (Button) findViewById(R.id.back_btn);
		refreshBtn = (Button) findViewById(R.id.refresh_btn);
		pagePrgLoadingBar = (ImageProgressBar) findViewById(R.id.page_progress_bar);
		pagePrgLoadingBar.setPivotX(0.47368422f);

		ctgArrowImg = (ImageView) findViewById(R.id.ctg_arrow_img);
		categoryLayout = (LinearLayout) findViewById(R.id.category_layout);
		categoryListView = (ListView) findViewById(R.id.category_list);

		categoryAdapter = new CategoryAdapter(this, categoryList);

		LayoutInflater inflater = LayoutInflater.from(this);
		// 将搜索输入框作为分类列表的头部
		View searchView = inflater.inflate(R.layout.category_input_row,
				null);
		searchEditText = (EditText) searchView.findViewById(R.id.category_edit);

		// The header is added before setAdapter and takes list position 0, which is why item
		// clicks subtract one.
		categoryListView.addHeaderView(searchView);
		categoryListView.setAdapter(categoryAdapter);

		transparentLayout = (RelativeLayout) findViewById(R.id.transparent_layout);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cursorImage
				.getLayoutParams();
		// Centres the cursor in the first tab's slot; for example, with a width of 480 and a
		// cursor 40 wide, the margin is (96 - 40) / 2 = 28.
		int leftMarin = (screenWidth / TAB_COUNT - lp.width) / 2;
		lp.leftMargin = leftMarin;
		cursorImage.requestLayout();

		initAnimationAction();
	}

	private void initCategoryView() {
		// Tag 1 selects ctgJson_girl, tag 2 selects ctgJson_boy, and 0 or any other value selects
		// the full list.
		int tag = UserSharePrefUtil.getInstance(this).getTagId(this);
		switch (tag) {
		case 0:
			ctgJson = ctgJson_all;
			break;
		case 1:
			ctgJson = ctgJson_girl;
			break;
		case 2:
			ctgJson = ctgJson_boy;
			break;
		default:
			ctgJson = ctgJson_all;
		}

		boolean showCategoryTip = UserSharePrefUtil.getInstance(this)
				.getShowCategoryTip();
		// The flag is false only until this branch sets it, so the tip toast and the open panel
		// appear once; that run also ignores any cached JSON.
		if (!showCategoryTip) {
			UserSharePrefUtil.getInstance(this).setShowCategoryTip(true);
			Toast.makeText(this, R.string.category_tip, Toast.LENGTH_LONG)
					.show();
			// This branch keeps the adapter built in initWidgets, which was given the initial
			// empty list; updateCategoryList below hands it the parsed list.
			categoryList = CategoryModelJsonAdapter.convertCategoryJson(ctgJson);
			showCtgLayout();
		} else {
			// Cached JSON replaces the built-in choice only when it is non-null and not blank.
			String json = CategoryDB.getInstance(this).getCategoryJson();
			if (json != null && !json.trim().equals("")) {
				ctgJson = json;
			}
			categoryList = CategoryModelJsonAdapter.convertCategoryJson(ctgJson);

			categoryAdapter = new CategoryAdapter(this, categoryList);
			categoryListView.setAdapter(categoryAdapter);
			hideCtgLayout();
		}

		// Inserts the all entry at index 0, since the pager starts on page 0.
		updateCategoryList(0, true);

		// Queries the service off the UI thread; a non-empty result later replaces categoryList.
		new FetchCtgsAsynTask().execute();
	}

	private void initAnimationAction() {
		// Arrow rotations about the image centre: down turns from 0 to -180 degrees when the panel
		// opens, and up turns back; fillAfter keeps the end angle after the 250 ms run.
		mAnimationDown = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimationDown.setInterpolator(new LinearInterpolator());
		mAnimationDown.setDuration(250);
		mAnimationDown.setFillAfter(true);

		mAnimationUp = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimationUp.setInterpolator(new LinearInterpolator());
		mAnimationUp.setDuration(250);
		mAnimationUp.setFillAfter(true);

		// Built here because it needs categoryLayout, which initWidgets has just looked up.
		translateAnim = new TranslateAnim(categoryLayout);
	}

	private void initActions() {
		// Widens the back button's touch area through the helper.
		TouchUtil.createTouchDelegate(backBtn, 50);

		homeTitleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the all-items page and the collection page have a category panel; title
				// clicks on other pages do nothing.
				if (mPager.getCurrentItem() == 0 || mPager.getCurrentItem() == 3) {
					if (isExpand)
						hideCtgLayout();
					else
						showCtgLayout();
				}
			}
		});

		allTabText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab of the page already shown refreshes it through the refresh
				// button's handler instead of switching; the next three tabs work the same way.
				if (currentFragmentIndex == 0) {
					refreshBtn.performClick();
				} else {
					mPager.setCurrentItem(0, true);
				}
			}
		});

		topicTabText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragmentIndex == 1) {
					refreshBtn.performClick();
				} else {
					mPager.setCurrentItem(1, true);
				}
			}
		});

		hotTabText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragmentIndex == 2) {
					refreshBtn.performClick();
				} else {
					mPager.setCurrentItem(2, true);
				}
			}
		});

		favoriteTabText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragmentIndex == 3) {
					refreshBtn.performClick();
				} else {
					mPager.setCurrentItem(3, true);
				}
			}
		});

		moreTabText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The more tab has no refresh case, because its page hides the refresh button.
				mPager.setCurrentItem(4, true);
			}
		});

		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showExitDialog();
			}
		});

		refreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(HomeFragmentActivity.this,
						"refresh_cascade_list");

				// Refreshes only the fragment at currentFragmentIndex, then closes the panel if it
				// is open.
				tabPagerAdapter.refreshCurrentFragment(currentFragmentIndex);

				if (isExpand) { // 如果是展开状态则隐藏收起
					hideCtgLayout();
				}
			}
		});

		transparentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCtgLayout();
			}
		});

		categoryListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 列表第一行是搜索输入框
						if (position == 0) {
							return;
						}
						// Position minus one, because the search header occupies row 0; entry 0 of
						// categoryList is the synthetic all or collection item.
						CategoryModel category = categoryList.get(position - 1);
						homeTitleText.setText(category.getName());
						hideCtgLayout();

						// Page 0 updates the all-items fragment, and any other page is treated as
						// the collection page; savePage is called before setCid and refreshPage,
						// the same order the search handler uses.
						if (mPager.getCurrentItem() == 0) {
							categoryCurrentTitle = category.getName();
							tabPagerAdapter.getAllItemInfosTabFragment()
									.savePage();
							tabPagerAdapter.getAllItemInfosTabFragment()
									.setCid(category.getCid());
							tabPagerAdapter.getAllItemInfosTabFragment()
									.refreshPage(true);
						} else {
							collectionCurrentTitle = category.getName();
							tabPagerAdapter.getCollectItemsTabFragment()
									.savePage();
							tabPagerAdapter.getCollectItemsTabFragment()
									.setCid(category.getCid());
							tabPagerAdapter.getCollectItemsTabFragment()
									.refreshPage(true);
						}
					}
				});

		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent e) {
				// Fires on the keyboard's search action or on an Enter key event; e is null for
				// callbacks that carry only an action.
				if (action == EditorInfo.IME_ACTION_SEARCH
						|| (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String keyWord = searchEditText.getText().toString().trim();
					if (keyWord != null && !keyWord.equals("")) {
						homeTitleText.setText(keyWord);
						hideCtgLayout();
						searchEditText.setText("");

						if (mPager.getCurrentItem() == 0) {
							categoryCurrentTitle = keyWord;
							tabPagerAdapter.getAllItemInfosTabFragment()
									.savePage();
							// A search resets the category id to 0 and passes the keyword, then
							// refreshes with false, where a category pick passes true.
							tabPagerAdapter.getAllItemInfosTabFragment()
									.setCid(0);
							tabPagerAdapter.getAllItemInfosTabFragment()
									.setKeyWord(keyWord);
							tabPagerAdapter.getAllItemInfosTabFragment()
									.refreshPage(false);
						} else {
							collectionCurrentTitle = keyWord;
							tabPagerAdapter.getCollectItemsTabFragment().savePage();
							tabPagerAdapter.getCollectItemsTabFragment().setCid(0);
							tabPagerAdapter.getCollectItemsTabFragment().setKeyWord(keyWord);
							tabPagerAdapter.getCollectItemsTabFragment().refreshPage(false);
						}
					}
				}
				// Returns false so the editor still runs its default handling for the action.
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to showExitDialog; every other key goes to the superclass.
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 退出程序
			showExitDialog();
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	/**
	 * 退出当前页面或程序
	 */
	private void showExitDialog() {
		// Only on page 1 does back try the fragment back stack: it pops down to and including the
		// first entry, which empties the stack, and resets the title. The quit dialog appears
		// there only when the stack is already empty.
		if (currentFragmentIndex != 1) {
			showAlertDialog();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				homeTitleText.setText(R.string.item_category);
				hideProgressIcon();
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				showAlertDialog();
			}
		}
	}

	/**
	 * 隐藏顶部进度条
	 */
	private void hideProgressIcon() {
		// Shows the refresh button and hides the loading bar; called on every page selection and
		// when the back stack is popped.
		getRefreshBtn().setVisibility(View.VISIBLE);
		getPagePrgLoadingBar().hide();
	}

	public TextView getHomeTitleText() {
		return homeTitleText;
	}

	public ImageProgressBar getPagePrgLoadingBar() {
		return pagePrgLoadingBar;
	}

	public Button getRefreshBtn() {
		return refreshBtn;
	}

	/**
	 * Number of pager pages and tabs, and the divisor for each tab's slot width.
	 */
	private static final int TAB_COUNT = 5;

	/**
	 * 退出
	 */
	private void showAlertDialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_sad)
				.setTitle(R.string.quit_velsatro)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Saves the all-items fragment's page and stops MediaService, then
								// kills the whole process rather than only finishing the activity.
								tabPagerAdapter.getAllItemInfosTabFragment().savePage();
								stopService(new Intent(getApplicationContext(),
										MediaService.class));
								android.os.Process.killProcess(android.os.Process
										.myPid());
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/**
	 * 分类展开
	 */
	private void showCtgLayout() {
		// The panel is made visible before its slide-in starts so the animation is drawn; the
		// transparent layer behind it turns outside taps into a close.
		categoryLayout.setVisibility(View.VISIBLE);
		categoryLayout.startAnimation(translateAnim
				.getAnimationByOtherItemExpend());
		transparentLayout.setVisibility(View.VISIBLE);
		ctgArrowImg.startAnimation(mAnimationDown);
		isExpand = true;
	}

	/**
	 * 分类收起
	 */
	private void hideCtgLayout() {
		// The slide-out is started before the view is set GONE; the arrow rotates back and any
		// soft keyboard opened from the search box is hidden.
		categoryLayout.startAnimation(translateAnim
				.getAnimationByOtherItemClosed());
		categoryLayout.setVisibility(View.GONE);
		transparentLayout.setVisibility(View.GONE);
		ctgArrowImg.startAnimation(mAnimationUp);
		isExpand = false;
		hidekeyboard();
	}

	/**
	 * 隐藏
	 */
	private void goneCtgLayout() {
		// Hides the panel and the arrow without animation, for pages that have no category list;
		// only selecting page 0 or 3 makes the arrow visible again.
		categoryLayout.setVisibility(View.GONE);
		transparentLayout.setVisibility(View.GONE);
		ctgArrowImg.setVisibility(View.GONE);
		isExpand = false;
	}

	/**
	 * 隐藏键盘
	 */
	private void hidekeyboard() {
		// If no view has focus, getCurrentFocus returns null, and the resulting exception, like
		// any other here, is swallowed.
		try {
			InputMethodManager imm = (InputMethodManager) HomeFragmentActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	/**
	 * 填充Category内容
	 * 
	 * @param currentPage
	 * @param add
	 */
	private void updateCategoryList(int currentPage, boolean add) {
		// With add set to true, a head entry is inserted and the list grows. With add set to
		// false, index 0 is overwritten, so the list must already hold a head entry. Page 0 gets
		// the all entry and any other page the collection entry; for example, on page 3 the list
		// [all, 22, 2, ...] becomes [collect, 22, 2, ...].
		if (add) {
			if (currentPage == 0) {
				categoryList.add(0, categoryAll);
			} else {
				categoryList.add(0, categoryCollect);
			}
		} else {
			if (currentPage == 0) {
				categoryList.set(0, categoryAll);
			} else {
				categoryList.set(0, categoryCollect);
			}
		}

		// The adapter is handed the list again because categoryList may be a new object after
		// initCategoryView or the fetch task.
		categoryAdapter.setCategoryList(categoryList);
		categoryAdapter.notifyDataSetInvalidated();
		categoryAdapter.notifyDataSetChanged();
	}

	class HomePageOnChangeListener implements OnPageChangeListener {
		/**
		 * Cursor x positions of each tab relative to its starting margin, computed once when the
		 * listener is built; offset is 0, so with screenWidth 480 they are 0, 96, 192, 288 and
		 * 384.
		 */
		private float offset = 0;
		private float one = offset;
		private float two = screenWidth / TAB_COUNT + 1 * offset;
		private float three = (screenWidth / TAB_COUNT) * 2 + offset * 2;
		private float four = (screenWidth / TAB_COUNT) * 3 + offset * 3;
		private float five = (screenWidth / TAB_COUNT) * 4 + offset * 4;

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int index) {
			hideProgressIcon();
			Animation animation = null;
			// Each case builds a slide from the tab at currentFragmentIndex to the selected tab
			// and sets that page's title, refresh button and category head; no animation is built
			// when the index equals the current one.
			switch (index) {
			case 0:
				if (currentFragmentIndex == 1) {
					animation = new TranslateAnimation(two, one, 0f, 0f);
				} else if (currentFragmentIndex == 2) {
					animation = new TranslateAnimation(three, one, 0f, 0f);
				} else if (currentFragmentIndex == 3) {
					animation = new TranslateAnimation(four, one, 0f, 0f);
				} else if (currentFragmentIndex == 4) {
					animation = new TranslateAnimation(five, one, 0f, 0f);
				}
				homeTitleText.setText(categoryCurrentTitle);
				ctgArrowImg.setVisibility(View.VISIBLE);
				refreshBtn.setVisibility(View.VISIBLE);
				// Swaps the head entry to the all item and restores the title last chosen on this
				// page.
				updateCategoryList(0, false);
				break;
			case 1:
				if (currentFragmentIndex == 0) {
					animation = new TranslateAnimation(one, two, 0f, 0f);
				} else if (currentFragmentIndex == 2) {
					animation = new TranslateAnimation(three, two, 0f, 0f);
				} else if (currentFragmentIndex == 3) {
					animation = new TranslateAnimation(four, two, 0f, 0f);
				} else if (currentFragmentIndex == 4) {
					animation = new TranslateAnimation(five, two, 0f, 0f);
				}
				homeTitleText.setText(R.string.item_topic);
				refreshBtn.setVisibility(View.VISIBLE);
				goneCtgLayout();
				break;
			case 2:
				if (currentFragmentIndex == 0) {
					animation = new TranslateAnimation(one, three, 0f, 0f);
				} else if (currentFragmentIndex == 1) {
					animation = new TranslateAnimation(two, three, 0f, 0f);
				} else if (currentFragmentIndex == 3) {
					animation = new TranslateAnimation(four, three, 0f, 0f);
				} else if (currentFragmentIndex == 4) {
					animation = new TranslateAnimation(five, three, 0f, 0f);
				}
				homeTitleText.setText(R.string.hot_items);
				refreshBtn.setVisibility(View.VISIBLE);
				goneCtgLayout();
				break;
			case 3:
				if (currentFragmentIndex == 0) {
					animation = new TranslateAnimation(one, four, 0f, 0f);
				} else if (currentFragmentIndex == 1) {
					animation = new TranslateAnimation(two, four, 0f, 0f);
				} else if (currentFragmentIndex == 2) {
					animation = new TranslateAnimation(three, four, 0f, 0f);
				} else if (currentFragmentIndex == 4) {
					animation = new TranslateAnimation(five, four, 0f, 0f);
				}
				homeTitleText.setText(collectionCurrentTitle);
				refreshBtn.setVisibility(View.VISIBLE);
				ctgArrowImg.setVisibility(View.VISIBLE);
				// Any page number other than 0 yields the collection head entry.
				updateCategoryList(3, false);
				break;
			case 4:
				if (currentFragmentIndex == 0) {
					animation = new TranslateAnimation(one, five, 0f, 0f);
				} else if (currentFragmentIndex == 1) {
					animation = new TranslateAnimation(two, five, 0f, 0f);
				} else if (currentFragmentIndex == 2) {
					animation = new TranslateAnimation(three, five, 0f, 0f);
				} else if (currentFragmentIndex == 3) {
					animation = new TranslateAnimation(four, five, 0f, 0f);
				}

				refreshBtn.setVisibility(View.GONE);
				homeTitleText.setText(R.string.more_info);
				goneCtgLayout();
				break;
			}

			if (needPreparePages) {
				tabPagerAdapter.prepareFragment(index);
			}

			needPreparePages = true;

			// currentFragmentIndex changes only when an animation was built, so selecting the page
			// already marked leaves it unchanged; fillAfter keeps the cursor under the new tab
			// after the 300 ms slide.
			if (animation != null) {
				currentFragmentIndex = index;
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursorImage.startAnimation(animation);
			}
		}

	}

	private class FetchCtgsAsynTask extends
			AsyncTask<Void, Void, List<CategoryModel>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<CategoryModel> doInBackground(Void... params) {
			// Runs on a worker thread, so it touches no views.
			return categoryService.queryAppCategory(false);
		}

		@Override
		protected void onPostExecute(List<CategoryModel> result) {
			// A null or empty result keeps the cached or built-in list. onPostExecute runs on the
			// UI thread, so the adapter can be touched here. The head entry is the current page's.
			if (result != null && !result.isEmpty()) {
				// The service list arrives without a head entry, so add is true here; the head is
				// chosen from the page shown when the task finishes.
				categoryList = result;

				updateCategoryList(mPager.getCurrentItem(), true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Analytics session hooks, paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the SSO handler without calling super.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
