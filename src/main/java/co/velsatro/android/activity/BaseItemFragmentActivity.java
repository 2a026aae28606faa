/*
 * Records a spoken comment while the bottom button is held, uploads the file and hands the result
 * to the subclass. The touch listener checks the login state, starts the recorder and two polling
 * threads on press, and stops on release or when TimeThread reaches the time limit. DataAsyncTask
 * then registers the comment with the item service, uploads the file and calls collectItem and
 * commentSucc. The threads and the task share mRecorder, isRecording, isOverTime and
 * recordAbsolutePath. Subclasses must call initWidgets after their layout is set, and onResume
 * must run before touches so accessToken is loaded.
 */
package co.velsatro.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.model.CollectModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.UserService;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.AudioRecordUtil;
import co.velsatro.android.utils.IOUtil;

import com.qiniu.qbox.demo.AuthPolicy;
import com.qiniu.qbox.up.PutFileRet;
import com.qiniu.qbox.up.UpClient;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 对物品的留言操作
 * 
 */
public abstract class BaseItemFragmentActivity extends FragmentActivity
		implements AppConstant {
	protected ImageView sayIcon;										// 按钮中的按钮效果
	protected TextView sayText;											// 按钮中的文字效果
	protected ImageProgressBar proBar;									// 按钮事件结束后的加载效果
	protected RelativeLayout sayBox;									// 底部按钮布局
	protected TextView proText;									  		// 按钮事件结束后的加载效果文字
	protected RelativeLayout sayVoiceBox;								// 录制语音时的屏幕效果
	protected ImageView voiceImg;										// 录制语音时的屏幕中间背景
	
	// 录音部分
	protected MediaRecorder mRecorder = null;
	/**
	 * Set on each press; TimeThread compares the current time against it.
	 */
	protected long startTime;
	protected long endTime;
	protected MediaPlayer mediaPlayer = null;
	/**
	 * Both polling threads loop only while this is true, so clearing it on release ends them.
	 */
	protected boolean isRecording = false;								// 是否录音
	/**
	 * Set by TimeThread when the limit is reached, so the later finger release does not stop the
	 * recording a second time.
	 */
	protected boolean isOverTime = false;								// 是否超时
	/**
	 * Compared in whole seconds: 61500 ms elapsed gives 61, which triggers the limit.
	 */
	public static final int MAX_RECORD_TIME = 61;						// 最大录音时间（秒）
	/**
	 * Created with the activity on the UI thread; the worker threads post every view change
	 * through it.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Number of volume levels used when scaling the recorder amplitude.
	 */
	public static final int MAX_UV_VALUE = 20;							// 录音分贝的最大值
	public static final String RECORD_NAME = "audio_record_comment.amr";// 录音名称
	public static final String RECORD_PATH = new StringBuilder().append(IOUtil.FS)
			.append("velsatro").append(IOUtil.FS).append("video").append(IOUtil.FS)
			.toString();									  // 录音文件路径
	/**
	 * Replaced on every press and read afterwards by DataAsyncTask for the duration and the
	 * upload.
	 */
	protected String recordAbsolutePath;								// 录音文件绝对路径

	protected UserService userService;
	protected ItemService itemService;
	
	protected Weibo mWeibo;
	protected Oauth2AccessToken accessToken;
	
	protected SsoHandler mSsoHandler;

	
	/**
	 * 初始化按钮按下事件
	 * 
	 */
	protected void initWidgets(){
		sayIcon = (ImageView) findViewById(R.id.say_icon);
		sayText = (TextView) findViewById(R.id.say_text);
		proBar = (ImageProgressBar) findViewById(R.id.item_audio_loading);
		sayBox = (RelativeLayout) findViewById(R.id.say_box);
		proText = (TextView) findViewById(R.id.say_progress_text);
		sayVoiceBox = (RelativeLayout) findViewById(R.id.say_voice_box);
		voiceImg = (ImageView) findViewById(R.id.voice_progress);
		
		sayBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Checked on every touch event; the token comes from onResume. Returning false on
				// the down event means this gesture sends no further events, so recording never
				// starts.
				if( TextUtils.isEmpty(accessToken.getToken()) || !accessToken.isSessionValid() 
						|| !userService.isLogin() ){
					startActivity(new Intent(BaseItemFragmentActivity.this, LoginActivity.class));
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					sayPressDownEvent();
				} else if (event.getAction() == MotionEvent.ACTION_UP && isOverTime == false) {
					sayPressUpEvent();
				}
				// Consuming the event keeps the rest of the gesture, including ACTION_UP, coming
				// to this listener.
				return true;
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		// Read again on each resume so a login completed in LoginActivity is seen on return.
		accessToken = AccessTokenKeeper.readAccessToken(this);
	}
	
	/**
	 * 按钮按下时活动
	 * 
	 */
	private void sayPressDownEvent(){
		sayVoiceBox.setVisibility(View.VISIBLE);
		sayBox.setBackgroundResource(R.color.say_bg);
		sayText.setText(R.string.detail_press_up);
		// Building the path also deletes the previous recording, so each press starts a fresh
		// file.
		recordAbsolutePath = getRecordAbsolutePath();
		mRecorder = AudioRecordUtil.startRecording(recordAbsolutePath);
		isRecording = true;
		isOverTime = false;
		startTime = System.currentTimeMillis();
		// Both threads need isRecording set and mRecorder assigned first, or their loops end at
		// once.
		new TimeThread().start();
		new MonitorThread().start();
	}
	
	/**
	 * 按钮弹起时活动
	 * 
	 */
	private void sayPressUpEvent(){
		// Clearing mRecorder and isRecording ends both polling loops.
		AudioRecordUtil.stopRecording(mRecorder);
		mRecorder = null;
		isRecording = false;
		Log.i("BaseRecordActivity", "BaseRecordActivity time = " + recordAbsolutePath);
		new DataAsyncTask().execute();
	}
	
	/**
	 * 主动发起文字提示
	 * 
	 * @param resId 资源文件中的文字id
	 */
	private void warnStringById(int resId){
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 用后台发送留言操作
	 * 
	 */
	private class DataAsyncTask extends AsyncTask< Void, Void, Integer > {
		/**
		 * Kept so onPostExecute can build the share path from the same registration.
		 */
		private CollectModel collectModel = null;
		
		@Override
		protected void onPreExecute() {
			sayBox.setBackgroundResource(R.color.white);
			sayText.setText(R.string.detail_press_down);
			// Disabled until onPostExecute so no new recording starts during the upload; the
			// visible progress bar is also what backPressedEvent checks.
			sayBox.setEnabled(false);
			sayIcon.setVisibility(View.GONE);
			sayText.setVisibility(View.GONE);
			proBar.start();
			proText.setVisibility(View.VISIBLE);
			sayVoiceBox.setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int time = AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath);
			// -1 marks an empty or unreadable recording and is shown as the minimum length error.
			if(time <= 0) return -1;
			// Registers the comment with its duration and gets back the bucket, key and base
			// address for the upload; null means failure, shown as result 0.
			collectModel = itemService.collectReg(AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath));
			if(collectModel == null) return 0;
			
			AuthPolicy policy = new AuthPolicy(collectModel.getBucket(), 3600);
			final String token = policy.makeAuthTokenString();
			Map<String, Object> optParams = new HashMap<String, Object>();
			optParams.put("mimeType", "");
			optParams.put("customMeta", "");
			optParams.put("callbackParms", "");
			// Reset so a result from an earlier upload cannot count as success.
			putFileRet = null;
			try {
				putFileRet = UpClient.putFile(token, collectModel.getBucket(), collectModel.getKey(), 
						recordAbsolutePath, optParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(putFileRet != null && putFileRet.ok()){
				Log.i("BaseRecordActivity", "BaseRecordActivity putFileRet.getHash() = " + putFileRet.getHash());
				// The public address is the base address followed by the key; result 1 only if the
				// subclass accepts it.
				boolean isCollectedSucc = collectItem(new StringBuilder().append(collectModel.getBaseUrl())
						.append(collectModel.getKey()).toString(), AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath));
				return isCollectedSucc ? 1 : 0;
			} else {
				Log.i("BaseRecordActivity", "BaseRecordActivity fail");
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Result codes: 0 failure, 1 success, -1 recording too short.
			if(result == 0){
				warnStringById(R.string.comment_fail);
			} else {
				if(result == 1){
					warnStringById(R.string.comment_succ);
					String sharePath = "";
					if (collectModel != null){
						sharePath = new StringBuilder().append(collectModel.getBaseUrl())
								.append(collectModel.getKey()).toString();
					}
					commentSucc(AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath), sharePath);
				} else {
					warnStringById(R.string.comment_min_len_error);
				}
			}
			// Restores the button in every outcome, which also lets back presses through again.
			sayBox.setEnabled(true);
			sayIcon.setVisibility(View.VISIBLE);
			sayText.setVisibility(View.VISIBLE);
			sayText.setText(R.string.detail_press_down);
			proBar.hide();
			proText.setVisibility(View.GONE);
		}
	}

	/**
	 * 刷新录音音量图片
	 * 
	 *
	 */
	private class MonitorThread extends Thread{
		@Override
		public void run() {
			// Stops after the next sample once the release clears mRecorder or isRecording.
			while (mRecorder != null && isRecording) {
				try {
					// The amplitude is scaled to 0 to 19: 16384 gives 16384 * 20 / 32768 = 10,
					// showing v_10; any level from 14 to 19 falls to v_14.
					final int uv = mRecorder.getMaxAmplitude() * MAX_UV_VALUE / 32768;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(uv == 0){
								voiceImg.setBackgroundDrawable(null);
							} else if(uv == 1){
								voiceImg.setBackgroundResource(R.drawable.v_1);
							} else if(uv == 2){
								voiceImg.setBackgroundResource(R.drawable.v_2);
							} else if(uv == 3){
								voiceImg.setBackgroundResource(R.drawable.v_3);
							} else if(uv == 4){
								voiceImg.setBackgroundResource(R.drawable.v_4);
							} else if(uv == 5){
								voiceImg.setBackgroundResource(R.drawable.v_5);
							} else if(uv == 6){
								voiceImg.setBackgroundResource(R.drawable.v_6);
							} else if(uv == 7){
								voiceImg.setBackgroundResource(R.drawable.v_7);
							} else if(uv == 8){
								voiceImg.setBackgroundResource(R.drawable.v_8);
							} else if(uv == 9){
								voiceImg.setBackgroundResource(R.drawable.v_9);
							} else if(uv == 10){
								voiceImg.setBackgroundResource(R.drawable.v_10);
							} else if(uv == 11){
								voiceImg.setBackgroundResource(R.drawable.v_11);
							} else if(uv == 12){
								voiceImg.setBackgroundResource(R.drawable.v_12);
							} else if(uv == 13){
								voiceImg.setBackgroundResource(R.drawable.v_13);
							} else {
								voiceImg.setBackgroundResource(R.drawable.v_14);
							}
						}
					});
					// Samples about five times a second.
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted after each pause, so the image is blank once the loop ends.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						voiceImg.setBackgroundDrawable(null);
					}
				});
			}
		}
	}
	
	/**
	 * 留言时间线程
	 * 
	 *
	 */
	private class TimeThread extends Thread{
		@Override
		public void run() {
			while (mRecorder != null && isRecording){
				try {
					endTime = System.currentTimeMillis();
					// Elapsed milliseconds are truncated to whole seconds before the limit check.
					int time = (int) ((endTime - startTime) / 1000);
					if(time >= MAX_RECORD_TIME){
						isOverTime = true;
						// Stopping runs on the UI thread because it starts the AsyncTask and
						// touches the recorder; afterwards isRecording is false and this loop ends
						// after its sleep.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.say_limit, Toast.LENGTH_SHORT).show();
								sayPressUpEvent();
							}
						});
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取录音存放的文件路径
	 * 
	 * @return String - 录音存放的文件路径
	 */
	private String getRecordAbsolutePath(){
		// The path is the app's base location, then RECORD_PATH, then RECORD_NAME; the folder is
		// created if missing.
		String recordAbsolutePath = IOUtil.getBaseLocalLocation(getApplicationContext());
		recordAbsolutePath = new StringBuilder().append(recordAbsolutePath)
				.append(RECORD_PATH).toString();
		if(!IOUtil.isDirExist(recordAbsolutePath)){
			IOUtil.makeDirs(recordAbsolutePath);
		}
		recordAbsolutePath = new StringBuilder().append(recordAbsolutePath)
				.append(RECORD_NAME).toString();
		File recordFile = new File(recordAbsolutePath);
		// A leftover file from the last comment is removed before recording reuses the name.
		if(recordFile.exists()) recordFile.delete();
		return recordAbsolutePath;
	}
	
	/**
	 * 对后退按钮的触发事件
	 * 
	 * @return true 代表处理后退事件， false 代表不处理后退事件
	 */
	protected boolean backPressedEvent(){
		// While an upload is shown as in progress, the back press is consumed and a warning is
		// shown instead.
		if(proBar.getVisibility() == View.VISIBLE){
			warnStringById(R.string.comment_ing_fail);
			return true;
		}
		return false;
	}
	
	/**
	 * Written by doInBackground on the worker thread.
	 */
	private PutFileRet putFileRet;
	
	/**
	 * 提交上传后的录音留言
	 * 
	 * @param key 上传后的录音地址
	 * @param duration 物品录音长度
	 * @return true 代表设置成功，false 代表设置失败
	 */
	protected abstract boolean collectItem(String key, int duration);
	
	/**
	 * 留言成功后的动作
	 * 
	 * @param duration 物品录音文件长度
	 * @param sharePath 留言语音分享路径
	 */
	protected abstract void commentSucc(int duration, String sharePath);
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mSsoHandler is not assigned in this class, so the callback is forwarded only when a
        // subclass has set it.
        if(mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
