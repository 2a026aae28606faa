/*
 * Base of the Robolectric tests. Before each test it makes sure the local backend server is
 * running and resets its data over HTTP. It offers helpers that poll conditions while draining the
 * main looper, read the server's JSON, block an image pool, and log in through the real login
 * screen. The app's background work runs on real threads, so every wait combines idle() with short
 * sleeps instead of relying on the paused looper alone.
 */
package co.velsatro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.velsatro.android.activity.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/**
 * Base of the tests: the backend stand-in runs with its shipped data, reset before each test; the
 * app's AsyncTasks and stand-in calls run on real threads, so tests wait while idling the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Server base URL, which can be overridden by a system property; backend() builds every
	 * request on it.
	 */
	protected static final String SERVER = System.getProperty("velsatro.server", "http://localhost:8765");

	@Before
	public void startBackend() throws Exception {
		BackendServer.ensureStarted();
		// Resetting before each test means every test starts from the shipped data, whatever
		// earlier tests changed.
		backend("POST", "/admin/reset");
	}

	protected static void idle() {
		// Runs every task queued on the main looper, where results posted from background threads
		// land.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked right after idling, so a result just posted is seen in the same
		// pass; the 20 ms sleep gives worker threads time to run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Fails with the message as an AssertionError, which callers such as waitItems may catch
		// and rethrow.
		assertTrue("timed out waiting for " + what, false);
	}

	/** Lets background work settle for a while (for things that must not happen). */
	protected static void settle(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			idle();
			Thread.sleep(20);
		}
	}

	/** Keeps the eight threads of a loader pool busy until the latch is counted down. */
	protected static CountDownLatch hold(ExecutorService pool) {
		final CountDownLatch latch = new CountDownLatch(1);
		// Eight tasks all wait on one latch, one per pool thread, so later work on the pool queues
		// until countDown.
		for (int i = 0; i < 8; i++) {
			pool.execute(() -> {
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
			});
		}
		return latch;
	}

	/** Reads what the backend stand-in keeps. */
	protected static JSONObject backend(String method, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
		conn.setRequestMethod(method);
		// Statuses of 400 and above are read from the error stream, so a failing call still yields
		// its JSON body instead of an exception.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		conn.disconnect();
		return new JSONObject(out.toString("UTF-8"));
	}

	/** Logs in as the app does it: LoginActivity, Weibo SSO, the Weibo user registered. */
	protected static void login() throws Exception {
		// The login screen finishing is what marks the login as done, hence waiting on
		// isFinishing.
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_box).performClick();
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
