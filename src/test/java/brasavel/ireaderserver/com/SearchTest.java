/*
 * Covers the search tab end to end. form() reaches SearchActivity the way a user does, through
 * MainActivity's X4 tab. search() fills the keyword and spinner, clicks search and takes the
 * result screen that the click started. names() reads the Book names out of the result list in
 * order. The empty-keyword case must toast and start nothing, while other keywords are checked
 * against the exact books the catalogue answers with.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import lib.Book;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 搜索 tab: the search form and its result list. */
@Config(shadows = AppHarness.RealTabActivity.class)
public class SearchTest extends AppHarness {
	/** The 搜索 tab's screen, started from MainActivity's tab intent. */
	private static SearchActivity form() {
		// Every call builds a new MainActivity, so each form starts from a first start of the app.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The condition reads ShadowDialog's latest dialog, so MainActivity must have shown one at
		// start.
		waitFor("the cache upgrade", () -> !ShadowDialog.getLatestDialog().isShowing());
		return start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag("X4")).getContentAsIntent());
	}

	/** Searches from the form and returns the started result screen once it has loaded. */
	private static SearchResultActivity search(SearchActivity form, String keyword, int category) {
		((TextView) form.findViewById(R.id.txtKeyword)).setText(keyword);
		((Spinner) form.findViewById(R.id.ddlCategory)).setSelection(category);
		form.findViewById(R.id.btnSearch).performClick();
		// startNext takes the activity that the click queued on the form.
		SearchResultActivity result = startNext(form);
		// loadingLayout is set to GONE for a match and for no match alike, so this wait ends in
		// both cases.
		waitFor("the results", () -> result.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		return result;
	}

	private static String[] names(SearchResultActivity result) {
		ListView list = result.findViewById(R.id.listBook);
		// The array is sized from the adapter, and getItemAtPosition then reads each row back as a
		// Book.
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((Book) list.getItemAtPosition(i)).BookName;
		return names;
	}

	@Test
	public void searchNeedsAKeywordAndListsMatchesOfTheChosenCategory() {
		SearchActivity form = form();
		// A click with the keyword still empty must only toast and start no result screen.
		form.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());

		// 0 is 不限; 6 is 外国作品 (wgzp), which holds 小王子 but not 小兵张嘎.
		assertArrayEquals(new String[] {"灌篮高手", "灌篮高手第1卷", "灌篮高手第2卷", "灌篮高手第3卷"},
				names(search(form, "灌篮", 0)));
		// With category 6 the keyword 小 keeps 小王子 only, although other books also hold 小.
		assertArrayEquals(new String[] {"小王子"}, names(search(form, "小", 6)));
	}

	@Test
	public void searchWithNoMatchShowsNoRecord() {
		// This keyword matches no book name in the catalogue.
		SearchResultActivity result = search(form(), "无此书名", 0);
		// search(...) waited for the loading view to go.
		assertEquals(View.VISIBLE, result.findViewById(R.id.txtNoRecord).getVisibility());
	}
}
