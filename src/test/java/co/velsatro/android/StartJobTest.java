/*
 * Starts HomeFragmentActivity twice. The first start has BackendServer up and no cached
 * categories. The second has hand-written cached category JSON and the server stopped. Together
 * they show what the first start presents and that a later start takes its category list from
 * CategoryDB.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import co.velsatro.android.activity.HomeFragmentActivity;
import co.velsatro.android.db.CategoryDB;
import co.velsatro.android.model.CategoryModel;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** The launcher opens with its tabs and the category panel. */
public class StartJobTest extends AppTestCase {

	@Test
	public void firstStartOpensPanelAndCachesFetchedCategoriesForTheNextStart() throws Exception {
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		// The pager holds five pages.
		assertEquals(5, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
		// On the first start the category panel is open, and category_tip is toasted.
		assertEquals(View.VISIBLE, home.findViewById(R.id.category_layout).getVisibility());
		assertEquals(home.getString(R.string.category_tip), ShadowToast.getTextOfLatestToast());
		final ListView categories = (ListView) home.findViewById(R.id.category_list);
		// search row + "all" + the ten built-in categories
		assertEquals(12, categories.getCount());
		// The fetched categories are written to CategoryDB after the screen is up, so the test
		// waits for the JSON to appear.
		waitFor("categories cached", new Callable<Boolean>() {
			public Boolean call() {
				return CategoryDB.getInstance(RuntimeEnvironment.getApplication()).getCategoryJson() != null;
			}
		});

		// A later start shows the cached list, even when the server cannot be reached.
		CategoryDB.getInstance(RuntimeEnvironment.getApplication()).addOrUpdateCategories(0,
				"{\"categoryList\":[{\"cid\":5,\"name\":\"Living\"}]}");
		// The cache is overwritten with a single category. With the server stopped, the next start
		// can only show that one: the search row, all, and Living make 3 rows.
		BackendServer.stop();
		HomeFragmentActivity again = Robolectric.setupActivity(HomeFragmentActivity.class);
		// Settling lets any attempt to reach the server finish before the list is read.
		settle(500);
		// On a later start the panel stays closed.
		assertEquals(View.GONE, again.findViewById(R.id.category_layout).getVisibility());
		ListView cached = (ListView) again.findViewById(R.id.category_list);
		assertEquals(3, cached.getCount());
		// Position 2 comes after the search row and the all row.
		assertEquals("Living", ((CategoryModel) cached.getItemAtPosition(2)).getName());
	}
}
