/*
 * Tests the 漫画 tab's ComicListActivity against the stub server's 25 comics of type 暴走漫画: loading
 * pages of ten through the list's footer, a refresh that puts newer comics on top, opening one
 * comic's picture, and a failed page. Counts include the XListView header and footer, so ten
 * comics make twelve items. ComicImage's cache fallback is tested directly.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import controllers.ComicImage;

import java.util.List;

import me.maxwin.view.XListView;

import models.ComicImageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The 漫画 tab: comics of type 暴走漫画 (25 of them), ten a page, and one comic's picture. */
@Config(shadows = AppHarness.RealTabActivity.class)
public class ComicsTest extends AppHarness {
	private static String title(XListView list, int row) {
		// Row 0 is the list's pull-to-refresh header.
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.news_title)).getText().toString();
	}

	@Test
	public void listLoadsMoreRefreshesAndOpensAComic() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ComicListActivity comics = start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag("MHX1")).getContentAsIntent());
		XListView list = comics.findViewById(R.id.listImage);
		// The count holds the header and the load-more footer too.
		waitFor("the first page", () -> list.getCount() == 12);
		assertEquals("暴走漫画第1话", title(list, 0));
		assertEquals("暴走漫画第10话", title(list, 9));

		// Position 11 is the load-more footer: the header is at 0 and ten comics fill 1 to 10.
		list.getAdapter().getView(11, null, list).performClick();
		// A refresh while the next page loads is dropped, and skips no page.
		comics.onRefresh();
		// Twenty comics plus the header and footer make 22, and that exact count shows the refresh
		// added nothing.
		waitFor("the next page", () -> list.getCount() == 22);
		assertEquals("暴走漫画第20话", title(list, 19));

		comics.onRefresh();
		// The refresh puts the five comics beyond 20 on top: 22 + 5 = 27, newest 第25话 first, which
		// moves 第1话 to row 5.
		waitFor("a page on top", () -> list.getCount() == 27);
		assertEquals("暴走漫画第25话", title(list, 0));
		assertEquals("暴走漫画第1话", title(list, 5));

		// Position 1 is the first comic after the header, 第25话.
		list.getAdapter().getView(1, null, list).performClick();
		ComicDetailActivity detail = startNext(comics);
		assertEquals("暴走漫画第25话", detail.getTitle());
		// The detail intent carries the picture's URL in its Image extra.
		assertEquals("http://books.example/android/v5_0/comicpic.ashx?id=1025", detail.getIntent().getStringExtra("Image"));
		ImageView picture = detail.findViewById(R.id.imagePhoto);
		waitFor("the picture", () -> picture.getDrawable() != null);

		// Page 3, which no cache holds, fails: the list stays as it is and may load again.
		System.setProperty("bookserver.catalogue", "no-catalogue");
		try {
			// Position 26 is the footer after the header and 25 comics.
			TextView more = (TextView) list.getAdapter().getView(26, null, list);
			more.performClick();
			// The footer text returning to 加载更多 marks the load as over, while the count stays 27.
			waitFor("the failed page", () -> "加载更多".contentEquals(more.getText()));
			assertEquals(27, list.getCount());
		} finally {
			System.clearProperty("bookserver.catalogue");
		}
	}

	@Test
	public void comicListFallsBackToItsCacheWhenTheServerFails() {
		// This first, successful call fills the cache that the failing call then reads.
		List<ComicImageInfo> online = ComicImage.GetImagesByType("暴走漫画", 1);
		// The book server reads its catalogue on each request: without one it answers 500.
		System.setProperty("bookserver.catalogue", "no-catalogue");
		try {
			List<ComicImageInfo> offline = ComicImage.GetImagesByType("暴走漫画", 1);
			assertEquals(online.size(), offline.size());
			assertEquals(online.get(0).Title, offline.get(0).Title);
		} finally {
			System.clearProperty("bookserver.catalogue");
		}
	}
}
