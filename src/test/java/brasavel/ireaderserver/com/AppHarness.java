/*
 * Base for the app's Robolectric tests. Before each test it marks external storage as mounted and
 * starts the stub book server once per JVM. It also gives subclasses helpers that drive the app's
 * asynchronous work by idling the main looper, and that start the activities the app launches, as
 * the system would.
 */
package brasavel.ireaderserver.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowEnvironment;

import server.BookServer;

/**
 * What every test shares: the stub book server on 127.0.0.1:80 (books.example through the hosts
 * file), mounted external storage, and waiting for the app's threads and tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * System property key under which the started server is kept; its presence marks the server as
	 * already running across sandboxes.
	 */
	private static final String SERVER = "test.bookserver";

	/** Gives TabActivity its real TabHost back, so MainActivity's tabs are built for real. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Before
	public void mountStorageAndStartServer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Kept in the system properties, since each Robolectric sandbox loads this class anew.
		if (!System.getProperties().containsKey(SERVER)) {
			try {
				// The started server is stored as the property value, so any later test sees the
				// key and does not start a second server on port 80.
				System.getProperties().put(SERVER, BookServer.start(80));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs posted main-thread work, such as task results, before the
			// condition is checked, so a condition that already holds costs no sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				// The short sleep lets background threads make progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that an intent the app built names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// The intent must name an explicit component. The class is loaded by that name and
			// cast unchecked, so a wrong expected type fails with ClassCastException at the
			// caller's assignment.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and visible, as a real
			// launch would.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that the given one started last. */
	static <T extends Activity> T startNext(Activity from) {
		// Each call takes the intent off the shadow's queue, so a started intent is consumed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("no activity was started");
		return start(next);
	}
}
