/*
 * Drives the home screen's four tabs against the local backend. The tests cover all items with
 * paging, refresh and a saved first page; category and keyword filters; topics; the two-column hot
 * list with scrolling and pulling; the collection tab; favourites; and the quit dialog. Private
 * helpers reach a tab through the ViewPager's TabPagerAdapter by index: 0 all items, 1 topics, 2
 * hot, 3 collection, as the tests use them. They read item ids from list rows and wait until a
 * list holds given ids, since network results arrive on background threads and every check goes
 * through waitFor or settle.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.MyFavoriteActivity;
import co.velsatro.android.activity.TopicItemInfoFragmentActivity;
import co.velsatro.android.activity.adapter.pager.TabPagerAdapter;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.db.CategoryDB;
import co.velsatro.android.db.TopicDB;
import co.velsatro.android.model.CategoryModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.ui.control.PullDownRefreshView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stub.backend.BackendServer;

/** The home screen's lists, my favourites and quitting. */
public class HomeListsJobsTest extends AppTestCase {

	@Test
	public void allItemsPageMoreRefreshAndSavedFirstPage() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		final ListView list = list(home, 0);
		// Page 1 holds 30 items, starting with id 34.
		waitItems(list, 30, 34);
		// Position 1 is the first item, after the header row.
		final View row = row(list, 1);
		assertEquals("钱包 Leather Wallet", text(row, R.id.item_title));
		assertEquals("¥159.00", text(row, R.id.item_price));
		assertEquals("8 likes", text(row, R.id.like_num));
		assertEquals("Lily", text(row, R.id.user_name));
		// The image counts as loaded only once it is a bitmap of the expected width, not a
		// placeholder.
		waitFor("item image", new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = ((ImageView) row(list, 1).findViewById(R.id.item_big_img)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 150;
			}
		});

		// the footer: fetch the next page
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// The second page adds the remaining 4 items for 34 in all, with the first id unchanged.
		waitItems(list, 34, 34);

		// The like changes only the server's count, so seeing 9 likes after the pull proves page 1
		// was fetched again.
		backend("POST", "/api/item/like?itemId=34");
		pullDown(list);
		waitFor("refreshed page 1", new Callable<Boolean>() {
			public Boolean call() {
				return ids(list).size() == 30 && "9 likes".equals(text(row(list, 1), R.id.like_num));
			}
		});

		// switching tabs twice saves tab 0; a new start shows it without asking the server
		home.findViewById(R.id.topic_tab).performClick();
		home.findViewById(R.id.hot_item_tab).performClick();
		// This like raises the server's count to 10, so the 9 still shown after settle(300) proves
		// the saved page was used.
		backend("POST", "/api/item/like?itemId=34");
		ListView again = list(Robolectric.setupActivity(HomeFragmentActivity.class), 0);
		waitItems(again, 30, 34);
		// Leaves time for any fetch that should not happen to land before the check.
		settle(300);
		assertEquals("9 likes", text(row(again, 1), R.id.like_num));
	}

	@Test
	public void categoryFilterOnAllItemsAndOnCollection() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		// Categories come from the server and are stored in CategoryDB; picking one needs them
		// loaded first.
		waitFor("categories", new Callable<Boolean>() {
			public Boolean call() {
				return CategoryDB.getInstance(RuntimeEnvironment.getApplication()).getCategoryJson() != null;
			}
		});
		idle();
		// Category 5 on all items gives ids 23, 13 and 4 in this data, and the category name
		// becomes the title.
		pickCategory(home, 5);
		waitIds(list(home, 0), 23, 13, 4);
		assertEquals("家居 COOL LIVING", text(home.getWindow().getDecorView(), R.id.home_title_text));

		// The collection tab filters its own list, so the same category there yields collected
		// ids.
		openCollection(home);
		pickCategory(home, 5);
		waitIds(list(home, 3), 100000003, 100000001);
	}

	@Test
	public void keywordSearchOnAllItemsAndOnCollectionEmptyDoesNothing() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		waitItems(list(home, 0), 30, 34);
		String title = text(home.getWindow().getDecorView(), R.id.home_title_text);
		// A blank keyword must leave the title, the open category panel and the 30 items
		// unchanged.
		search(home, "  ");
		// Gives a search that should not have started time to return before the checks.
		settle(300);
		assertEquals(title, text(home.getWindow().getDecorView(), R.id.home_title_text));
		assertEquals(View.VISIBLE, home.findViewById(R.id.category_layout).getVisibility());
		assertEquals(30, ids(list(home, 0)).size());

		search(home, "cu");
		waitIds(list(home, 0), 24, 13, 10);
		// A keyword search shows the keyword itself as the title.
		assertEquals("cu", text(home.getWindow().getDecorView(), R.id.home_title_text));

		openCollection(home);
		search(home, "ca");
		waitIds(list(home, 3), 100000003, 100000002);
	}

	@Test
	public void topicsListOpensTheTopicsItems() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		home.findViewById(R.id.topic_tab).performClick();
		final ListView topics = list(home, 1);
		waitFor("topics", new Callable<Boolean>() {
			public Boolean call() {
				return topics.getCount() == 6;
			}
		});
		// The fetched topics are also stored in TopicDB.
		assertNotNull(TopicDB.getInstance(home).getTopicsJson());
		// performItemClick fires the list's item click listener at position 3, which starts the
		// topic screen.
		topics.performItemClick(null, 3, topics.getItemIdAtPosition(3));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(TopicItemInfoFragmentActivity.class.getName(), intent.getComponent().getClassName());

		TopicItemInfoFragmentActivity topic = Robolectric
				.buildActivity(TopicItemInfoFragmentActivity.class, intent).setup().get();
		assertEquals("她的梳妆台", text(topic.getWindow().getDecorView(), R.id.home_title_text));
		// The topic's items are checked by id in list order.
		waitIds((ListView) topic.findViewById(R.id.item_list_view), 34, 26, 22, 14, 10, 2);
	}

	@Test
	public void hotItemsInTwoColumnsMorePagesAndDetail() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		home.findViewById(R.id.hot_item_tab).performClick();
		final View hot = tab(home, 2);
		final ViewGroup left = (ViewGroup) hot.findViewById(R.id.left_image_channel_box);
		final ViewGroup right = (ViewGroup) hot.findViewById(R.id.right_image_channel_box);
		waitFor("hot page 1", new Callable<Boolean>() {
			public Boolean call() {
				// The hot list spreads its items over two column views, so the 30 of page 1 are
				// counted across both.
				return left.getChildCount() + right.getChildCount() == 30;
			}
		});
		// Ensures the split really places items in the right column too.
		assertTrue(right.getChildCount() > 0);
		assertEquals("20 likes", likeText(left.getChildAt(0)));
		View more = hot.findViewById(R.id.load_more_box);
		more.performClick();
		waitFor("hot page 2", new Callable<Boolean>() {
			public Boolean call() {
				return left.getChildCount() + right.getChildCount() == 34;
			}
		});
		// After the second page, 34 in all, the load-more box is hidden.
		assertEquals(View.GONE, more.getVisibility());

		// scrolled down to the end and back, every picture keeps a live bitmap
		View scroll = hot.findViewById(R.id.items_scroll_view);
		// Scrolls to the left column's height, then back to the top, with an ACTION_UP after each
		// scroll as a lifting finger would send.
		for (int y : new int[] {left.getHeight(), 0}) {
			scroll.scrollTo(0, y);
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			settle(500);
			assertLiveBitmaps(left);
			assertLiveBitmaps(right);
		}

		// a slow pull, a pixel at a time, still moves the content down
		PullDownRefreshView pull = (PullDownRefreshView) hot.findViewById(R.id.pull_down_scroll_view);
		// Sixty moves of one pixel, from y 100 to 160; the content must still move at least 25 px,
		// so small steps are not lost.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 101; y <= 160; y++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertTrue("pulled " + pull.getChildAt(1).getTop(), pull.getChildAt(1).getTop() >= 25);
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 160, 0));

		// a refresh replaces the columns' items; a failed one closes the header and keeps them
		home.findViewById(R.id.refresh_btn).performClick();
		waitFor("hot page 1 again", () -> left.getChildCount() + right.getChildCount() == 30);
		// Stopping the server makes the next refresh fail.
		BackendServer.stop();
		try {
			home.findViewById(R.id.refresh_btn).performClick();
			// The load-more box showing again marks the failed refresh as handled.
			waitFor("failed refresh", () -> more.getVisibility() == View.VISIBLE);
			// The header must be closed and pulling still enabled, so the user can try again.
			assertEquals(PullDownRefreshView.STATE_CLOSE, pull.getState());
			assertTrue(pull.isEnable());
		} finally {
			// Restarting in finally keeps later tests working even if an assertion failed.
			BackendServer.ensureStarted();
		}

		left.getChildAt(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ItemFragmentActivity.class.getName(), intent.getComponent().getClassName());
		// The detail opens at position 0 with cascadeType 2, and the application holds the 30
		// items of the refreshed page under that type.
		assertEquals(2, intent.getIntExtra("cascadeType", 0));
		assertEquals(0, intent.getIntExtra("initPos", -1));
		assertEquals(30, ((VelsatroApplication) home.getApplication()).getItemList(2).size());
	}

	@Test
	public void leavingTheHomeScreenBeforeItsListsComeBackIsQuiet() throws Exception {
		// a keyword without items and a refresh of the hot list: their replies are in, not yet
		// handed to the lists
		ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		search(home.get(), "no such thing");
		home.get().findViewById(R.id.hot_item_tab).performClick();
		home.get().findViewById(R.id.refresh_btn).performClick();
		// The sleep lets the replies arrive before teardown; the test passes if handing them over
		// afterwards throws nothing.
		Thread.sleep(300);
		home.pause().stop().destroy();
		settle(300);

		// topics pulled from an unreachable server come back empty
		ActivityController<HomeFragmentActivity> again = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		again.get().findViewById(R.id.topic_tab).performClick();
		waitFor("topics", () -> list(again.get(), 1).getCount() == 6);
		BackendServer.stop();
		try {
			// With the server stopped, the pull starts a fetch that fails and returns after
			// destroy.
			pullDown(list(again.get(), 1));
			Thread.sleep(300);
			again.pause().stop().destroy();
			settle(300);
		} finally {
			BackendServer.ensureStarted();
		}
	}

	@Test
	public void collectionTabListsCollectedItemsWithOffsetIds() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		// openCollection already waits for the four collected ids.
		openCollection(home);
		ListView list = list(home, 3);
		assertEquals("瑜伽垫 Yoga Mat", text(row(list, 1), R.id.item_title));
		assertEquals("0 likes", text(row(list, 1), R.id.like_num));
		// The collection shows ids 100000004 to 100000001, where the detail test's comment names
		// raw ids 4 to 1.
		assertEquals(Arrays.asList(100000004, 100000003, 100000002, 100000001), ids(list));
	}

	@Test
	public void myFavoritesListItemsLikedOnThisDevice() throws Exception {
		// login() runs before the home screen opens.
		login();
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		ListView list = list(home, 0);
		waitItems(list, 30, 34);
		// Likes the first two rows; the first goes from 8 to 9 on screen at once.
		row(list, 1).findViewById(R.id.like_box).performClick();
		row(list, 2).findViewById(R.id.like_box).performClick();
		assertEquals("9 likes", text(row(list, 1), R.id.like_num));
		waitFor("likes reach the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polls the server's first two items until both likes are counted, 9 and 2.
				JSONArray top = backend("GET", "/api/item/all?page=1&pageSize=2").getJSONArray("itemList");
				return top.getJSONObject(0).getInt("likes") == 9 && top.getJSONObject(1).getInt("likes") == 2;
			}
		});

		MyFavoriteActivity favorites = Robolectric.setupActivity(MyFavoriteActivity.class);
		final ViewGroup left = (ViewGroup) favorites.findViewById(R.id.left_image_channel_box);
		final ViewGroup right = (ViewGroup) favorites.findViewById(R.id.right_image_channel_box);
		waitFor("favourites", new Callable<Boolean>() {
			public Boolean call() {
				return left.getChildCount() == 1 && right.getChildCount() == 1;
			}
		});
		// Which liked item lands in which column is not fixed, so the like texts are compared as a
		// set.
		assertEquals(new HashSet<String>(Arrays.asList("9 likes", "2 likes")),
				new HashSet<String>(Arrays.asList(likeText(left.getChildAt(0)), likeText(right.getChildAt(0)))));
		assertEquals("My likes", text(favorites.getWindow().getDecorView(), R.id.home_title_text));
	}

	@Test
	public void backAsksToQuitNoKeepsYesStopsMediaAndEnds() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		// Back opens a confirm dialog instead of finishing.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit Velsatro?", shadowOf(dialog).getTitle().toString());
		// The negative button closes the dialog and keeps the screen and the process.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Yes must stop MediaService and kill the process, which Robolectric records instead of
		// doing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MediaService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private static View tab(HomeFragmentActivity home, int i) {
		return ((TabPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getItem(i)
				.getView();
	}

	private static ListView list(HomeFragmentActivity home, int i) {
		return (ListView) tab(home, i).findViewById(R.id.item_list_view);
	}

	/** The row of a list position, laid out on screen. */
	private static View row(ListView list, int position) {
		// getChildAt counts only laid-out rows, so the position is shifted by the first visible
		// one; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The ids of the items a list holds, without its header and footer. */
	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Header and footer rows hold no ItemModel and are skipped.
			if (o instanceof ItemModel) {
				ids.add(((ItemModel) o).getItemId());
			}
		}
		return ids;
	}

	private static void waitIds(final ListView list, final Integer... expected) throws Exception {
		waitItems(list, expected.length, expected);
	}

	/** Waits until the list holds count items, starting with the given ids. */
	private static void waitItems(final ListView list, final int count, final Integer... first)
			throws Exception {
		try {
			waitFor("items", new Callable<Boolean>() {
				public Boolean call() {
					List<Integer> ids = ids(list);
					// && checks the size first, so subList runs only once the list holds count
					// ids, which is never fewer than first.
					return ids.size() == count
							&& ids.subList(0, first.length).equals(Arrays.asList(first));
				}
			});
		} catch (AssertionError e) {
			// Replaces the timeout's message with the expected and the actual ids.
			throw new AssertionError("expected " + count + " " + Arrays.toString(first) + ", got " + ids(list));
		}
		// A final idle lets the rows bind before the caller reads them.
		idle();
	}

	private static void openCollection(HomeFragmentActivity home) throws Exception {
		home.findViewById(R.id.favorite_item_tab).performClick();
		waitIds(list(home, 3), 100000004, 100000003, 100000002, 100000001);
	}

	private static void pickCategory(HomeFragmentActivity home, int cid) {
		// Opens the category panel by clicking the title when it is hidden.
		if (home.findViewById(R.id.category_layout).getVisibility() != View.VISIBLE) {
			home.findViewById(R.id.home_title_layout).performClick();
			idle();
		}
		ListView categories = (ListView) home.findViewById(R.id.category_list);
		// The loop starts at position 1, leaving out the list's first row.
		for (int p = 1; p < categories.getCount(); p++) {
			if (((CategoryModel) categories.getItemAtPosition(p)).getCid() == cid) {
				categories.performItemClick(null, p, categories.getItemIdAtPosition(p));
				return;
			}
		}
		throw new AssertionError("no category " + cid);
	}

	private static void search(HomeFragmentActivity home, String keyword) {
		if (home.findViewById(R.id.category_layout).getVisibility() != View.VISIBLE) {
			home.findViewById(R.id.home_title_layout).performClick();
			idle();
		}
		EditText edit = (EditText) home.findViewById(R.id.category_edit);
		edit.setText(keyword);
		// IME_ACTION_SEARCH triggers the search as the keyboard's search key would.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The like count under a picture of a two-column list. */
	private static String likeText(View box) {
		// The second child holds the like text; the first is the image that assertLiveBitmaps
		// reads.
		return ((TextView) ((ViewGroup) box).getChildAt(1)).getText().toString();
	}

	private static void assertLiveBitmaps(ViewGroup column) {
		for (int i = 0; i < column.getChildCount(); i++) {
			Drawable d = ((ImageView) ((ViewGroup) column.getChildAt(i)).getChildAt(0)).getDrawable();
			// A recycled bitmap still on screen throws when drawn, so every box must show a live
			// one.
			assertFalse("recycled bitmap in box " + i,
					d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().isRecycled());
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Thirteen moves of 50 px, from y 50 to 650, before the finger lifts.
		for (int y = 50; y <= 650; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
	}
}
