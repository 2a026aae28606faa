/*
 * Exercises the item detail screen and a user's item list against the local backend. The tests
 * open a collected item from the home screen, page and refresh its comments, list a user's items,
 * and cover two timing cases around avatar loading. Expected values are read from the server's
 * JSON where possible, and each test waits with waitForRows or waitFor until background loads
 * land.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.ItemWebActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.activity.adapter.pager.TabPagerAdapter;
import co.velsatro.android.activity.fragment.adapter.DetailCommentAdapter;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.ui.control.PullToRefreshListView;
import co.velsatro.android.utils.BitmapImageCache;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

/** The item detail and a user's items. */
public class DetailJobsTest extends AppTestCase {

	@Test
	public void collectedItemDetailShowsItemOwnerAndCommentsAndOpensOwnerAndShop() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		TabPagerAdapter tabs = (TabPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
		ListView list = (ListView) tabs.getCollectItemsTabFragment().getView().findViewById(R.id.item_list_view);
		waitForRows(list, 4);
		// newest first: raw ids 4, 3, 2, 1; the third is collected by Momo (user 3)
		JSONObject item = backend("GET", "/api/collect/list?page=1&pageSize=30").getJSONArray("itemList").getJSONObject(2);
		list.getAdapter().getView(3, null, list).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Items opened from the collection tab carry cascadeType 5; the last test stores the
		// collection list under the same number with updateItemList.
		assertEquals(5, intent.getIntExtra("cascadeType", 0));

		// The recorded intent is replayed into a real ItemFragmentActivity, since Robolectric only
		// records started activities.
		ItemFragmentActivity detail = Robolectric.buildActivity(ItemFragmentActivity.class, intent).setup().get();
		View v = detail.getWindow().getDecorView();
		assertEquals(item.getString("title"), text(v, R.id.item_title));
		assertEquals(detail.getString(R.string.item_price_unit, item.getString("price")), text(v, R.id.item_price));
		// The collect count is compared with a fixed value from the shipped data.
		assertEquals("5", text(v, R.id.collect_text));
		assertEquals(View.VISIBLE, v.findViewById(R.id.user_collect_box).getVisibility());
		assertEquals(detail.getString(R.string.user_collect, "Momo"), text(v, R.id.user_name));
		ListView comments = (ListView) v.findViewById(R.id.item_list_view);
		waitForRows(comments, 1);
		// Adapter position 2 is the first comment row, after the pull and item headers.
		assertEquals("Lily", text(comments.getAdapter().getView(2, null, comments), R.id.user_name));

		v.findViewById(R.id.user_name).performClick();
		Intent owner = shadowOf(detail).getNextStartedActivity();
		assertEquals(UserItemInfoFragmentActivity.class.getName(), owner.getComponent().getClassName());
		// The owner screen gets the id of the collecting user, 3 in this data.
		assertEquals(3, owner.getIntExtra("userId", 0));
		v.findViewById(R.id.go_to_item_shop_text).performClick();
		Intent shop = shadowOf(detail).getNextStartedActivity();
		assertEquals(ItemWebActivity.class.getName(), shop.getComponent().getClassName());
		// The shop intent carries the whole ItemModel as a Serializable; only its outer URL is
		// compared.
		assertEquals(item.getString("outerUrl"), ((ItemModel) shop.getSerializableExtra("itemOuterUrl")).getOuterUrl());
	}

	@Test
	public void detailLoadsTheNextPageOfCommentsFromTheBottom() throws Exception {
		// Twenty added comments plus the one item 34 already has make 21, one more than the 20
		// comment rows of the first page.
		for (int i = 0; i < 20; i++) {
			backend("POST", "/api/comment/add?itemId=34&content=c" + i + "&sTime=1&uid=1");
		}
		VelsatroApplication app = (VelsatroApplication) RuntimeEnvironment.getApplication();
		// The detail screen reads its items from the application's list for its cascade type. The
		// all-items first page is therefore stored under 1 before the activity starts, and initPos
		// 0 picks item 34.
		app.updateItemList(1, new ItemServiceImpl(app).queryAllItemList(0, 1, 30));
		Intent intent = new Intent(app, ItemFragmentActivity.class).putExtra("initPos", 0)
				.putExtra("cascadeType", 1).putExtra("cascadeBmpTag", "AllItemInfosTabFragment");
		ItemFragmentActivity detail = Robolectric.buildActivity(ItemFragmentActivity.class, intent).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.item_list_view);
		// two headers (pull, item) and the footer around the comments
		waitForRows(comments, 20);
		// 23 = 20 comments + 2 headers + 1 footer.
		assertEquals(23, comments.getAdapter().getCount());
		// Clicking the footer at position 22 asks for the next comment page.
		comments.getAdapter().getView(22, null, comments).performClick();
		waitForRows(comments, 21);
		// The check is on the ListView's own count, 21 comments + 3 = 24, not just the adapter's.
		assertEquals(24, comments.getCount()); // the list view was told
		// page 2 holds the item's oldest comment
		assertEquals("Lily", text(comments.getAdapter().getView(22, null, comments), R.id.user_name));

		// a refresh with the list scrolled to the comments shows the newest one in the first row
		comments.setSelection(2);
		// Idling after setSelection(2) lays the list out with the first comment at the top before
		// the refresh.
		idle();
		// A new comment becomes the newest, so after the refresh its author must fill position 2.
		backend("POST", "/api/comment/add?itemId=34&content=new&sTime=1&uid=3");
		((PullToRefreshListView) comments).onRefresh();
		// getChildAt is relative to the first visible position, so position 2's row is found
		// wherever the list has scrolled.
		waitFor("newest comment on screen", () -> "Momo".equals(
				text(comments.getChildAt(2 - comments.getFirstVisiblePosition()), R.id.user_name)));
	}

	@Test
	public void userItemsListTheUsersItemsFromTheServer() throws Exception {
		// The user's id selects the items, and the name becomes the screen title.
		Intent intent = new Intent().putExtra("userId", 3).putExtra("userName", "Momo");
		UserItemInfoFragmentActivity user = Robolectric.buildActivity(UserItemInfoFragmentActivity.class, intent).setup().get();
		assertEquals("Momo", text(user.getWindow().getDecorView(), R.id.home_title_text));
		JSONArray items = backend("GET", "/api/item/user?userId=3&page=1&pageSize=30").getJSONArray("itemList");
		ListView list = (ListView) user.findViewById(R.id.item_list_view);
		waitForRows(list, items.length());
		// One header and one footer surround the items, so item i sits at adapter position i + 1.
		assertEquals(items.length() + 2, list.getAdapter().getCount());
		for (int i = 0; i < items.length(); i++) {
			assertEquals(items.getJSONObject(i).getString("title"),
					text(list.getAdapter().getView(i + 1, null, list), R.id.item_title));
		}
	}

	@Test
	public void aCommentRowReusedWhileItsAvatarLoadsShowsTheNewCommentersAvatar() throws Exception {
		// Opens item 1's detail and waits for four comments, using helpers from
		// VoiceAndMediaJobsTest.
		ItemFragmentActivity detail = VoiceAndMediaJobsTest.openDetail(1);
		VoiceAndMediaJobsTest.waitForComments(detail, 4);
		DetailCommentAdapter adapter = VoiceAndMediaJobsTest.comments(detail);
		BitmapImageCache.clearCache(detail); // the avatars are neither on disk
		BitmapImageCache.clearInstanceMap(); // nor in memory
		// The test watches this instance's _cache map, keyed by getHash of the image URL, for the
		// avatars the adapter loads.
		BitmapImageCache cache = BitmapImageCache.getInstance(detail, "ItemFragmentBitmapCache1");
		String first = BitmapImageCache.getHash(adapter.getItem(0).getUserImage());
		String second = BitmapImageCache.getHash(adapter.getItem(1).getUserImage());
		// Loading the second avatar first puts its bitmap in memory, so the later rebind to it can
		// be served at once.
		adapter.getView(1, null, null);
		waitFor("second avatar in memory", () -> cache._cache.containsKey(second));
		// Binding comment 0 starts the first avatar's load on this row.
		View row = adapter.getView(0, null, null);
		adapter.getView(1, row, null); // the row is reused before the first avatar is in
		// The first avatar arrives after the row shows comment 1 and must not replace its picture.
		waitFor("first avatar in memory", () -> cache._cache.containsKey(first));
		// settle lets worker threads finish, and idleFor moves the main looper's clock 200 ms so
		// delayed posts run as well.
		settle(100);
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		Drawable avatar = row.findViewById(R.id.user_img).getBackground();
		// Compared by identity: the row must show exactly the second commenter's cached bitmap.
		assertSame(cache._cache.get(second), ((BitmapDrawable) avatar).getBitmap());
	}

	@Test
	public void leavingTheDetailWhileTheOwnersAvatarFailsIsQuiet() throws Exception {
		// The detail screen reads its items from the application's list for type 5, so that list
		// is filled to match the intent below.
		VelsatroApplication app = (VelsatroApplication) RuntimeEnvironment.getApplication();
		app.updateItemList(5, new ItemServiceImpl(app).queryCollectItemList(0, 1, 30)); // the third is Momo's
		BitmapImageCache.clearCache(app);
		BitmapImageCache.clearInstanceMap();
		// With the server stopped, every image request fails.
		BackendServer.stop();
		// Holding the image pool's threads keeps the avatar load from starting before the activity
		// is set up.
		CountDownLatch images = hold(BitmapImageCache.originalThreadPool);
		try {
			ActivityController<ItemFragmentActivity> detail = Robolectric.buildActivity(ItemFragmentActivity.class,
					new Intent(app, ItemFragmentActivity.class).putExtra("initPos", 2).putExtra("cascadeType", 5)).setup();
			// Releasing the pool lets the queued avatar load run and fail.
			images.countDown();
			Thread.sleep(100); // the avatar's load fails at once; the default is due 200 ms later
			// The activity is torn down before its delayed default image is applied; the test
			// passes if nothing throws.
			detail.pause().stop().destroy();
			// Moving the clock 200 ms runs that delayed post after destruction.
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		} finally {
			// A second countDown has no effect, and it releases the pool even if setup threw;
			// restarting the server keeps later tests working.
			images.countDown();
			BackendServer.ensureStarted();
		}
	}

	/** Waits until the list holds at least this many rows besides its header and footer. */
	private static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Counts only data rows; for example, 23 adapter rows with two headers and one
				// footer give 20.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= rows;
			}
		});
	}
}
