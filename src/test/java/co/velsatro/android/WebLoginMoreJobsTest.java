package co.velsatro.android;

import static co.velsatro.android.VoiceAndMediaJobsTest.read;
import static co.velsatro.android.VoiceAndMediaJobsTest.say;
import static co.velsatro.android.VoiceAndMediaJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import co.velsatro.android.activity.BaseRecordActivity;
import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.ItemWebActivity;
import co.velsatro.android.activity.LoginActivity;
import co.velsatro.android.activity.MyFavoriteActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.db.AccessTokenKeeper;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.IOUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.backend.BackendServer;

/** The item web page and collecting, login and the More tab. */
public class WebLoginMoreJobsTest extends AppTestCase {
	/**
	 * The page goToShop moves to; a collect made from it is expected to be stored with itemIid
	 * 20139001.
	 */
	static final String SHOP = "http://a.m.taobao.com/i20139001.htm";

	/** The item web page of item 1 (http://a.m.taobao.com/i20130001.htm), opened as "go to shop" does. */
	static ItemWebActivity openWeb() {
		// setup() runs the activity through create, start and resume, so the first URL has already
		// been loaded when this returns.
		Intent intent = new Intent().putExtra("itemOuterUrl", VoiceAndMediaJobsTest.page2().get(3));
		return Robolectric.buildActivity(ItemWebActivity.class, intent).setup().get();
	}

	/** The user follows a link from the loaded page to the shop product 20139001, whose page starts. */
	static void goToShop(Activity web) {
		WebView view = (WebView) web.findViewById(R.id.web_view);
		ShadowWebView browser = shadowOf(view);
		// The shadow keeps a history only of what is pushed, so the current page goes in first,
		// giving back and forward somewhere to go.
		browser.pushEntryToHistory(browser.getLastLoadedUrl());
		// The WebView would ask the client this before following a link; its return value is not
		// checked here.
		browser.getWebViewClient().shouldOverrideUrlLoading(view, SHOP);
		browser.pushEntryToHistory(SHOP);
		// Starting the shop page is what enables the collect button: a started page on another URL
		// leaves it disabled, as the second test shows.
		browser.getWebViewClient().onPageStarted(view, SHOP, null);
	}

	/** Opens the category box and picks "家居 COOL LIVING" (category 5). */
	static void pickCategory(Activity web) throws Exception {
		web.findViewById(R.id.collect_text).performClick();
		ListView list = (ListView) web.findViewById(R.id.collect_category_list);
		// The category list fills asynchronously, so this polls until all 10 rows are present
		// before one is clicked.
		waitFor("categories", () -> list.getCount() == 10);
		// Clicks the row at position 3, whose id is 5; the title must then show that category's
		// name.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 5);
		assertEquals("家居 COOL LIVING", text(web, R.id.title_text));
	}

	/**
	 * Looks the id up anywhere in the window's view tree, not just the content view.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static JSONObject newestCollected() throws Exception {
		// Takes the first entry of page 1 of category 5, so the tests rely on the item just
		// collected being listed first.
		return backend("GET", "/api/collect/list?ctgId=5&page=1&pageSize=10").getJSONArray("itemList").getJSONObject(0);
	}

	@Test
	public void shopPageOpensWithPhoneParametersAndCollectsWithAVoiceNote() throws Exception {
		login();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// With device id 860000000000001, the loaded URL must carry imei=860000000000001 and
		// sid=t860000000000001, the same id prefixed with "t".
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460000000000002");
		ItemWebActivity web = openWeb();
		assertEquals("http://a.m.taobao.com/i20130001.htm?ttid=YOUR_TTID@app_Android_1.0"
				+ "&imei=860000000000001&imsi=460000000000002&sid=t860000000000001",
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		goToShop(web);
		assertTrue(web.findViewById(R.id.collect_text).isEnabled());
		pickCategory(web);
		// The 3000 passed here comes back from the backend as sTime 3, and the recorded file is
		// what sPath must point to.
		say(web.findViewById(R.id.say_btn), BaseRecordActivity.RECORD_PATH + BaseRecordActivity.RECORD_NAME, 3000);
		waitForToast(web, R.string.collect_succ);
		// A successful collect closes the say box.
		assertEquals(View.GONE, web.findViewById(R.id.say_box).getVisibility());
		JSONObject collected = newestCollected();
		assertEquals(20139001, collected.getLong("itemIid"));
		assertEquals(3, collected.getInt("sTime"));
		assertEquals(VoiceAndMediaJobsTest.VOICE, read(collected.getString("sPath")));
	}

	@Test
	public void webToolbarNavigatesAndTheDimmedSayBoxCollectsWithoutARecording() throws Exception {
		login();
		ItemWebActivity web = openWeb();
		WebView view = (WebView) web.findViewById(R.id.web_view);
		// A page started on a URL other than the shop product must leave collecting disabled.
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.shop.example/", null);
		assertFalse(web.findViewById(R.id.collect_text).isEnabled());
		goToShop(web);
		web.findViewById(R.id.go_back).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		web.findViewById(R.id.go_forward).performClick();
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		View refresh = web.findViewById(R.id.refresh_web_page);
		// The page finishes first, so the refresh button is shown; clicking it reloads SHOP and
		// hides the button while the page loads.
		shadowOf(view).getWebViewClient().onPageFinished(view, SHOP);
		refresh.performClick(); // reloads the page the user is on
		assertEquals(SHOP, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.GONE, refresh.getVisibility());

		pickCategory(web);
		// Clicking the say box with nothing recorded still collects, and the item is stored with
		// an empty sPath.
		web.findViewById(R.id.say_box).performClick();
		waitForToast(web, R.string.collect_succ);
		JSONObject collected = newestCollected();
		assertEquals(20139001, collected.getLong("itemIid"));
		assertEquals("", collected.getString("sPath"));

		// The first close comes while the reload is still running, so it only stops the load and
		// brings the refresh button back; only the second close finishes the activity.
		web.findViewById(R.id.close_web_page).performClick(); // still loading: only stops
		assertFalse(web.isFinishing());
		assertEquals(View.VISIBLE, refresh.getVisibility());
		web.findViewById(R.id.close_web_page).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void weiboSsoKeepsTheTokenAndRegistersTheWeiboUser() throws Exception {
		login();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.login_succ), ShadowToast.getTextOfLatestToast());
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		UserSharePrefUtil user = UserSharePrefUtil.getInstance(app);
		assertEquals("酷品小编", user.getWeiboNick());
		assertEquals("1850012345", user.getWeiboId());
		assertEquals(6, user.getUserId());
	}

	@Test
	public void loginFailuresAreShownAndKeepNoUser() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// With the backend down, the first login attempt must end in the bind error toast; the
		// backend is started again for the second attempt.
		BackendServer.stop();
		login.findViewById(R.id.login_box).performClick();
		waitForToast(login, R.string.bind_weibo_error);
		BackendServer.ensureStarted();

		// the token is granted, but the Weibo server has forgotten it when the user is read
		login.findViewById(R.id.login_box).performClick();
		// Polls for up to 20 s until the main looper has work queued, meaning the token step has
		// posted back; only then is the backend reset, so the later user lookup fails.
		for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		backend("POST", "/admin/reset");
		waitForToast(login, R.string.login_fail);
		assertFalse(login.isFinishing());
		// A failed login leaves the activity open and stores no user id, so it reads 0.
		assertEquals(0, UserSharePrefUtil.getInstance(login).getUserId());
	}

	/** The home screen on its More tab (tab 4). */
	static HomeFragmentActivity openMore() {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		home.findViewById(R.id.settings_tab).performClick();
		// Runs the pending main-looper work so the More fragment is shown before its rows are
		// looked up.
		idle();
		return home;
	}

	/** A finger put down and lifted at x in the row. */
	static void tap(Activity home, int row, int x) {
		View v = home.findViewById(row);
		// The rows respond to touch events rather than clicks, so a down and an up are sent at the
		// same x, with y fixed at 20 and both times 0; an x of -20 falls outside the row.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20, 0));
	}

	static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call reports only
		// activities started since the previous call, or null.
		Intent intent = shadowOf(a).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void moreTabRowsReactToTouches() throws Exception {
		login();
		HomeFragmentActivity home = openMore();
		assertEquals("v1.0", text(home, R.id.versions_text));
		// A logged-in user's Weibo nick is shown in parentheses after the label.
		assertEquals(home.getString(R.string.personal_setting) + " (酷品小编)", text(home, R.id.user_setting_text));
		tap(home, R.id.user_setting_box, 20);
		// The personal setting row opens the login screen even for a user who is already logged
		// in.
		assertEquals(LoginActivity.class.getName(), next(home));
		tap(home, R.id.my_favor_box, 20);
		assertEquals(MyFavoriteActivity.class.getName(), next(home));
		tap(home, R.id.my_colltect_box, 20);
		assertEquals(UserItemInfoFragmentActivity.class.getName(), next(home));

		tap(home, R.id.attention_box, 20);
		waitForToast(home, R.string.system_attention_succ);
		// Following the system account must register a friendship with example-account on the
		// backend.
		assertEquals("example-account", backend("GET", "/sdk/weibo/friendships").getJSONArray("friendships").getString(0));
		tap(home, R.id.weixin_box, 20);
		waitFor("WeChat message", () -> backend("GET", "/sdk/wechat/messages").getJSONArray("messages").length() == 1);
		JSONObject message = backend("GET", "/sdk/wechat/messages").getJSONArray("messages").getJSONObject(0);
		assertTrue(message.getString("transaction").startsWith("shareApp"));
		assertEquals("http://www.shop.example/app", message.getString("webpage_url"));

		File cached = new File(IOUtil.getBaseLocalLocation(home) + BitmapImageCache.LOCAL_POSITION_DIR + "cached");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		tap(home, R.id.clear_cache_box, 20);
		// Each poll moves the main looper's clock on by 100 ms so the delayed toast can appear;
		// the file planted in the image cache directory must then be gone.
		waitFor("cache cleared", () -> { // the toast comes 100 ms later
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			return home.getString(R.string.system_clear_cache_succ).equals(ShadowToast.getTextOfLatestToast());
		});
		assertFalse(cached.exists());

		tap(home, R.id.feedback_box, 20);
		List<ShadowLog.LogItem> feedback = ShadowLog.getLogsForTag("UMFeedbackService");
		// The feedback row is checked only through the newest log line under the UMFeedbackService
		// tag.
		assertTrue(feedback.get(feedback.size() - 1).msg.startsWith("openUmengFeedbackSDK"));
	}

	@Test
	public void moreTabSendsAnUnknownUserToLoginAndIgnoresReleasesOutsideARow() throws Exception {
		HomeFragmentActivity home = openMore();
		// With no user logged in, the label shows no nick.
		assertEquals(home.getString(R.string.personal_setting), text(home, R.id.user_setting_text));
		tap(home, R.id.my_colltect_box, 20);
		// My collect and attention both send a user who is not logged in to the login screen.
		assertEquals(LoginActivity.class.getName(), next(home));
		tap(home, R.id.attention_box, 20);
		assertEquals(LoginActivity.class.getName(), next(home));
		tap(home, R.id.my_favor_box, -20);
		// A release at x = -20, outside the favourites row, must start nothing.
		assertEquals(null, next(home));
	}
}
