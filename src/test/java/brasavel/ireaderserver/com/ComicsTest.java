package brasavel.ireaderserver.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import me.maxwin.view.XListView;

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

		list.getAdapter().getView(11, null, list).performClick();
		waitFor("the next page", () -> list.getCount() == 22);
		assertEquals("暴走漫画第20话", title(list, 19));

		comics.onRefresh();
		waitFor("a page on top", () -> list.getCount() == 27);
		assertEquals("暴走漫画第25话", title(list, 0));
		assertEquals("暴走漫画第1话", title(list, 5));

		list.getAdapter().getView(1, null, list).performClick();
		ComicDetailActivity detail = startNext(comics);
		assertEquals("暴走漫画第25话", detail.getTitle());
		assertEquals("http://books.example/android/v5_0/comicpic.ashx?id=1025", detail.getIntent().getStringExtra("Image"));
		ImageView picture = detail.findViewById(R.id.imagePhoto);
		waitFor("the picture", () -> picture.getDrawable() != null);
	}
}
