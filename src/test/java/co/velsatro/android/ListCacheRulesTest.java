/*
 * Checks when ItemServiceImpl, TopicServiceImpl and CategoryServiceImpl write their device caches
 * and when they read them. BackendServer is stopped and restarted between calls, and each result
 * shows whether it came from the server, from the cache, or from neither.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.velsatro.android.db.CategoryDB;
import co.velsatro.android.db.TopicDB;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.CategoryServiceImpl;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.service.impl.TopicServiceImpl;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/** The cache rules of the item, topic and category services, with the server reachable or not. */
public class ListCacheRulesTest extends AppTestCase {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onlyAUsableFirstPageReplacesTheItemCache() throws Exception {
		ItemServiceImpl items = new ItemServiceImpl(app);
		// Before any fetch, the cached list of type 1 is empty rather than null.
		List<ItemModel> none = items.queryCacheItemList(1, 0);
		assertTrue(none != null && none.isEmpty());

		// Page one returns 30 items and page two returns 4, so there are 34 items in all.
		assertEquals(30, items.queryAllItemList(0, 1, 30).size());
		// Page two does not replace the cache. The cached list read below still holds page one's
		// 30 items, starting with item 34.
		assertEquals(4, items.queryAllItemList(5, 2, 30).size());
		BackendServer.stop();
		// With the server stopped, the fetch returns null, and the cache keeps page one.
		assertNull(items.queryAllItemList(0, 1, 30));

		List<ItemModel> cached = items.queryCacheItemList(1, 0);
		assertEquals(30, cached.size());
		assertEquals(34, cached.get(0).getItemId().intValue());

		// type 4 is the items liked on this device
		items.likeItem(cached.get(1));
		// Cached position 1 is item 33. Liking it while the server is down still puts it in type
		// 4's list.
		List<ItemModel> liked = items.queryCacheItemList(4, 0);
		assertEquals(1, liked.size());
		assertEquals(33, liked.get(0).getItemId().intValue());
	}

	@Test
	public void topicsAndCategoriesReadTheCacheThenTheServerAndFallBackToEmpty() throws Exception {
		TopicServiceImpl topics = new TopicServiceImpl(app);
		CategoryServiceImpl categories = new CategoryServiceImpl(app);
		BackendServer.stop();
		// With nothing cached and no server, both services return empty lists, not null, and store
		// no JSON.
		assertTrue(topics.queryTopics(true).isEmpty());
		assertTrue(categories.queryAppCategory(true).isEmpty());
		assertNull(TopicDB.getInstance(app).getTopicsJson());
		assertNull(CategoryDB.getInstance(app).getCategoryJson());

		BackendServer.ensureStarted();
		// Once the server is back, 4 topics and 10 categories are fetched and their JSON is
		// stored.
		assertEquals(4, topics.queryTopics(true).size());
		assertEquals(10, categories.queryAppCategory(true).size());
		assertNotNull(TopicDB.getInstance(app).getTopicsJson());
		assertNotNull(CategoryDB.getInstance(app).getCategoryJson());

		BackendServer.stop();
		// With false, the stored JSON is not used: the calls come back empty offline even though
		// the cache is full. With true, they return the cached 4 and 10.
		assertTrue(topics.queryTopics(false).isEmpty());
		assertTrue(categories.queryAppCategory(false).isEmpty());
		assertEquals(4, topics.queryTopics(true).size());
		assertEquals(10, categories.queryAppCategory(true).size());
	}
}
