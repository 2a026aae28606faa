/*
 * Drives liking and unliking one item three ways: from the user-items list, from the item detail,
 * and through ItemServiceImpl with no UI. Each change is checked in three places: the number on
 * screen, the like total the backend reports, and FavoriteItemDB on the device. Every backend
 * check goes through likes and waitForLikes, which fetch a list path with backend("GET", path) and
 * scan it for the item id. The tests rely on the backend's shipped data, where item 31 starts with
 * 10 likes.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.LoginActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.db.FavoriteItemDB;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.ItemServiceImpl;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Like and unlike from the list and the detail, and the rules they rest on. */
public class LikeJobsTest extends AppTestCase {
	/**
	 * There are 34 items in all: page one holds 30 and page two holds 4 at 30 per page. A page
	 * size of 40 therefore brings every item, including items 31 and 2, into one reply that likes
	 * can scan.
	 */
	private static final String ITEMS = "/api/item/all?page=1&pageSize=40";
	private static final String COLLECTS = "/api/collect/list?page=1&pageSize=30";

	@Test
	public void likeFromListAndUnlikeFromDetailAreStoredAndCounted() throws Exception {
		login();
		UserItemInfoFragmentActivity user = userItems();
		ListView list = (ListView) user.findViewById(R.id.item_list_view);
		// user 2's newest item is 31, liked 10 times
		View row = list.getAdapter().getView(1, null, list);
		// The row's like_num changes from 10 to 11 as soon as the box is clicked. The server's
		// count is checked separately by waitForLikes and is not inferred from the row.
		row.findViewById(R.id.like_box).performClick();
		assertEquals("11 " + user.getString(R.string.item_like), text(row, R.id.like_num));
		waitForLikes(ITEMS, 31, 11);
		assertTrue(FavoriteItemDB.getInstance(user).isMyFavoriteItem(31));

		// The click on the row starts the detail. Its Intent is taken from the shadow and used to
		// build ItemFragmentActivity, so the detail receives exactly the extras the list sent.
		row.performClick();
		ItemFragmentActivity detail = Robolectric.buildActivity(ItemFragmentActivity.class,
				shadowOf(user).getNextStartedActivity()).setup().get();
		// The detail's collect_text shows the bare number, without the item_like suffix the list
		// row adds.
		assertEquals("11", text(detail.getWindow().getDecorView(), R.id.collect_text));
		detail.findViewById(R.id.collect_btn).performClick();
		assertEquals("10", text(detail.getWindow().getDecorView(), R.id.collect_text));
		waitForLikes(ITEMS, 31, 10);
		assertFalse(FavoriteItemDB.getInstance(user).isMyFavoriteItem(31));
	}

	@Test
	public void withoutLoginLikesAndWeiboShareOpenLoginUnlessTheDeviceHoldsLikes() throws Exception {
		// There is no login() here, so every click below runs as a logged-out user.
		UserItemInfoFragmentActivity user = userItems();
		ListView list = (ListView) user.findViewById(R.id.item_list_view);
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.like_box).performClick();
		// assertLoginOpened takes the next started activity off the shadow, so each call accounts
		// for exactly one launch.
		assertLoginOpened(user);
		// A refused like leaves the row's count at 10.
		assertEquals("10 " + user.getString(R.string.item_like), text(row, R.id.like_num));
		row.performClick();
		ItemFragmentActivity detail = Robolectric.buildActivity(ItemFragmentActivity.class,
				shadowOf(user).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.collect_btn).performClick();
		assertLoginOpened(detail);
		assertEquals("10", text(detail.getWindow().getDecorView(), R.id.collect_text));
		shareToWeibo(detail);
		assertLoginOpened(detail);

		// a device that already holds a liked item (user 2's item 26) likes without login
		FavoriteItemDB.getInstance(user).addOrUpdateFavoriteItem((ItemModel) list.getAdapter().getItem(2));
		// Once FavoriteItemDB holds any item, a logged-out like goes through. No activity is
		// started, and the server's count for 31 moves from 10 to 11.
		row.findViewById(R.id.like_box).performClick();
		// getNextStartedActivity returns null here because nothing was started after the last
		// launch was taken.
		assertNull(shadowOf(user).getNextStartedActivity());
		waitForLikes(ITEMS, 31, 11);
		detail.findViewById(R.id.collect_btn).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
		waitForLikes(ITEMS, 31, 10);
		// but Weibo still needs the login
		shareToWeibo(detail);
		assertLoginOpened(detail);
		// The backend's Weibo status list is still empty, so the refused share posted nothing.
		assertEquals(0, backend("GET", "/sdk/weibo/statuses").getJSONArray("statuses").length());
	}

	@Test
	public void serverHearsOfNewLikesOnlyAndOfEveryUnlikeWithRawCollectedIds() throws Exception {
		ItemServiceImpl service = new ItemServiceImpl(RuntimeEnvironment.getApplication());
		// Page one starts at the newest item, so positions 0, 1 and 2 hold 34, 33 and 32, and
		// position 3 is item 31.
		ItemModel item = service.queryAllItemList(0, 1, 30).get(3);
		assertEquals(31, item.getItemId().intValue());
		// likeItem returns 0 for a like that is new on this device. The second call returns 1
		// because the item is already liked here.
		assertEquals(0, service.likeItem(item));
		waitForLikes(ITEMS, 31, 11);
		// already liked here: the server is not told again
		assertEquals(1, service.likeItem(item));
		assertEquals(1, service.unLikeItem(item));
		waitForLikes(ITEMS, 31, 10);
		// no longer liked here: the server is told all the same
		assertEquals(0, service.unLikeItem(item));
		waitForLikes(ITEMS, 31, 9);
		// After settling, a direct read shows 9 again, so no later request moved the count
		// further.
		settle(300);
		assertEquals(9, likes(ITEMS, 31));

		// collected item raw id 2 is 100000002 in the app and liked as 2 on /api/collect/like
		ItemModel collected = service.queryCollectItemList(0, 1, 30).get(2);
		// Collected ids carry an offset of 100000000, so raw id 2 becomes 100000002. Liking it
		// raises the collect list's raw id 2 to 6 likes, while the all-items item 2 stays at 14,
		// because they are different items that share a raw number.
		assertEquals(100000002, collected.getItemId().intValue());
		service.likeItem(collected);
		waitForLikes(COLLECTS, 2, 6);
		assertEquals(14, likes(ITEMS, 2));
	}

	/** User 2's items (31, 26, 21, 11, 6, 1) once listed. */
	private static UserItemInfoFragmentActivity userItems() throws Exception {
		// userId 2 selects whose items are listed. userName only sets what the screen shows.
		UserItemInfoFragmentActivity user = Robolectric.buildActivity(UserItemInfoFragmentActivity.class,
				new Intent().putExtra("userId", 2).putExtra("userName", "user 2")).setup().get();
		final ListView list = (ListView) user.findViewById(R.id.item_list_view);
		waitFor("user items", new Callable<Boolean>() {
			public Boolean call() {
				// The list holds eight rows for six items, so two rows are not items. Adapter
				// position 1 is item 31 and position 2 is item 26.
				return list.getAdapter().getCount() == 8;
			}
		});
		return user;
	}

	/**
	 * Choice 0 of the transmit dialog opens the Weibo box. weibo_share_btn then sends, or asks for
	 * login.
	 */
	private static void shareToWeibo(ItemFragmentActivity detail) {
		detail.findViewById(R.id.transmit_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		detail.findViewById(R.id.weibo_share_btn).performClick();
	}

	private static void assertLoginOpened(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * The method returns -1 when the item is absent from the reply, so waitForLikes never matches
	 * a missing item.
	 */
	private static int likes(String path, int itemId) throws Exception {
		JSONArray items = backend("GET", path).getJSONArray("itemList");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("itemId") == itemId) {
				return items.getJSONObject(i).getInt("likes");
			}
		}
		return -1;
	}

	/**
	 * The condition re-reads the backend on every check and compares the item's count exactly, so
	 * overshooting the expected count does not satisfy it.
	 */
	private static void waitForLikes(final String path, final int itemId, final int count) throws Exception {
		waitFor("item " + itemId + " liked " + count + " times", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return likes(path, itemId) == count;
			}
		});
	}
}
