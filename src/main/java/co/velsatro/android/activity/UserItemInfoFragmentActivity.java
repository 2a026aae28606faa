/*
 * Shows one user's items, taken from the launching Intent's "userId" and "userName" extras, inside
 * a UserItemInfosFragment. With no user id it falls back to the logged-in user and a
 * personal-collection title. onCreate clears the bitmap cache, sets a title-less layout, adds the
 * fragment with the resolved id, then finds the header widgets and wires back and refresh. Refresh
 * is handed to the fragment's refreshPage. The progress bar and refresh button are exposed through
 * getters, and activity results go to the Weibo SSO handler.
 */
package co.velsatro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.activity.fragment.tab.UserItemInfosFragment;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.TouchUtil;

import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

public class UserItemInfoFragmentActivity extends FragmentActivity implements
		AppConstant {
	private Weibo mWeibo;
	private SsoHandler mSsoHandler;

	private UserItemInfosFragment fragment;

	// Tool used for execute task in UI thread.
	private Handler mHandler = new Handler();

	private Button backBtn;
	private Button refreshBtn;

	private ImageProgressBar pagePrgLoadingBar;

	private TextView homeTitleText;

	private int userId;
	private String userName;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		BitmapImageCache.clearInstanceMap();

		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_items_fragment_activity);

		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html");
		// The handler is kept in a field so onActivityResult can pass results back to it.
		mSsoHandler = new SsoHandler(this, mWeibo);

		String title;

		Intent intent = getIntent();
		// 0 is the default when no "userId" extra is present and means "the current user" below.
		userId = intent.getIntExtra("userId", 0);
		userName = intent.getStringExtra("userName");

		// With userId 0, the id is replaced by the current user's id from UserServiceImpl and the
		// title becomes the personal-collection string. Otherwise the passed name is the title,
		// which is null if that extra was absent.
		if (userId == 0) {
			UserServiceImpl userService = new UserServiceImpl(
					getApplicationContext());
			userId = userService.getCurrentUser().getUserId();
			title = getString(R.string.personal_collect);
		} else
			title = userName;

		fragment = new UserItemInfosFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.user_items_fragment, fragment);
		// The resolved id, never the raw 0 default, is set before commit; the transaction runs
		// later on the main thread, so the fragment has it before its lifecycle starts.
		fragment.setUserId(userId);
		ft.commit();

		initWidgets();
		initActions();

		// homeTitleText is only assigned in initWidgets, so this must come after that call.
		homeTitleText.setText(title);
	}

	private void initWidgets() {
		homeTitleText = (TextView) findViewById(R.id.home_title_text);
		backBtn = (Button) findViewById(R.id.back_btn);
		refreshBtn = (Button) findViewById(R.id.refresh_btn);

		pagePrgLoadingBar = (ImageProgressBar) findViewById(R.id.page_progress_bar);
		pagePrgLoadingBar.setPivotX(0.47368422f);
	}

	private void initActions() {

		TouchUtil.createTouchDelegate(backBtn, 50);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UserItemInfoFragmentActivity.this.finish();
			}
		});

		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// fragment is assigned in onCreate before initActions, so this guard only matters
				// if the field is cleared later.
				if (fragment != null) {
					fragment.refreshPage();
				}
			}
		});
	}

	public ImageProgressBar getPagePrgLoadingBar() {
		return pagePrgLoadingBar;
	}

	public Button getRefreshBtn() {
		return refreshBtn;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding here lets a Weibo authorization started from this screen deliver its result.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
