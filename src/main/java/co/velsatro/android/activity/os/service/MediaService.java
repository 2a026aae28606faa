/*
 * Plays one sound at a time for sound models sent through start intents, and reports each state
 * change by broadcasting to the action INTENT_TAG plus the package name. onStart stores each
 * request in the t-prefixed fields, while the curr-prefixed fields describe the sound the player
 * was built from and fill every later broadcast; setCurrMedia copies one set into the other. A
 * start request releases any existing player and then waits for AudioCache to load the file, after
 * which initMediaPlayer builds, prepares, seeks and starts a fresh player. A user pause,
 * completion and error all release the player, while phone call states only pause and restart the
 * existing one.
 */
package co.velsatro.android.activity.os.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.velsatro.android.model.SoundModel;
import co.velsatro.android.utils.AudioCache;
import co.velsatro.android.utils.LogUtil;

public class MediaService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{

	/**
	 * Status codes shared by incoming SERVICE_STATUS extras, the model's play status and the
	 * RECEIVER_STATUS of outgoing broadcasts.
	 */
	public static final int SOUND_NONE = 0;
	public static final int SOUND_INIT = 1;
	public static final int SOUND_PLAY = 2;
	public static final int SOUND_PAUSE = 3;
	public static final int SOUND_FINISH = 4;
	public static final int SOUND_FAIL = 5;
	public static final int SOUND_OS_PAUSE = 6; // 操作系统主动停止播放
	public static final int SOUND_OS_NO_PAUSE = 7;
	
	public static final String INTENT_TAG = "co_velsatro_media_service";

	/**
	 * Extra keys read from start intents in onStart; the RECEIVER_ keys below are written into
	 * outgoing broadcasts.
	 */
	public static final String SERVICE_MODEL = "serviceModel";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SERVICE_TAG = "serviceTAG";
	public static final String SERVICE_STATUS = "serviceStatus";

	public static final String RECEIVER_MODEL = "receiverModel";
	public static final String RECEIVER_STATUS = "receiverStatus";
	public static final String RECEIVER_TAG = "receiverTAG";
	public static final String RECEIVER_POSITION = "receiverPosition";
	public static final String RECEIVER_TYPE = "receiverType";
	
	/**
	 * Non-null only from initMediaPlayer until a pause, completion or error releases it, so null
	 * also means that no player exists.
	 */
	private MediaPlayer mPlayer = null;

	/*******系统广播接受者*******/
	private AudioBroadCastReceiver audioBroadCastReceiver;
	
	/**
	 * Latest request from onStart; if an intent has no model, the model becomes null but tStatus
	 * and tPosition keep their earlier values.
	 */
	private SoundModel tSoundModel;
	private SoundModel currSoundModel;
	/**
	 * A value of SOUND_NONE is turned into SOUND_INIT in onStart, so SOUND_INIT marks a first tap.
	 */
	private int tStatus;
	
	private int tPosition;
	private int currPosition;
	
	private String tTAG;
	private String currTAG;
	
	private int tType;
	private int currType;

	/** Set by a pause that comes while the requested sound loads; the load then plays nothing. */
	private volatile boolean loadPaused;

	private MobliePhoneStateListener phoneStateListener;
	
	public class AudioBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/*******设备发生变化的监听器********/
	private class MobliePhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing and off-hook pause the player in place without releasing it, so IDLE can
			// resume from the same position; a sound the user paused has no player, so IDLE does
			// not restart it.
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK: // 接通
				osPauseMediaPlayer();
				break;
			case TelephonyManager.CALL_STATE_IDLE: // 挂断
				osReplayMediaPlayer();
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				osPauseMediaPlayer();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
	 * and the sound is not reported as finished after SOUND_FAIL.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
		stopMediaPalyer(SOUND_FAIL);
		LogUtil.e("", "RecordService onError");
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Releases the player, so replaying the sound needs a new start request and a full load.
		stopMediaPalyer(SOUND_FINISH);
		LogUtil.e("", "RecordService onCompletion");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		LogUtil.e("", "RecordService onPrepared");
		// Reports with the curr fields, position 0 and status SOUND_PAUSE; with no player nothing
		// is sent.
		if(mPlayer != null){
			startSendBoardCast();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started through intents; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.e("", "RecordService onCreate");
		initData();
	}

	private void initData() {
		// Listens only for call states; the callbacks run osPauseMediaPlayer and
		// osReplayMediaPlayer.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new MobliePhoneStateListener();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		audioBroadCastReceiver = new AudioBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	}

	private void initMediaPlayer() {
		// If a player already exists, for example because another load finished first, the call
		// does nothing and the newer request is dropped.
		if(mPlayer == null){
			// The copy happens only now, so a request that arrived during the load decides which
			// sound plays.
			setCurrMedia();
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setOnErrorListener(this);
				mPlayer.setOnCompletionListener(this);
				mPlayer.setOnPreparedListener(this);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepare runs synchronously on the calling thread, and seekTo takes the saved
				// position in milliseconds; for example, 15000 resumes 15 seconds in.
				mPlayer.reset();
				mPlayer.setDataSource(AudioCache.getPath(currSoundModel.getSoundPath()));
				LogUtil.e("", "RecordService startMediaPlayer");
				mPlayer.prepare();
				mPlayer.seekTo(currPosition);
				mPlayer.start();
			} catch (Exception e) {
				// Any failure while building the player is reported as SOUND_FAIL and the player
				// is released.
				stopMediaPalyer(SOUND_FAIL);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		pauseMediaPlayer();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// A start request must carry SERVICE_MODEL; if it does not, tSoundModel is null and
		// startMediaPlayer throws when it reads the sound path.
		if (intent != null) {
			tSoundModel = (SoundModel) intent.getSerializableExtra(SERVICE_MODEL);

			if(tSoundModel != null){
				tStatus = tSoundModel.getPalyStatus();
				tPosition = tSoundModel.getCurrentPosition();
			}
			
			tTAG = intent.getStringExtra(SERVICE_TAG);
			// The type defaults to 1 when the extra is absent.
			tType = intent.getIntExtra(SERVICE_TYPE, 1);
            if(tStatus == SOUND_NONE){
            	tStatus = SOUND_INIT;
            }
            // Only an explicit SOUND_OS_PAUSE takes the first branch.
            int serviceStatus = intent.getIntExtra(SERVICE_STATUS, SOUND_OS_NO_PAUSE);
            LogUtil.e("", "RecordService onStart status=" + tStatus + " position=" +tPosition + "," + serviceStatus);
            if(serviceStatus == SOUND_OS_PAUSE){
            	// Only the tag of the current state is replaced, so the pause broadcast carries
            	// the requester's tag together with the model that is playing.
            	currTAG = tTAG;
            	pauseMediaPlayer();
            }
            else if(tStatus == SOUND_PAUSE){
        		// Copying first makes the pause broadcast describe the requested model, combined
        		// with the position of the player being released.
        		setCurrMedia();
        		pauseMediaPlayer();
        	}
        	else{
        		startMediaPlayer();
        	}
		}
	}

	private void setCurrMedia(){
		currSoundModel = tSoundModel;
		currPosition = tPosition;
		currTAG = tTAG;
		currType = tType;
	}
	
	private void startMediaPlayer() {

		if(mPlayer != null){
			// Releases the sound already playing, which broadcasts its position, before the new
			// one loads.
			pauseMediaPlayer();
		} 
		if(tStatus == SOUND_INIT){  // 第一次点击
			initSendBoardCast();
		} 
		// Playback waits for AudioCache to report the file loaded. initMediaPlayer copies t into
		// curr only then, so an intent arriving during the load supplies the sound that plays. A
		// pause during the load plays nothing and shows this sound paused at its position.
		loadPaused = false;
		// Captured so a paused load reports the sound it was loading, even if a later intent has
		// overwritten the t fields.
		final SoundModel loadModel = tSoundModel;
		final String loadTAG = tTAG;
		final int loadType = tType;
		AudioCache.getInstance(this).loadAsync(tSoundModel.getSoundPath(), new AudioCache.AudioDownCallback() {
			
			@Override
			public void onAudioLoaded(String url, String path) {
				if (loadPaused) {
					currSoundModel = loadModel;
					currTAG = loadTAG;
					currType = loadType;
					// Reports the position the request carried, since no player ever existed for
					// this load.
					pauseSendBoardCast(loadModel.getCurrentPosition());
				} else {
					initMediaPlayer();
				}
			}
		});
	}

	private void osReplayMediaPlayer(){
		if(mPlayer != null){
			try{
				// Exceptions from start on a player in the wrong state are ignored, which leaves
				// the player unchanged.
				mPlayer.start();
			} catch (Exception e) {
			}
		}
	}
	
    private void osPauseMediaPlayer(){
    	if(mPlayer != null){
			try{
				mPlayer.pause();
			} catch (Exception e) {
			}
		}
    }
	
	/**
	 * This releases the player rather than pausing it. Resuming goes through a full load that
	 * seeks to the saved position. Without a player, a sound still loading is marked paused.
	 */
	private void pauseMediaPlayer() {
		LogUtil.e("", "RecordService stopMediaPlayer");
		if (mPlayer != null) {
			try {
				// The position is read before stop and release, because after them the player can
				// no longer report it.
				pauseSendBoardCast(mPlayer.getCurrentPosition());
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			} catch (Exception e) {
			}
		} else {
			loadPaused = true;
		}
	}
	
	private void stopMediaPalyer(int status){
		// With no player, nothing is broadcast and nothing is released.
		if (mPlayer != null) {
			try {
				stopSendBoardCast(status);
				mPlayer.release();
				mPlayer = null;
			} catch (Exception e) {
			}
		}
	}
	/*************广播回调*************/
	private void initSendBoardCast(){
		LogUtil.e("", "RecordService initSendBoardCast");
		// Sent with the t fields because the curr fields are only set once loading finishes; the
		// position is always 0.
		Intent sendIntent = new Intent(INTENT_TAG + getPackageName());
		sendIntent.putExtra(RECEIVER_MODEL, tSoundModel);
		sendIntent.putExtra(RECEIVER_TAG, tTAG);
		sendIntent.putExtra(RECEIVER_TYPE, tType);
		sendIntent.putExtra(RECEIVER_STATUS, SOUND_INIT);
		sendIntent.putExtra(RECEIVER_POSITION, 0);
		sendBroadcast(sendIntent);
	}
	
	private void startSendBoardCast(){
		LogUtil.e("", "RecordService startSendBoardCast");
		 Intent sendIntent = new Intent(INTENT_TAG + getPackageName());
		 sendIntent.putExtra(RECEIVER_POSITION, 0);
		 sendIntent.putExtra(RECEIVER_MODEL, currSoundModel);
		 sendIntent.putExtra(RECEIVER_TAG, currTAG);
		 sendIntent.putExtra(RECEIVER_TYPE, currType);
		 sendIntent.putExtra(RECEIVER_STATUS, SOUND_PAUSE);
		 sendBroadcast(sendIntent);
	}
	
	private void pauseSendBoardCast(int position){
		Intent sendIntent = new Intent(INTENT_TAG + getPackageName());
		sendIntent.putExtra(RECEIVER_POSITION, position);
		sendIntent.putExtra(RECEIVER_MODEL, currSoundModel);
		sendIntent.putExtra(RECEIVER_TAG, currTAG);
		sendIntent.putExtra(RECEIVER_TYPE, currType);
		// Sends status SOUND_PLAY together with the given position, which is the player's position
		// or the position from the request.
		sendIntent.putExtra(RECEIVER_STATUS, SOUND_PLAY);
		sendBroadcast(sendIntent);
		LogUtil.e("","RecordService pauseSendBoardCast position=" + position);
	}
	
	private void stopSendBoardCast(int status){
		LogUtil.e("", "RecordService stopSendBoardCast");
		Intent sendIntent = new Intent(INTENT_TAG + getPackageName());
		sendIntent.putExtra(RECEIVER_POSITION, 0);
		sendIntent.putExtra(RECEIVER_MODEL, currSoundModel);
		sendIntent.putExtra(RECEIVER_TAG, currTAG);
		sendIntent.putExtra(RECEIVER_TYPE, currType);
		// The status given by the caller is either SOUND_FINISH or SOUND_FAIL, and the position is
		// always 0.
		sendIntent.putExtra(RECEIVER_STATUS, status);
		sendBroadcast(sendIntent);
	}

}
