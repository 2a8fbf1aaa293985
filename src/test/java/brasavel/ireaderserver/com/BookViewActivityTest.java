/*
 * Tests BookViewActivity on 神雕侠侣: flipping pages by key, fling, tap and the jump menu, and
 * fetching a page again after it failed. Native graphics mode decodes the page pictures for real,
 * so the helpers can check that the shown page wears a bitmap as wide as the screen. Page pictures
 * are cached under CACHE, and tests delete page 6 there to force a fetch.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import lib.ExternalStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer of 神雕侠侣 (six pages), decoding its page pictures for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewActivityTest extends AppHarness {
	/**
	 * Cache folder of the book's page pictures on external storage, with one file per page named
	 * by its number.
	 */
	private static final String CACHE = "/Cache/Books/神雕侠侣/";
	private BookViewActivity view;
	private ViewFlipper flipper;

	/** Opens the book by id with the intent a tap on its BookListActivity row builds, until page 1 shows its picture. */
	private void open() {
		view = start(new Intent(RuntimeEnvironment.getApplication(), BookViewActivity.class)
				.putExtra("BookID", "7FEFF024-58CC-40D5-BE14-59D953F859B4"));
		flipper = view.findViewById(R.id.vfLayouter);
		// Waits for both the pages and page 1's picture, because the page views appear before
		// their pictures load.
		waitFor("page 1", () -> flipper.getChildCount() > 0 && pictured(1));
	}

	/** The displayed page is the given one and wears its picture, as big as the screen. */
	private boolean pictured(int page) {
		View shown = flipper.getCurrentView();
		// The tag holds the boxed page number, so equals compares it with the int; the width check
		// requires the picture to be scaled to the screen width.
		return shown.getTag().equals(page) && shown.getBackground() instanceof BitmapDrawable
				&& shown.getBackground().getIntrinsicWidth() == view.getResources().getDisplayMetrics().widthPixels;
	}

	/** Runs the last flip's out-animation to its end, as drawing frames would. */
	private void animate() {
		Animation out = flipper.getOutAnimation();
		long now = SystemClock.uptimeMillis();
		// Two transformations, one at now and one a second later, start the animation and then
		// pass its end, which completes it as a real frame would.
		out.getTransformation(now, new Transformation());
		out.getTransformation(now + 1000, new Transformation());
	}

	/** Chooses 跳转.. in the options menu and the given page in its dialog. */
	private void jump(int page) {
		view.openOptionsMenu();
		// Item 2 is the third menu entry, and its title is checked so that a reordered menu fails
		// here.
		MenuItem item = shadowOf(view).getOptionsMenu().getItem(2);
		assertEquals("跳转..", item.getTitle());
		view.onOptionsItemSelected(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter pages = dialog.getListView().getAdapter();
		assertEquals(6, pages.getCount());
		// The dialog lists one entry per page, so page n is item n - 1: page 6 is item 5.
		assertEquals("第" + page + "页", pages.getItem(page - 1));
		shadowOf(dialog).clickOnItem(page - 1);
		animate();
	}

	private static MotionEvent at(float x) {
		// A move event at x with y fixed at 300, used as the start and end points of flings and as
		// the tap point.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 300, 0);
	}

	@Test
	public void pagesFlipBySwipeTapKeysAndJump() {
		open();
		assertEquals("神雕侠侣", view.getTitle());
		assertEquals(6, flipper.getChildCount());

		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// Going left on page 1 stays on that page and shows a toast instead.
		assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
		assertEquals(1, flipper.getCurrentView().getTag());

		// Moving from x 400 to x 200 is a leftward fling, which goes forward to page 2.
		view.onFling(at(400), at(200), -1000, 0);
		animate();
		waitFor("page 2", () -> pictured(2));
		// A tap at x 200 also goes forward, here to page 3.
		view.onSingleTapUp(at(200));
		assertEquals(3, flipper.getCurrentView().getTag());
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(4, flipper.getCurrentView().getTag());
		// A rightward fling goes back, from page 4 to page 3.
		view.onFling(at(200), at(400), 1000, 0);
		assertEquals(3, flipper.getCurrentView().getTag());

		// Not cached, page 6 is fetched once its flip has ended.
		ExternalStorage.GetFile(CACHE + "6.jpg").delete();
		jump(6);
		waitFor("page 6", () -> pictured(6));
	}

	@Test
	public void aFailedPageIsFetchedAgainOnTap() {
		open();
		// Pages 2 and 3 are fetched ahead after page 1; let that end before the server fails.
		waitFor("pages 2 and 3", () -> ExternalStorage.GetDrawable(CACHE + "3.jpg") != null);
		ExternalStorage.GetFile(CACHE + "6.jpg").delete();
		// The book server reads its catalogue on each request: without one it answers 500.
		System.setProperty("bookserver.catalogue", "no-catalogue");
		try {
			jump(6);
			// The error page is marked by a view id equal to the error drawable's id.
			waitFor("the error picture", () -> flipper.getCurrentView().getId() == R.drawable.error);
		} finally {
			System.clearProperty("bookserver.catalogue");
		}
		// Now that the server answers again, a tap on the error page fetches the page again.
		view.onSingleTapUp(at(200));
		waitFor("page 6 fetched again", () -> pictured(6));
		// The id is checked again because the fetched page must not keep the error marker.
		assertTrue(flipper.getCurrentView().getId() != R.drawable.error);
	}
}
