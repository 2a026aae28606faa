/*
 * Opens item 34's detail the way the all-items list would, then walks the transmit dialog's four
 * choices: 0 Weibo box, 1 WeChat, 2 email, 3 clipboard. Each result is read where it lands. Weibo
 * and WeChat land in the backend's /sdk lists, email in the next started activity, and copy in the
 * clipboard and the latest toast. The second test drives the Weibo box's character counter.
 */
package co.velsatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.service.impl.ItemServiceImpl;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing an item from its detail, and the Weibo box's count. */
public class ShareJobsTest extends AppTestCase {

	@Test
	public void shareToWeiboWeChatEmailAndClipboard() throws Exception {
		login();
		ItemFragmentActivity detail = newestItemDetail();
		// With a page size of 1 the reply holds only the newest item, 34, the same item
		// newestItemDetail opens.
		JSONObject item = backend("GET", "/api/item/all?page=1&pageSize=1").getJSONArray("itemList").getJSONObject(0);
		String title = item.getString("title");
		// The expected link names item 34, the item the detail shows.
		String link = "http://www.shop.example/items/i34.html";

		share(detail, 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.weibo_share_box).getVisibility());
		// The Weibo box starts out holding only the item's title.
		assertEquals(title, text(detail, R.id.weibo_content_edit_text));
		detail.findViewById(R.id.weibo_share_btn).performClick();
		// The share count shows 5 on screen at once. The server's shares field reaching 5 is
		// checked separately below.
		assertEquals(detail.getString(R.string.item_weibo_shares, "5"), text(detail, R.id.weibo_share_times_text));
		waitForList("Weibo post", "/sdk/weibo/statuses", "statuses");
		JSONObject status = backend("GET", "/sdk/weibo/statuses").getJSONArray("statuses").getJSONObject(0);
		// The post's text is the title, buy_info, the link and at_velsatro, joined by single
		// spaces. Its url is the item's imgUrl.
		assertEquals(title + " " + detail.getString(R.string.buy_info) + " " + link + " "
				+ detail.getString(R.string.at_velsatro), status.getString("text"));
		assertEquals(item.getString("imgUrl"), status.getString("url"));
		waitFor("share counted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return backend("GET", "/api/item/all?page=1&pageSize=1").getJSONArray("itemList")
						.getJSONObject(0).getInt("shares") == 5;
			}
		});

		share(detail, 1);
		waitForList("WeChat message", "/sdk/wechat/messages", "messages");
		JSONObject message = backend("GET", "/sdk/wechat/messages").getJSONArray("messages").getJSONObject(0);
		// The WeChat message carries the link as its webpage and the title as its description.
		assertEquals(link, message.getString("webpage_url"));
		assertEquals(title, message.getString("description"));

		share(detail, 2);
		// Choice 2 starts an ACTION_SEND intent. Its subject is formatted with app_name, its body
		// with the title and link, and it carries an EXTRA_STREAM attachment.
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(detail.getString(R.string.share_by_email_title, detail.getString(R.string.app_name)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(detail.getString(R.string.share_by_email_content, title, link), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		share(detail, 3);
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts only the link on the clipboard, then shows copy_text_warn.
		assertEquals(link, clip.getText().toString());
		assertEquals(detail.getString(R.string.copy_text_warn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weiboBoxAllows110CharactersAndDisablesSharingPastThem() throws Exception {
		ItemFragmentActivity detail = newestItemDetail();
		share(detail, 0);
		EditText box = (EditText) detail.findViewById(R.id.weibo_content_edit_text);
		TextView count = (TextView) detail.findViewById(R.id.weibo_share_words_count_text);
		View shareBtn = detail.findViewById(R.id.weibo_share_btn);
		// The 111 characters give one string at the limit, 110 characters, and one just past it.
		char[] chars = new char[111];
		Arrays.fill(chars, 'a');

		box.setText(new String(chars, 0, 110));
		// The counter shows 110 minus the length. At 110 characters it shows 0 in black, and the
		// button stays enabled.
		assertEquals(detail.getString(R.string.item_weibo_word_count, "0"), count.getText().toString());
		assertEquals(detail.getResources().getColor(R.color.black), count.getCurrentTextColor());
		assertTrue(shareBtn.isEnabled());

		box.setText(new String(chars));
		// At 111 characters it shows -1 in red, and sharing is disabled.
		assertEquals(detail.getString(R.string.item_weibo_word_count, "-1"), count.getText().toString());
		assertEquals(detail.getResources().getColor(R.color.red), count.getCurrentTextColor());
		assertFalse(shareBtn.isEnabled());
	}

	/** The detail of item 34, opened as a list row opens it. */
	private static ItemFragmentActivity newestItemDetail() {
		VelsatroApplication app = (VelsatroApplication) RuntimeEnvironment.getApplication();
		// updateItemList(1, ...) stores page one, which the detail pages through. cascadeType 1 is
		// the same number, as in VoiceAndMediaJobsTest, and initPos 0 is item 34.
		app.updateItemList(1, new ItemServiceImpl(app).queryAllItemList(0, 1, 30));
		Intent intent = new Intent(app, ItemFragmentActivity.class).putExtra("initPos", 0)
				.putExtra("cascadeType", 1).putExtra("cascadeBmpTag", "AllItemInfosTabFragment");
		return Robolectric.buildActivity(ItemFragmentActivity.class, intent).setup().get();
	}

	private static void share(ItemFragmentActivity detail, int which) {
		detail.findViewById(R.id.transmit_btn).performClick();
		// Every call opens a new dialog, and getLatestAlertDialog picks the one just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private static String text(ItemFragmentActivity activity, int id) {
		// This overload reads the view from the activity's decor view, so views outside the
		// content area are found too.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void waitForList(String what, final String path, final String name) throws Exception {
		// The condition holds once the named array in the backend's reply has at least one entry.
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return backend("GET", path).getJSONArray(name).length() > 0;
			}
		});
	}
}
