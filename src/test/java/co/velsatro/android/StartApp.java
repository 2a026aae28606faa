/*
 * Runs the launcher against a started BackendServer under Robolectric's native graphics, on a
 * 360x640 dp xhdpi screen. It waits for the first page of items and then for the on-screen images.
 * It then prints every visible text and saves a PNG of the whole window. Unlike the other tests,
 * it does not extend AppTestCase and asserts nothing.
 */
package co.velsatro.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.velsatro.android.activity.HomeFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendServer;

/**
 * Starts the app as its users start it: the backend stand-in with its shipped data, then the
 * launcher activity under Robolectric. Prints the home screen's texts once the first page of items
 * is in, and writes target/home.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.ensureStarted();
		// The native graphics runtime looks up its JNI classes on first use; doing that here, on
		// the main thread, keeps it from happening first on an image-loading thread, where the
		// lookup can fail and abort the JVM.
		File warmUp = File.createTempFile("warm-up", ".png");
		FileOutputStream png = new FileOutputStream(warmUp);
		// Both directions are exercised on the main thread: compress writes a 1x1 PNG and
		// decodeFileDescriptor reads it back.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		FileInputStream in = new FileInputStream(warmUp);
		BitmapFactory.decodeFileDescriptor(in.getFD());
		in.close();
		HomeFragmentActivity home = Robolectric.setupActivity(HomeFragmentActivity.class);
		ListView items = (ListView) home.findViewById(R.id.pager).findViewById(R.id.item_list_view);
		// Runs the main looper every 100 ms for up to 30 seconds, stopping once the list has more
		// than 2 rows. If that never happens, the run carries on after the timeout without
		// failing.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (items.getCount() > 2) {
				break;
			}
			Thread.sleep(100);
		}
		// Lets the item images that are on screen arrive.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View root = home.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, which the qualifiers set.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root when run
		// through mvn.
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/home.png");
	}

	/**
	 * Walks the view tree depth first. A view that is not shown, or has no visible area on screen,
	 * is skipped together with its whole subtree. Empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
