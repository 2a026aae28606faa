/*
 * Feeds JSON replies directly into the adapters' static converters. It also drives FavoriteItemDB,
 * UserSharePrefUtil and UserServiceImpl with the application context, with no activity involved.
 * The checks pin down which replies count as failures, how item ids are offset for collected
 * items, and what the device keeps about likes and login.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.velsatro.android.db.FavoriteItemDB;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.service.impl.adapter.CategoryModelJsonAdapter;
import co.velsatro.android.service.impl.adapter.CommentModelJsonAdapter;
import co.velsatro.android.service.impl.adapter.ItemModelJsonAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the lists, likes and login rest on: how replies are read, what the device keeps. */
public class ReplyAndStoreRulesTest extends AppTestCase {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * ITEMS is one page holding item 42 with a single comment preview. The preview's content is a
	 * sound URL and its sTime is 2.
	 */
	private static final String ITEMS = "{\"hasNext\":true,\"itemList\":[{\"itemId\":42,\"title\":\"Lamp\","
			+ "\"cmts\":[{\"userId\":3,\"userName\":\"Momo\",\"content\":\"http://x/v.amr\",\"sTime\":2}]}]}";

	@Test
	public void failedOrUnreadableRepliesGiveNoListWhileAMissingResultCountsAsSuccess() {
		// An explicit result of 0, a non-JSON body, and a comment reply with result 2 all give
		// null.
		assertNull(ItemModelJsonAdapter.convertItemsJson(context, "{\"result\":0,\"itemList\":[]}", false));
		assertNull(ItemModelJsonAdapter.convertItemsJson(context, "connection_fail", false));
		assertNull(CommentModelJsonAdapter.convertCommentsJson("{\"result\":2}"));
		// a successful reply without its list
		assertNull(ItemModelJsonAdapter.convertItemsJson(context, "{\"result\":1}", false));
		// A reply with no result field counts as success, yet it still gives null when its list
		// field is missing. An empty object gives no categories.
		assertNull(CommentModelJsonAdapter.convertCommentsJson("{\"hasNext\":false}"));
		assertNull(CategoryModelJsonAdapter.convertCategoryJson("{}"));
		// convertRcJson is false for result 0 or an unreadable body. It is true for {}, because a
		// missing result is success.
		assertFalse(ItemModelJsonAdapter.convertRcJson("{\"result\":0}"));
		assertFalse(ItemModelJsonAdapter.convertRcJson("connection_fail"));
		assertTrue(ItemModelJsonAdapter.convertRcJson("{}"));
		// covertCollectJson returns null for result 0 even when t is present. With no result
		// field, it returns an object that carries key.
		assertNull(ItemModelJsonAdapter.covertCollectJson("{\"result\":0,\"t\":\"x\"}"));
		assertEquals("k", ItemModelJsonAdapter.covertCollectJson("{\"t\":\"tok\",\"key\":\"k\"}").getKey());

		// isHasNextPage comes from the reply's top-level hasNext.
		List<ItemModel> items = ItemModelJsonAdapter.convertItemsJson(context, ITEMS, false);
		assertTrue(items.get(0).isHasNextPage());
		// The preview's content becomes its sound path. Its hasNextPage stays false; it does not
		// take the page's hasNext of true.
		CommentModel preview = items.get(0).getCommentList().get(0);
		assertEquals("http://x/v.amr", preview.getSoundPath());
		assertEquals(3, preview.getUserId());
		assertFalse(preview.isHasNextPage());
		assertEquals(1, CommentModelJsonAdapter.convertCommentsJson("{\"hasNext\":true,\"commentList\":"
				+ "[{\"content\":\"a\"}]}").size());
	}

	@Test
	public void collectedItemsTakeTheIdOffsetAndTheirLikeIsLookedUpUnderIt() {
		// The like is stored under the offset id 100000042, not under 42.
		ItemModel liked = new ItemModel();
		liked.setItemId(100000042);
		FavoriteItemDB.getInstance(context).addOrUpdateFavoriteItem(liked);

		// With true, item 42 becomes 100000042, and isLike is looked up under that id, so it is
		// true. With false, the id stays 42 and no like is found.
		ItemModel collected = ItemModelJsonAdapter.convertItemsJson(context, ITEMS, true).get(0);
		assertEquals(100000042, collected.getItemId().intValue());
		assertTrue(collected.isLike());
		ItemModel plain = ItemModelJsonAdapter.convertItemsJson(context, ITEMS, false).get(0);
		assertEquals(42, plain.getItemId().intValue());
		assertFalse(plain.isLike());
	}

	@Test
	public void favouritesReportNewLikesKeepWholeItemsNewestFirstAndForgetUnlikes() {
		FavoriteItemDB db = FavoriteItemDB.getInstance(context);
		// An empty store reports isFavor false.
		assertFalse(db.isFavor());
		ItemModel first = item(1, "Wallet");
		ItemModel second = item(2, "Candle");
		// addOrUpdateFavoriteItem returns 0 for a new item and 1 when the id is already stored.
		// Item 2 is added once and then updated.
		assertEquals(0, db.addOrUpdateFavoriteItem(first));
		assertEquals(0, db.addOrUpdateFavoriteItem(second));
		assertEquals(1, db.addOrUpdateFavoriteItem(second));
		assertTrue(db.isFavor());

		// Items come back newest first, with their titles kept. The stored Wallet comes back with
		// isLike true, even though item() never set it.
		List<ItemModel> favourites = db.getFavoriteItems();
		assertEquals("Candle", favourites.get(0).getTitle());
		assertEquals("Wallet", favourites.get(1).getTitle());
		assertTrue(favourites.get(1).isLike());

		// deleteFavoriteItem returns 1 here. Afterwards only Candle remains.
		assertEquals(1, db.deleteFavoriteItem(first));
		assertFalse(db.isMyFavoriteItem(1));
		assertEquals(1, db.getFavoriteItems().size());
	}

	@Test
	public void loginNeedsAPositiveIdAndAFailedRegistrationKeepsTheOldOne() {
		UserServiceImpl users = new UserServiceImpl(context);
		UserSharePrefUtil prefs = UserSharePrefUtil.getInstance(context);
		// With no id set, and with id -3, isLogin is false.
		assertFalse(users.isLogin());
		prefs.setUserId(-3);
		assertFalse(users.isLogin());

		prefs.setUserId(5);
		// A reply that is not a Weibo user leaves the stored id 5 in place, so the user stays
		// logged in.
		users.regUserByPlatm("not a weibo user");
		assertEquals(5, prefs.getUserId());
		assertTrue(users.isLogin());
		// the current user also needs the Weibo nick
		assertNull(users.getCurrentUser());
	}

	private static ItemModel item(int id, String title) {
		ItemModel itemModel = new ItemModel();
		itemModel.setItemId(id);
		itemModel.setTitle(title);
		return itemModel;
	}
}
