/*
 * Covers voice comments and sound playback on the item detail. The helpers open a detail for an
 * item on page 2 of all items. They fake a recording by writing VOICE into the app's record file,
 * between touch-down and touch-up on say_box, and registering its length with ShadowMediaPlayer.
 * The Intents the detail starts for MediaService are handed to a service built by hand, one
 * startCommand per Intent with rising start ids. ShadowMediaPlayer's create listener collects
 * every player, so tests can count them and read their state and data source. Results are read
 * from the comment adapter, toasts, drawable ids and the backend's comment list.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import co.velsatro.android.activity.BaseItemFragmentActivity;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.LoginActivity;
import co.velsatro.android.activity.fragment.adapter.DetailCommentAdapter;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.utils.AudioCache;
import co.velsatro.android.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice comments and sounds through MediaService; the detail's back key. */
public class VoiceAndMediaJobsTest extends AppTestCase {
	/**
	 * VOICE is the recorded content. The upload test compares the server's stored file with it
	 * byte for byte.
	 */
	static final String VOICE = "#!AMR\nvoice note";
	/**
	 * COMMENT_RECORD is relative to IOUtil.getBaseLocalLocation, to which say prepends it.
	 */
	static final String COMMENT_RECORD = BaseItemFragmentActivity.RECORD_PATH + BaseItemFragmentActivity.RECORD_NAME;

	/** The all-items list's page 2: items 4, 3, 2, 1. */
	static List<ItemModel> page2() {
		// These are the same arguments ListCacheRulesTest uses for page two, which holds 4 items.
		return new ItemServiceImpl(RuntimeEnvironment.getApplication()).queryAllItemList(5, 2, 30);
	}

	/** Opens the detail of an item of page 2, as a list row does. */
	static ItemFragmentActivity openDetail(int itemId) {
		return detail(itemId).get();
	}

	/**
	 * The detail is opened with the position of itemId in page 2. itemId must be 4, 3, 2 or 1, or
	 * the scan runs past the end of the list. The controller is returned so that a test can pause
	 * the activity itself.
	 */
	static ActivityController<ItemFragmentActivity> detail(int itemId) {
		VelsatroApplication app = (VelsatroApplication) RuntimeEnvironment.getApplication();
		List<ItemModel> items = page2();
		app.updateItemList(1, items);
		int pos = 0;
		while (items.get(pos).getItemId() != itemId) {
			pos++;
		}
		return Robolectric.buildActivity(ItemFragmentActivity.class, new Intent(app, ItemFragmentActivity.class)
				.putExtra("initPos", pos).putExtra("cascadeType", 1)).setup();
	}

	static Intent nextService(Activity activity) {
		// Services started from any activity are recorded on the application's shadow. Each call
		// takes one Intent off it.
		return shadowOf(activity.getApplication()).getNextStartedService();
	}

	static DetailCommentAdapter comments(Activity detail) {
		ListView list = (ListView) detail.findViewById(R.id.item_list_view);
		// The detail's list has header views, so its adapter is a HeaderViewListAdapter.
		// Unwrapping it makes position 0 the first comment, not a header.
		return (DetailCommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static void waitForComments(Activity detail, int count) throws Exception {
		waitFor(count + " comments", () -> comments(detail).getCount() == count);
	}

	static void touch(View view, int action) { // at (2, 2) in the view
		// The event has down time and event time 0, and its coordinates are relative to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, 2, 0));
	}

	/** Holds the say control while the "microphone" writes ms milliseconds into the app's record file. */
	static void say(View control, String recordPath, int ms) throws Exception {
		// The file is written and its length registered between down and up. When up ends the
		// recording, the record file therefore holds VOICE, and a player opening it reports ms
		// milliseconds.
		touch(control, MotionEvent.ACTION_DOWN);
		String path = IOUtil.getBaseLocalLocation(RuntimeEnvironment.getApplication()) + recordPath;
		FileOutputStream out = new FileOutputStream(path);
		out.write(VOICE.getBytes("UTF-8"));
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(ms, 0));
		touch(control, MotionEvent.ACTION_UP);
	}

	static void waitForToast(Context context, int resId) throws Exception {
		String text = context.getString(resId);
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String read(String url) throws Exception {
		// The \A delimiter makes next() return the whole stream as one token.
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void holdingTheSayBarRecordsAndUploadsAVoiceCommentShownOnTheDetail() throws Exception {
		login();
		ItemFragmentActivity detail = openDetail(1);
		// Item 1 starts with 4 comments on the server.
		waitForComments(detail, 4);
		say(detail.findViewById(R.id.say_box), COMMENT_RECORD, 2500);
		waitForToast(detail, R.string.comment_succ);

		// After comment_succ the new comment is first in the adapter, giving 5 rows.
		assertEquals(5, comments(detail).getCount());
		View row = comments(detail).getView(0, null, null);
		assertEquals("酷品小编", text(row, R.id.user_name));
		// 2500 ms is shown as 2", and the server stores sTime 2, so the length is counted in whole
		// seconds with the fraction dropped.
		assertEquals("2\"", text(row, R.id.audio_time));
		JSONObject newest = backend("GET", "/api/comment/list?itemId=1&page=1&pageSize=10")
				.getJSONArray("commentList").getJSONObject(0);
		assertEquals(6, newest.getInt("userId"));
		assertEquals(2, newest.getInt("sTime"));
		// The comment's content is a URL to the uploaded file, whose contents are exactly VOICE.
		assertEquals(VOICE, read(newest.getString("content")));
	}

	@Test
	public void voiceCommentNeedsLoginAndASecondOfRecording() throws Exception {
		ItemFragmentActivity detail = openDetail(1);
		// Logged out, touching the say box opens LoginActivity instead of recording.
		touch(detail.findViewById(R.id.say_box), MotionEvent.ACTION_DOWN);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		login();
		detail = openDetail(1);
		// 900 ms is under one second. The detail shows comment_min_len_error, and after settling
		// the server still has 4 comments.
		say(detail.findViewById(R.id.say_box), COMMENT_RECORD, 900);
		waitForToast(detail, R.string.comment_min_len_error);
		settle(300);
		assertEquals(4, backend("GET", "/api/comment/list?itemId=1").getJSONArray("commentList").length());
	}

	@Test
	public void aCommentByAUserTheServerDoesNotKnowFails() throws Exception {
		login();
		backend("POST", "/admin/reset"); // the server forgets the user it registered
		ItemFragmentActivity detail = openDetail(1);
		waitForComments(detail, 4);
		say(detail.findViewById(R.id.say_box), COMMENT_RECORD, 2000);
		// The upload fails with comment_fail, and the adapter keeps its 4 rows.
		waitForToast(detail, R.string.comment_fail);
		assertEquals(4, comments(detail).getCount());
	}

	@Test
	public void backOnTheDetailClosesTheShareBoxFirstAndIsRefusedWhileACommentUploads() throws Exception {
		login();
		ItemFragmentActivity detail = openDetail(1);
		detail.findViewById(R.id.transmit_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		View box = detail.findViewById(R.id.weibo_share_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		// The first back hides the open Weibo box by making it INVISIBLE and leaves the detail
		// open.
		detail.onBackPressed();
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertFalse(detail.isFinishing());

		say(detail.findViewById(R.id.say_box), COMMENT_RECORD, 2000);
		// While the upload runs, back is refused with comment_ing_fail.
		detail.onBackPressed(); // the upload's result is not in yet
		assertEquals(detail.getString(R.string.comment_ing_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		waitForToast(detail, R.string.comment_succ);
		// Once comment_succ is in, back finishes the detail.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void soundsPlayThroughMediaServiceFromTheCacheAndPauseOnACall() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every source reports 2000 ms, so any player the service creates can open its data.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
		ItemFragmentActivity detail = openDetail(1);
		waitForComments(detail, 4);
		View play = detail.findViewById(R.id.item_audio_play);
		play.performClick();
		ServiceController<MediaService> service = Robolectric.buildService(MediaService.class,
				nextService(detail)).create().startCommand(0, 1);
		String sound = SERVER + "/files/sound/voice2.amr";
		waitForPlaying(players, 1, sound);
		// The player reads the AudioCache file, not the URL. The cached file's contents equal what
		// the server serves.
		assertEquals(read(sound), read(new File(AudioCache.getPath(sound)).toURI().toString()));
		// While the item's sound plays, its button shows the pause drawable.
		assertEquals(R.drawable.list_audio_pause_btn, shadowOf(play.getBackground()).getCreatedFromResId());

		TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call pauses the player, and returning to idle starts it again.
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// the newest comment's voice takes over
		comments(detail).getView(0, null, null).findViewById(R.id.audio_paly).performClick();
		// The comment row's click is the second Intent, with start id 2. It creates a second
		// player, releases the first to END, resets the item button to play, and sets the comment
		// row to list_pause.
		service.withIntent(nextService(detail)).startCommand(0, 2);
		waitForPlaying(players, 2, SERVER + "/files/sound/voice1.amr");
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(R.drawable.list_audio_paly_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.list_pause, shadowOf(comments(detail).getView(0, null, null)
				.findViewById(R.id.audio_paly).getBackground()).getCreatedFromResId());

		// the item's sound again: played from the cache, not downloaded again
		File cached = new File(AudioCache.getPath(sound));
		// The cached file's timestamp is set to 1000. If it is unchanged after the third play, the
		// file was not written again.
		cached.setLastModified(1000);
		play.performClick();
		service.withIntent(nextService(detail)).startCommand(0, 3);
		waitForPlaying(players, 3, sound);
		assertEquals(1000, cached.lastModified());

		service.destroy(); // the service lets go of its player
		// Destroying the service ends the third player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
	}

	@Test
	public void aSoundThePlayerCannotOpenShowsTheFailureAndThePlayButton() throws Exception {
		String sound = SERVER + "/files/sound/voice2.amr";
		AudioCache.getInstance(RuntimeEnvironment.getApplication());
		// An IOException is registered for the cached file's path, so the player cannot open the
		// sound even though the download succeeds.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AudioCache.getPath(sound)), new IOException("unreadable"));
		ItemFragmentActivity detail = openDetail(1);
		View play = detail.findViewById(R.id.item_audio_play);
		play.performClick();
		Robolectric.buildService(MediaService.class, nextService(detail)).create().startCommand(0, 1);
		waitForToast(detail, R.string.paly_audio_fail);
		// After paly_audio_fail, the play button is visible again and shows the play drawable.
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(R.drawable.list_audio_paly_btn, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aSoundPausedWhileItLoadsNeverPlays() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
		ActivityController<ItemFragmentActivity> controller = detail(1);
		View play = controller.get().findViewById(R.id.item_audio_play);
		// hold keeps AudioCache.originalThreadPool's download waiting until the latch is counted
		// down. The finally block always releases it, so the pool is freed even when an assertion
		// in the try fails.
		CountDownLatch downloads = hold(AudioCache.originalThreadPool);
		try {
			play.performClick();
			ServiceController<MediaService> service = Robolectric.buildService(MediaService.class,
					nextService(controller.get())).create().startCommand(0, 1);
			idle();
			// While the sound loads, the play button is GONE.
			assertEquals(View.GONE, play.getVisibility()); // loading
			controller.pause(); // the detail leaves the screen and asks the service to pause
			// Pausing the activity starts a second Intent, which the service runs with start id 2
			// before the download is released.
			service.withIntent(nextService(controller.get())).startCommand(0, 2);
		} finally {
			downloads.countDown();
		}
		// Once the download completes, the play button returns with the play drawable. After
		// settling, no player has been created at all.
		waitFor("play button", () -> play.getVisibility() == View.VISIBLE);
		settle(300);
		assertTrue(players.isEmpty());
		assertEquals(R.drawable.list_audio_paly_btn, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	static void waitForPlaying(List<ShadowMediaPlayer> players, int count, String url)
			throws Exception {
		// The condition holds only when exactly count players exist and the newest is STARTED. The
		// test then checks that this player reads the AudioCache path for url, and runs the looper
		// so that UI changes caused by the start are in place before the caller checks drawables.
		waitFor(url + " playing", () -> players.size() == count
				&& players.get(count - 1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(AudioCache.getPath(url)), players.get(count - 1).getDataSource());
		idle();
	}
}
