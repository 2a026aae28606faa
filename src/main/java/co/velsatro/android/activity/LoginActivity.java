/*
 * Signs the user in through Weibo SSO and then registers them with the app's user service. Tapping
 * loginBox starts mSsoHandler.authorize. AuthDialogListener stores the returned token and expiry
 * through AccessTokenKeeper and UserSharePrefUtil, then requests the user's profile through
 * UsersAPI. UsersRequestListener parses and registers that profile on a worker thread, then posts
 * the success toast and finish back through myHandler. onActivityResult hands results to
 * mSsoHandler so the SSO flow can complete.
 */
package co.velsatro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.service.UserService;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.utils.Resource;

import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;

public class LoginActivity extends Activity implements AppConstant {
	private ImageView img;
	private RelativeLayout imgBox;
	private LinearLayout loginBox;
	private TextView backText;
	private Resource resource;
	private Handler myHandler;
	private UserService userService;
	private Oauth2AccessToken accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// initData runs first because initViews reads resource and the click handlers use
		// mSsoHandler.
		initData();

		initViews();

		initWidgetActions();
	}

	private void initData() {
		resource = Resource.getInstance(getApplicationContext());

		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html");
		mSsoHandler = new SsoHandler(this, mWeibo);

		userService = new UserServiceImpl(this);

		// Created on the UI thread in onCreate, so runnables posted to it from SDK callbacks or
		// the worker thread run on the UI thread.
		myHandler = new Handler();
	}

	private void initViews() {
		imgBox = (RelativeLayout) findViewById(R.id.login_img_box);

		img = (ImageView) findViewById(R.id.login_img);

		loginBox = (LinearLayout) findViewById(R.id.login_box);

		backText = (TextView) findViewById(R.id.login_cancel_text);

		// Picks one of the drawables login1 to login6 by name.
		img.setImageResource(resource.getDrawableId("login" + getRandom()));
	}

	private void initWidgetActions() {
		backText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});

		loginBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 给与授权以后 触发相应的操作进行登录过程
				mSsoHandler.authorize(new AuthDialogListener());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 获取随机图片
	 * 
	 * @return
	 */
	private int getRandom() {
		// Math.random() lies in [0,1), so the product lies in [0,6), and the cast plus one gives 1
		// to 6; for example 0.99 gives 5 + 1 = 6.
		return (int) (Math.random() * 6) + 1;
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

	/**************************** 获取新浪微博的用户信息 *******************************/
	class UsersRequestListener implements RequestListener {
		@Override
		public void onComplete(final String response) {
			// 返回的json结果进行解析
			new Thread() {
				@Override
				public void run() {
					userService.getUserModel(response);
					userService.regUserByPlatm(response);

					myHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									R.string.login_succ, Toast.LENGTH_SHORT)
									.show();

							// Closing returns to the screen that opened login, such as
							// ItemWebActivity, whose onResume re-reads the stored token.
							finish();
						}
					});
				};
			}.start();
		}

		@Override
		public void onIOException(IOException e) {
			// Posting keeps the toast on the UI thread, whatever thread the SDK calls back on.
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.login_fail,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onError(WeiboException e) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.login_fail,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**************************** AuthDialogListener *******************************/

	/**************************** 新浪微博授权对象 *******************************/
	private SsoHandler mSsoHandler;

	private Weibo mWeibo;

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Reads access_token, expires_in and uid from the bundle; a missing or non-numeric uid
			// makes Long.parseLong throw further down.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			String uid = values.getString("uid");

			accessToken = new Oauth2AccessToken(token, expires_in);

			// The token is kept twice: once through AccessTokenKeeper, which ItemWebActivity
			// reads, and once as raw strings in UserSharePrefUtil.
			AccessTokenKeeper.keepAccessToken(LoginActivity.this, accessToken);

			// 对新浪微博的accessToken进行保存
			UserSharePrefUtil.getInstance(LoginActivity.this)
					.setSinaWeiboAccessToken(token);

			// 对新浪微博的accessToken有效时间进行保存
			UserSharePrefUtil.getInstance(LoginActivity.this)
					.setSinaWeiboAccessTokenExpire(expires_in);

			UsersAPI mUsersAPI = new UsersAPI(accessToken);

			// The result of the profile request arrives in UsersRequestListener.
			mUsersAPI.show(Long.parseLong(uid), new UsersRequestListener());
		}

		@Override
		public void onError(WeiboDialogError e) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							R.string.bind_weibo_error, Toast.LENGTH_LONG)
							.show();
				}
			});
		}

		/**
		 * Cancelling leaves the login screen open and stores nothing.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							R.string.bind_weibo_error, Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}
}
