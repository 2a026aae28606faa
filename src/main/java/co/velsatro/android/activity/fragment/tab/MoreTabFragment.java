/*
 * Builds the settings page, whose seven rows each get a touch listener that highlights the row
 * text while pressed and, on release inside the row, runs an action chosen by the row's view id.
 * These actions open feedback, clear the image and audio caches, follow an account, share the app
 * link, or open the login, favorites and collection screens. Network and cache work runs on
 * background threads and reports back through a Handler made on the UI thread. Login state is read
 * again on every resume.
 */
package co.velsatro.android.activity.fragment.tab;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.LoginActivity;
import co.velsatro.android.activity.MyFavoriteActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.UserModel;
import co.velsatro.android.service.UserService;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.AudioCache;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.StringBundleUtil;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public class MoreTabFragment extends BaseFragment implements AppConstant{
	private LinearLayout userSettingBox;
	private LinearLayout feedBackBox;
	private LinearLayout clearCacheBox;
	private LinearLayout attentionBox;
	private LinearLayout weixinBox;
	private LinearLayout myFavorBox;
	private LinearLayout collectBox;
	private TextView userSettingText;
	private TextView feedBackText;
	private TextView clearCacheText;
	private TextView attentionText;
	private TextView weixinText;
	private TextView myFavorText;
	private TextView collectText;
	private TextView versionsText;
	private Oauth2AccessToken accessToken;
	private UserService userService;
	private ImageProgressBar clearCachePro;
	private ImageProgressBar attentionPro;
	private Handler mHandler;
	private ImageView userSettingImg;
	private IWXAPI api;
	/**
	 * The account the attention row follows through FriendshipsAPI.
	 */
	private static final String screenName="example-account";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Umeng 反馈
		UMFeedbackService.enableNewReplyNotification(getActivity(), NotificationType.NotificationBar);
		// Created on the UI thread in onCreate, so Runnables posted from worker threads run there.
		mHandler=new Handler();
		userService=new UserServiceImpl(getActivity());
	}
	
	/**
	 * Has no list of its own to reload, so this base hook does nothing.
	 */
	@Override
	public void refreshPage() {
		
	}

	@Override
	public void recycleAllBitmapImages() {
	}

	@Override
	public void restorePage(int delay) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more_info_fragment, container, false);
		
		userSettingBox=(LinearLayout)v.findViewById(R.id.user_setting_box);
		collectBox=(LinearLayout)v.findViewById(R.id.my_colltect_box);
		myFavorBox=(LinearLayout)v.findViewById(R.id.my_favor_box);
		attentionBox=(LinearLayout)v.findViewById(R.id.attention_box);
		weixinBox=(LinearLayout)v.findViewById(R.id.weixin_box);
		clearCacheBox=(LinearLayout)v.findViewById(R.id.clear_cache_box);
		feedBackBox=(LinearLayout)v.findViewById(R.id.feedback_box);
		
		userSettingText=(TextView)v.findViewById(R.id.user_setting_text);
		collectText=(TextView)v.findViewById(R.id.my_colltect_text);
		weixinText=(TextView)v.findViewById(R.id.weixin_text);
		myFavorText=(TextView)v.findViewById(R.id.my_favor_text);
		attentionText=(TextView)v.findViewById(R.id.attention_text);
		clearCacheText=(TextView)v.findViewById(R.id.clear_cache_text);
		feedBackText=(TextView)v.findViewById(R.id.feedback_text);	
        versionsText=(TextView)v.findViewById(R.id.versions_text);
		
		// Each row is paired with its own label so the touch listener can recolor the right text.
		clickView(userSettingBox,userSettingText);
		clickView(collectBox, collectText);
		clickView(myFavorBox, myFavorText);
		clickView(attentionBox, attentionText);
		clickView(clearCacheBox, clearCacheText);
		clickView(feedBackBox, feedBackText);
		clickView(weixinBox, weixinText);
		
		clearCachePro=(ImageProgressBar)v.findViewById(R.id.clear_cache_probar);
		attentionPro=(ImageProgressBar)v.findViewById(R.id.attention_probar);
		userSettingImg=(ImageView)v.findViewById(R.id.user_setting_img);
		// Runs once per view creation: it shows the version and registers the share API used by
		// the share row.
		upateSystemInfo();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read on each resume so a return from LoginActivity shows the logged-in state right away.
		accessToken = AccessTokenKeeper.readAccessToken(getActivity());
		updateUserInfo();
	}
	
	private void upateSystemInfo() {
		PackageManager pm = getActivity().getPackageManager();
		// If the package lookup throws, "1" remains and the label shows "v1".
		String version = "1";
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
		}
		versionsText.setText("v"+version);
		
		
		// tagId picks which app id is registered. Any value other than 1 or 2 falls back to the
		// default id.
		int tagId=UserSharePrefUtil.getInstance(getActivity()).getTagId(getActivity());
		String appId="YOUR_WX_APP_ID";
		if(tagId==1){
			appId="YOUR_WX_APP_ID_TAG1";
		}else if(tagId==2){
			appId="YOUR_WX_APP_ID_TAG2";
		}
		// The app id must be registered here before the share row can call sendReq.
		api=WXAPIFactory.createWXAPI(getActivity(), appId, false);
		api.registerApp(appId);	
		api.getWXAppSupportAPI();
	}
	

	private void updateUserInfo() {
		// All three checks must pass. When any fails, the row text is not reset, so it keeps
		// whatever it showed before.
		if (!TextUtils.isEmpty(accessToken.getToken())&&accessToken.isSessionValid()&&userService.isLogin()) {
			userSettingText.setText(getResources().getString(R.string.personal_setting)+StringBundleUtil.resolveString(R.string.personal_name,
					UserSharePrefUtil.getInstance(getActivity()).getWeiboNick(), getActivity()));
			userSettingImg.setVisibility(View.VISIBLE);
			
		} 
	} 
	
	
	/**
	 * Passes a successful response to getUserModel and drops its result. The error callbacks do
	 * nothing.
	 */
	class UsersRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			new UserServiceImpl(getActivity()).getUserModel(response);
		}
		
		@Override
		public void onIOException(IOException e) {
		}

		@Override
		public void onError(WeiboException e) {
		}
	}
	
	/**
	 * Called only on ACTION_UP. The bounds check below decides whether the release, in the row's
	 * own coordinates, counts as a tap. Rows are matched by view id, so each box needs a distinct
	 * id.
	 */
	private void initWidgetActions(View clickView, MotionEvent event, View v) {
		// The comparisons are strict, so a release exactly on an edge or outside the row is
		// ignored.
		if (event.getX() > 0 
				&& event.getX() < v.getWidth() 
				&& event.getY() > 0 
				&& event.getY() < v.getHeight()) {
			   if(clickView.getId()==feedBackBox.getId()){
				   UMFeedbackService.openUmengFeedbackSDK(getActivity());
			   }else if(clickView.getId()==clearCacheBox.getId()){
				   clearCache();
			   }else if(clickView.getId()==attentionBox.getId()){
				   // Same login test as updateUserInfo. Without a valid session, the user is sent
				   // to log in instead.
				   if (!TextUtils.isEmpty(accessToken.getToken())&&accessToken.isSessionValid()&&userService.isLogin()) {
					 // The progress indicator started here is hidden by FriendsRequestListener on
					 // success and on both kinds of failure.
					 attentionPro.start();
					 //后台线程调用微博API
					 new Thread() {
						@Override
						public void run() {
							new FriendshipsAPI(accessToken).create(screenName, new FriendsRequestListener());
						}
					 }.start();
				   }else{
					   Intent weiboIntent=new Intent(getActivity(), LoginActivity.class);
					   startActivity(weiboIntent);
				   } 
			   }else if(clickView.getId()==weixinBox.getId()){
				    String url=getString(R.string.share_app_url);
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url; 
					WXMediaMessage msg = new WXMediaMessage(webpage); 
					msg.mediaObject = webpage;
					msg.title = getString(R.string.share_app_title);
					msg.description = getString(R.string.share_app_desc);
					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req(); 
					// The transaction tag is "shareApp" followed by the current millisecond clock,
					// so each share request gets a distinct tag.
					req.transaction = buildTransaction("shareApp");
					req.message = msg;  
					api.sendReq(req);
			   }else if(clickView.getId()==userSettingBox.getId()){
				   //点击设置功能
				  Intent weiboIntent=new Intent(getActivity(), LoginActivity.class);
				  startActivity(weiboIntent);
			   }else if(clickView.getId()==myFavorBox.getId()){
				   //点击收藏功能
				   Intent favorIntent=new Intent(getActivity(), MyFavoriteActivity.class);
				   startActivity(favorIntent);
			   }else if(clickView.getId()==collectBox.getId()){
				   //点击我的典藏
				   UserModel currentUser = new UserServiceImpl(getActivity()
							.getApplicationContext()).getCurrentUser();
					if (currentUser != null) {
						Intent collectIntent=new Intent(getActivity(), UserItemInfoFragmentActivity.class);
						startActivity(collectIntent);
					}else{
						Intent loginIntent=new Intent(getActivity(), LoginActivity.class);
						startActivity(loginIntent);
					}
				   
			   }
		} 
	} 
	private String buildTransaction(String type) {
		// A null type yields the millisecond clock alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
    
    class FriendsRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// The callbacks arrive on the worker thread, so the progress and toast changes are
			// posted to the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					attentionPro.hide();
					Toast.makeText(getActivity(), R.string.system_attention_succ, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onIOException(IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					attentionPro.hide();
					Toast.makeText(getActivity(), R.string.system_attention_fail, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onError(WeiboException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					attentionPro.hide();
					Toast.makeText(getActivity(), R.string.system_attention_fail, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * 对相关的文本框 加入触摸响应事件
	 * @param clickView
	 * @param textView
	 */
	private void clickView(final View clickView,final TextView textView){
		clickView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing turns the label orange. Releasing or cancelling turns it back to black,
				// and only a release goes on to the action.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					textView.setTextColor(getResources().getColor(R.color.orange));
				} else if (event.getAction() == MotionEvent.ACTION_UP) { 
					textView.setTextColor(getResources().getColor(R.color.black));
					initWidgetActions(clickView, event, v);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) { 
					textView.setTextColor(getResources().getColor(R.color.black));
				}
				// Returning true claims every event, which is what lets ACTION_UP reach this
				// listener. No click listener is involved.
				return true;
			}
		});

	}
	
	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// The spinner starts on the UI thread. Deleting the caches happens on a worker thread.
		clearCachePro.start();
		new Thread() {
			@Override
			public void run() { 
				BitmapImageCache.clearCache(getActivity());
				AudioCache.clearCache(getActivity());
				// The hide and the toast are posted 100 ms later on the UI thread.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearCachePro.hide();
						Toast.makeText(getActivity(), R.string.system_clear_cache_succ, Toast.LENGTH_LONG).show();
					} 
				},100);
			} 
		}.start();
	}

}
