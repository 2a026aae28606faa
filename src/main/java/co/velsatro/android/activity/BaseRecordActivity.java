/*
 * Runs a press-and-hold voice recording panel on top of a subclass's screen, uploads the clip, and
 * hands its URL to the subclass to collect an item. onCreate first calls the abstract hooks, which
 * supply the layout and data, and only then wires the recording views; subclasses open the panel
 * with showSayBox. Pressing the button records to one fixed file and starts two polling threads:
 * one enforces the time limit and one drives the volume image. Releasing the button, or reaching
 * the limit, stops the recording and starts DataAsyncTask. That task registers the clip, uploads
 * it, calls collectItem and returns a code that onPostExecute turns into a toast and a panel
 * state.
 */
package co.velsatro.android.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.model.CollectModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.AudioRecordUtil;
import co.velsatro.android.utils.IOUtil;

import com.mobclick.android.MobclickAgent;
import com.qiniu.qbox.demo.AuthPolicy;
import com.qiniu.qbox.up.PutFileRet;
import com.qiniu.qbox.up.UpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 录音基类Activity
 *
 */
public abstract class BaseRecordActivity extends Activity implements AppConstant {
    	
	/**
	 * Wall-clock milliseconds. startTime is set when a press begins, and TimeThread refreshes
	 * endTime on each tick to measure elapsed seconds.
	 */
	protected long startTime;
	protected long endTime;
	protected boolean isRecording = false;
	/**
	 * Set by TimeThread once the limit is reached; while it is true, the touch listener ignores
	 * ACTION_UP so the stop-and-upload path is not started a second time.
	 */
	protected boolean isOverTime = false;
	/**
	 * Scale for MonitorThread's volume level: amplitude times 20 divided by 32768 gives 0 to 19.
	 */
	public static final int MAX_UV_VALUE = 20;
	/**
	 * Whole seconds; recording is cut off once truncated elapsed time reaches 61, so a clip runs
	 * for a little over a minute.
	 */
	public static final int MAX_RECORD_TIME = 61;
    public static final String RECORD_NAME    = "audio_record_collect.amr";
    public static final String RECORD_PATH    = IOUtil.FS + "velsatro" + IOUtil.FS + "video" + IOUtil.FS;
	protected MediaRecorder mRecorder = null;
    protected MediaPlayer mediaPlayer = null;
	protected ImageView voiceImg;
	protected RelativeLayout sayBox;
	protected TextView sayTitleText;
	protected Button sayBtn;
	protected ImageButton categoryCloseBtn;
    protected Handler mHandler = new Handler();
    protected String recordAbsolutePath;
    protected String title;
    private LinearLayout sayProBox;
    private LinearLayout sayBtnBox;
	protected ItemService itemService;
    protected ImageProgressBar sayProgressBar;
    private PutFileRet putFileRet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this runs before
		// the subclass hooks.
		requestWindowFeature(Window.FEATURE_NO_TITLE);                      // 去除标题栏
		MobclickAgent.onError(this);
		initData();
		initViews();
		// The subclass hooks run before initRecordViews because its findViewById calls only
		// resolve once the subclass has set a layout containing these ids.
		initWidgetActions();
		initRecordData();
		initRecordViews();
		initRecordWidgetActions();
	}
	
	private void initRecordData() {
		itemService = new ItemServiceImpl(this);
	}
	
    private void  initRecordViews() {
        voiceImg         = (ImageView) findViewById(R.id.voice_progress);
		sayBox           = (RelativeLayout) findViewById(R.id.say_box);
		sayTitleText     = (TextView) findViewById(R.id.title_text);
		sayBtn           = (Button) findViewById(R.id.say_btn);
		sayProgressBar   = (ImageProgressBar) findViewById(R.id.say_progress);
		categoryCloseBtn = (ImageButton) findViewById(R.id.close_btn);
		sayProBox        = (LinearLayout) findViewById(R.id.say_progress_box);
		sayBtnBox        = (LinearLayout) findViewById(R.id.say_btn_box);
    }
    
    private void initRecordWidgetActions() {
        // 单击录音遮罩层
        sayBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // 不录音，直接收藏
			   new DataAsyncTask().execute(true);
			}
		});
        // 关闭录音框
        categoryCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                hideSayBoxEvent();
			}
		});
        // 按住说话
        sayBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // 按下开始录音
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   sayPressDownEvent();
				} else if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起停止录音并上传
					if (!isOverTime) {
						sayPressUpEvent();
					}
				}
				// Consuming the event is what makes the button receive the matching ACTION_UP
				// after ACTION_DOWN.
				return true;
			}
		});
        
    }
    
    private void sayPressDownEvent() {
       sayBtn.setSelected(true);
	   sayBtn.setBackgroundResource(R.color.white);
	   sayBtn.setText(R.string.press_say_up);
	   // Each press reuses the same path, and any earlier clip there is deleted first.
	   recordAbsolutePath = getRecordAbsolutePath();
	   mRecorder = AudioRecordUtil.startRecording(recordAbsolutePath);
	   isRecording = true;
	   isOverTime = false;
	   startTime  = System.currentTimeMillis();
	   // Both threads poll mRecorder and isRecording, so they end on their own once
	   // sayPressUpEvent clears them.
	   new TimeThread().start();
	   new MonitorThread().start();
    }
    
    private void sayPressUpEvent() {
       // Clearing mRecorder and isRecording here is the stop signal for both polling threads.
       AudioRecordUtil.stopRecording(mRecorder);
	   mRecorder = null;
	   isRecording = false;
       Log.i("BaseRecordActivity", "BaseRecordActivity time = " + recordAbsolutePath);
       // false selects the record-and-upload path, which reads the file at recordAbsolutePath.
       new DataAsyncTask().execute(false);
    }
    
    private void warnStringById(int id) {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }
    
    private String getRecordAbsolutePath() {
        String baseLocation  = IOUtil.getBaseLocalLocation(getApplicationContext());
        String recordAbsolutePath = baseLocation + RECORD_PATH;
        // The directory is created before the recorder needs it, so the recorder can write into an
        // existing folder.
        if (!IOUtil.isDirExist(recordAbsolutePath)) {   // 文件夹是否存在，如果不存在则创建
            IOUtil.makeDirs(recordAbsolutePath);
        }
        recordAbsolutePath += RECORD_NAME;
		File f = new File(recordAbsolutePath);
		if (f.exists()) {
		   // Deleting the previous clip means a later duration check never measures stale audio
		   // from an earlier press.
		   f.delete();
		}
		Log.e("", "BaseRecordActivity 1" + recordAbsolutePath);
		return recordAbsolutePath;
	}
    
 
  
	/**
	 * Checks once per second whether the recording has run past MAX_RECORD_TIME. For example,
	 * 61,400 ms elapsed truncates to 61, which hits the limit. The stop itself is posted to the
	 * main thread, because it touches the views and the recorder.
	 */
	private class TimeThread extends Thread {
		 
		@Override
		public void run() {
			while (mRecorder != null && isRecording) {
				try {
					endTime = System.currentTimeMillis();
					int time = (int) ((endTime - startTime) / 1000);
					if (time >= MAX_RECORD_TIME) {
						isOverTime = true;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										R.string.say_limit, Toast.LENGTH_SHORT).show();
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
	 * Every 200 ms, samples the recorder's peak amplitude and shows a matching volume image on the
	 * main thread.
	 */
	private class MonitorThread extends Thread {
		 
		@Override
		public void run() {
			while (mRecorder != null && isRecording) {
				try {
					// getMaxAmplitude returns a value below 32768, so uv runs from 0 to 19. For
					// example, 16384 gives 20 × 16384 / 32768 = 10, which selects v_10.
					final int uv = (MAX_UV_VALUE * mRecorder.getMaxAmplitude()) / 32768;
					Log.e("", "BaseRecordActivity = " + uv);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (uv == 0) {
								voiceImg.setBackgroundDrawable(null);
							} else if (uv == 1) {
								voiceImg.setBackgroundResource(R.drawable.v_1);
							} else if (uv == 2) {
								voiceImg.setBackgroundResource(R.drawable.v_2);
							} else if (uv == 3) {
								voiceImg.setBackgroundResource(R.drawable.v_3);
							} else if (uv == 4) {
								voiceImg.setBackgroundResource(R.drawable.v_4);
							} else if (uv == 5) {
								voiceImg.setBackgroundResource(R.drawable.v_5);
							} else if (uv == 6) {
								voiceImg.setBackgroundResource(R.drawable.v_6);
							} else if (uv == 7) {
								voiceImg.setBackgroundResource(R.drawable.v_7);
							} else if (uv == 8) {
								voiceImg.setBackgroundResource(R.drawable.v_8);
							} else if (uv == 9) {
								voiceImg.setBackgroundResource(R.drawable.v_9);
							} else if (uv == 10) {
								voiceImg.setBackgroundResource(R.drawable.v_10);
							} else if (uv == 11) {
								voiceImg.setBackgroundResource(R.drawable.v_11);
							} else if (uv == 12) {
								voiceImg.setBackgroundResource(R.drawable.v_12);
							} else if (uv == 13) {
								voiceImg.setBackgroundResource(R.drawable.v_13);
							}else{
								voiceImg.setBackgroundResource(R.drawable.v_14);
							}
						}
					});
					Thread.sleep(200);
				} catch (Exception e) { // also a recorder the release has stopped or cleared
					e.printStackTrace();
				}
				// Posted after each sample, so the image is cleared again behind each update. It
				// is also cleared once the loop exits.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						voiceImg.setBackgroundDrawable(null);
					}
				});
			}
		}
	}
	

    
    protected void hideSayBoxEvent() {
        sayBox.setVisibility(View.GONE);
    }
    
    /**
     * Resets the panel to its idle state, with the title, close button and talk button showing and
     * the progress area hidden. It can therefore reopen cleanly after an earlier upload.
     */
    protected void showSayBox(String categoryName) {
		sayBox.setVisibility(View.VISIBLE);
		sayTitleText.setText(categoryName);
		categoryCloseBtn.setVisibility(View.VISIBLE);
		sayProBox.setVisibility(View.GONE);
        sayBtnBox.setVisibility(View.VISIBLE);
    }
    
    protected abstract void initData();                    // 初始化数据
    protected abstract void initViews();                   // 初始化控件
    protected abstract void initWidgetActions();           // 初始化控件监听
    /**
     * Called on the background thread with the uploaded URL (empty on the direct path) and the
     * duration from AudioRecordUtil (0 on the direct path). It returns whether collecting
     * succeeded.
     */
    protected abstract boolean collectItem(String url, int mediaTime);
    
    /**
     * Returns true when the back press is consumed. That happens while the progress bar is visible
     * (upload in progress), or when an open panel gets closed. It returns false when neither view
     * is visible, leaving the press to the caller.
     */
    protected boolean backPressedEvent() {
        boolean out = true;
        if (sayProgressBar.getVisibility() == View.VISIBLE) {
           out = true;
        } else {
        	if (sayBox.getVisibility() == View.VISIBLE) {
		       hideSayBoxEvent();
		       out = true;
            } else {
        	   out = false;
            }
        }
	    
        return out;
    }
    
    /**
     * Result codes: 1 means collected, 0 means registration, upload or collecting failed, and -1
     * means the recording had no positive duration.
     */
    private class DataAsyncTask extends AsyncTask<Boolean, Void, Integer> {
    	@Override
    	protected void onPreExecute() {
    		// Runs on the main thread before doInBackground. It resets the talk button and swaps
    		// the buttons for the progress area, so no new press can start during the upload.
    		sayProgressBar.start();
	   	    sayBtn.setSelected(false);
	        sayBtn.setBackgroundResource(R.color.orange);
	        sayBtn.setText(R.string.press_say_down);
	        sayProBox.setVisibility(View.VISIBLE);
	        sayBtnBox.setVisibility(View.GONE);
	        categoryCloseBtn.setVisibility(View.GONE);
    	}
	    	
    	@Override
    	protected Integer doInBackground(Boolean... isDirectType) {
    	    Integer out = -1;
    	    boolean isDirect =  isDirectType[0];
    		if(isDirect) {
    			boolean isCollectedSucc = collectItem("", 0);
			    out = isCollectedSucc ? 1 : 0;
    		} else {
    			int time = AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath);
    			// A release right after the press can leave a clip with zero duration. It is
    			// rejected with -1 before anything is registered or uploaded.
    			if (time <= 0) {
    			   out = -1;
    			} else {
	    			// collectReg receives the clip duration and supplies the bucket, key and base
	    			// URL used below. A null result counts as failure.
	    			CollectModel collectModel = itemService.collectReg(
	    		            AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath));
	    		    if (collectModel == null) {
	    		       out = 0;
	    		    } else {
			            String bucket           = collectModel.getBucket();
			            // The upload token built from the bucket is valid for one hour.
			            long   expiresInSeconds = 3600;
			            AuthPolicy authPolicy   = new AuthPolicy(bucket,expiresInSeconds);
			            String token            = authPolicy.makeAuthTokenString(); 
			        	Log.i("BaseRecordActivity", "BaseRecordActivity token created");
			        	Map<String, Object> extras = new HashMap<String, Object>();
			    		extras.put("mimeType", "");  
			    		extras.put("customMeta", "");   
			    		extras.put("callbackParms", "");  
			            putFileRet = null;
			            // Any exception from the upload leaves putFileRet null, which the check
			            // below treats as failure.
			            try{
			                putFileRet = UpClient.putFile(token, collectModel.getBucket(), collectModel.getKey(), recordAbsolutePath, extras);
			            }catch(Exception e){
			                e.printStackTrace();
			            }
			            if(putFileRet != null && putFileRet.ok()){
			            	Log.i("BaseRecordActivity", "BaseRecordActivity putFileRet.getHash() = " + putFileRet.getHash());
						    // The stored URL is the base URL joined directly to the upload key.
						    boolean isCollectedSucc = collectItem(collectModel.getBaseUrl() + collectModel.getKey(),
								AudioRecordUtil.getDuration(getApplicationContext(), recordAbsolutePath));
						    out = isCollectedSucc ? 1 : 0;
			            }  else {
			                Log.i("BaseRecordActivity", "BaseRecordActivity fail");
			                out = 0;
			            }
	    		    }
    			}
    		}
    		return out;
    	}
	    	
	    @Override
	    protected void onPostExecute(Integer result) {
	    	if (result == 0) {
	    		warnStringById(R.string.collect_fail);
	    		sayProgressBar.hide();
	    		categoryCloseBtn.setVisibility(View.VISIBLE);
	    		sayProBox.setVisibility(View.GONE);
		        sayBtnBox.setVisibility(View.VISIBLE);
		        hideSayBoxEvent();
	    	} else if (result == 1) {
	    		warnStringById(R.string.collect_succ);
	    		sayProgressBar.hide();
	    		categoryCloseBtn.setVisibility(View.VISIBLE);
	    		sayProBox.setVisibility(View.GONE);
		        sayBtnBox.setVisibility(View.VISIBLE);
		        hideSayBoxEvent();
	    	} else {
	    		// For -1, the panel stays open with the talk button restored so the user can
	    		// record again. The 0 and 1 branches close it instead.
	    		warnStringById(R.string.comment_min_len_error);
	    		sayProgressBar.hide();
	    		categoryCloseBtn.setVisibility(View.VISIBLE);
	    		sayProBox.setVisibility(View.GONE);
		        sayBtnBox.setVisibility(View.VISIBLE);
	    	}
	    }

	}
    
}
