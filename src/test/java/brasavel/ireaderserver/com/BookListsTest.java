/*
 * Tests the book lists reached from MainActivity's tabs against the stub server: paging a
 * category's list, the last-read tip, a book's child list, the 推荐 comic button, offline loads
 * abandoned by their screens, and BookManager's edge cases. Each test builds a fresh MainActivity,
 * starts a tab's activity from the tab's intent, and waits on the main looper until the loading
 * views disappear.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import lib.Book;
import lib.BookCategory;
import lib.BookManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 小人书, 推荐 and child book lists, the last-read tip, and BookManager's list rules. */
@Config(shadows = AppHarness.RealTabActivity.class)
public class BookListsTest extends AppHarness {
	/** The activity of MainActivity's tab with this tag, started from the tab's intent. */
	private static <T extends Activity> T tab(String tag) {
		// MainActivity opens a cache-upgrade dialog, and the tab starts only once that dialog is
		// no longer showing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the cache upgrade", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The tab spec's content is an intent, which is started here as the system would start it
		// when the tab is selected.
		return start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** The screen's book list once its loading view is gone. */
	private static ListView books(Activity screen) {
		// The loading view is gone once the list's load has ended, so the list is read only after
		// its rows are set.
		waitFor("the list", () -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		return screen.findViewById(R.id.listBook);
	}

	private static String name(ListView list, int position) {
		return ((Book) list.getItemAtPosition(position)).BookName;
	}

	/** Clicks the next-page footer and waits until its load has ended: the button is back, or the footer gone. */
	private static void nextPage(Activity screen) {
		// The next button sits directly in the footer, so its parent is the footer that is hidden
		// once no pages remain.
		View next = screen.findViewById(R.id.btnNext), footer = (View) next.getParent();
		next.performClick();
		waitFor("the next page", () -> next.getVisibility() == View.VISIBLE || footer.getVisibility() == View.GONE);
	}

	@Test
	public void categoryOpensItsBookListPageByPage() {
		CategoryActivity categories = tab("X3");
		ListView list = categories.findViewById(R.id.listCategory);
		// GetCategoryList yields twelve categories, and index 1 is 武侠传奇.
		assertEquals(12, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("武侠传奇", ((TextView) row.findViewById(R.id.txtCategoryItem)).getText().toString());
		list.performItemClick(row, 1, 1);

		BookListActivity wxcq = startNext(categories);
		assertEquals("武侠传奇", wxcq.getTitle().toString());
		ListView books = books(wxcq);
		// The footer is subtracted so that only book rows count: the first page holds 10 books.
		assertEquals(10, books.getAdapter().getCount() - books.getFooterViewsCount());
		assertEquals("射雕英雄传", name(books, 0));
		nextPage(wxcq);
		// The second page adds 3 books, 10 + 3 = 13, so index 12 is its last book.
		assertEquals(13, books.getAdapter().getCount() - books.getFooterViewsCount());
		assertEquals("白马啸西风", name(books, 12));
		nextPage(wxcq);
		// A third page finds nothing, and the activity reports that in a toast.
		assertEquals("已无更多内容", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastReadTipReopensTheBookAtItsPage() {
		CategoryActivity categories = tab("X3");
		// No book is recorded yet, so onResume hides the tip.
		assertEquals(View.GONE, categories.findViewById(R.id.txtLastReadTip).getVisibility());
		// As BookViewActivity records the page it shows (神雕侠侣, six pages).
		Book.GetBookById("7FEFF024-58CC-40D5-BE14-59D953F859B4").SetFlagLastReadBook(categories, 3);
		// A fresh tab runs onResume again, which now finds the recorded book.
		categories = tab("X3");
		TextView tip = categories.findViewById(R.id.txtLastReadTip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("上次阅读：神雕侠侣 第3页", tip.getText().toString());
		tip.performClick();

		ViewFlipper flipper = startNext(categories).findViewById(R.id.vfLayouter);
		waitFor("the book's pages", () -> flipper.getChildCount() > 0);
		// The viewer tags each page view with its number, so the tip's page 3 is the page shown.
		assertEquals(3, flipper.getCurrentView().getTag());
	}

	@Test
	public void bookWithChildBooksOpensItsChildList() {
		RecommandActivity recommand = tab("X1");
		ListView list = books(recommand);
		assertEquals("射雕英雄传", name(list, 0));
		// The first recommended book has child books, so clicking it opens a child list rather
		// than the viewer.
		list.performItemClick(null, 0, 0);

		ListView children = books(startNext(recommand));
		// Two children, the first and second parts, in that order.
		assertEquals(2, children.getAdapter().getCount());
		assertEquals("射雕英雄传上集", name(children, 0));
		assertEquals("射雕英雄传下集", name(children, 1));
	}

	@Test
	public void recommandListsItsBooksAndItsComicButtonOpensSlamDunk() {
		RecommandActivity recommand = tab("X1");
		// The recommended list holds five books.
		assertEquals(5, books(recommand).getAdapter().getCount());
		recommand.findViewById(R.id.btnComic).performClick();

		ChildBookListActivity comic = startNext(recommand);
		assertEquals("灌篮高手", comic.getTitle().toString());
		ListView volumes = books(comic);
		assertEquals(3, volumes.getAdapter().getCount());
		assertEquals("灌篮高手第1卷", name(volumes, 0));
	}

	@Test
	public void listsLeftBeforeTheirLoadFailsOfflineShowNoDialog() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The book server reads its catalogue on each request: without one it answers 500.
		System.setProperty("bookserver.catalogue", "no-catalogue");
		try {
			// Each screen is only created and then finished before its load ends. The load still
			// fails, with no network and a 500 answer, and no alert dialog may appear for the
			// finished screen.
			for (Class<? extends Activity> type : List.of(ChildBookListActivity.class, SearchResultActivity.class,
					RecommandActivity.class, Top10Activity.class)) {
				// Both extras go on every intent, so each screen type finds the one it reads.
				Intent intent = new Intent(app, type).putExtra("BookID", "x").putExtra("keyword", "灌篮");
				Activity screen = Robolectric.buildActivity(type, intent).create().get();
				screen.finish();
				waitFor("the failed load", () -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
				// The simple name labels the assertion, which names the screen that showed a
				// dialog.
				assertNull(type.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog());
			}
		} finally {
			// Cleared in finally, so later tests get the catalogue back even when this one fails.
			System.clearProperty("bookserver.catalogue");
		}
	}

	@Test
	public void bookManagerListRules() {
		// The server answers 404 for an unknown book.
		assertNull(BookManager.GetChildBooks("00000000-0000-0000-0000-000000000000"));
		// Null arguments throw NullPointerException rather than returning an empty result.
		assertThrows(NullPointerException.class, () -> BookManager.SearchBook(null, null));
		// Page 0 asks for page 1, where the server refuses page 0.
		BookCategory wxcq = BookCategory.GetCategoryList().get(1);
		assertEquals("射雕英雄传", BookManager.GetBookListByCategory(wxcq, 0).get(0).BookName);
	}
}
