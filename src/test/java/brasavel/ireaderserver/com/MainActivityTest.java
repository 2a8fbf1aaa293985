/*
 * Drives MainActivity under Robolectric and checks five things: the tabs it builds, the path taken
 * without external storage, the first-start move of old book folders under Cache/Books, the
 * options menu, and the ranking tab's list. Each test builds a fresh activity with main(). Tabs
 * are read back through the shadow TabHost's specs by tag: the indicator view gives the label and
 * the content intent gives the activity. The upgrade and ranking checks hand a condition to
 * waitFor before they assert.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import lib.Book;
import lib.ExternalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = AppHarness.RealTabActivity.class)
public class MainActivityTest extends AppHarness {
	private static MainActivity main() {
		// setup() runs create, start, resume and visible, so onCreate has already built the tabs
		// and shown any toast or dialog by the time the activity is returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ShadowTabSpec spec(MainActivity main, String tag) {
		// Looks up the spec that MainActivity registered under tag and unwraps its shadow, which
		// exposes the indicator view and the content intent.
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag));
	}

	@Test
	public void buildsTabs() {
		MainActivity main = main();
		// Each entry holds tag, expected label and activity name stem, split on single spaces, so
		// no field may hold a space. For example, "X2 排行 Top10" expects tag X2, label 排行 and class
		// …Top10Activity.
		String[] tabs = {"X3 小人书 Category", "MHX1 漫画 ComicList", "X1 推荐 Recommand", "X2 排行 Top10",
				"X4 搜索 Search", "X5 本地 LocalBook"};
		for (String tab : tabs) {
			String[] t = tab.split(" ");
			ShadowTabSpec spec = spec(main, t[0]);
			assertEquals(t[1], ((TextView) spec.getIndicatorAsView().findViewById(R.id.txtTabName)).getText().toString());
			// The content class must sit in MainActivity's own package and be named stem +
			// "Activity".
			assertEquals(MainActivity.class.getPackage().getName() + "." + t[2] + "Activity",
					spec.getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void withoutStorageOnlyToasts() {
		// This is set before main() so that onCreate already sees the unmounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity main = main();
		assertEquals("无可用SD卡,请插入或连接SD卡", ShadowToast.getTextOfLatestToast());
		// Without storage, neither the X3 tab nor the upgrade dialog may appear, only the toast.
		assertNull(shadowOf(main.getTabHost()).getSpecByTag("X3"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstStartMovesOldBookFolders() throws Exception {
		File old = ExternalStorage.GetFile("西游记/1.jpg"), moved = ExternalStorage.GetFile("Cache/Books/西游记/1.jpg");
		// Deleting the target first keeps a file left by an earlier run from passing the check on
		// moved.exists().
		moved.delete();
		old.getParentFile().mkdirs();
		old.createNewFile();
		MainActivity main = main();
		// The latest dialog here is the one shown for the upgrade, and the wait condition is that
		// it has stopped showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor("the cache upgrade", () -> !dialog.isShowing());
		assertTrue(moved.exists());
		assertFalse(old.exists());
		// The flag in config_Infos records that the upgrade has run.
		assertTrue(main.getSharedPreferences("config_Infos", 0).getBoolean("CachePathIsUpdateed", false));
		main();
		// The second start must show no new dialog, so the latest dialog is still the first one;
		// this holds only if the saved flag skips the upgrade.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void optionsMenu() {
		MainActivity main = main();
		main.openOptionsMenu();
		Menu menu = shadowOf((Activity) main).getOptionsMenu();
		// getNextStartedActivity takes each started intent off the queue, so each assert sees the
		// intent that the item it follows started. Item 0 opens settings, item 1 opens about, and
		// item 2 finishes the activity.
		main.onOptionsItemSelected(menu.getItem(0));
		assertEquals(ConfigActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(menu.getItem(1));
		assertEquals(AboutActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		main.onOptionsItemSelected(menu.getItem(2));
		assertTrue(main.isFinishing());
	}

	@Test
	public void rankingTabListsTopTen() {
		Top10Activity top = start(spec(main(), "X2").getContentAsIntent());
		ListView list = top.findViewById(R.id.listBook);
		// The adapter stays null until the ranking has loaded, so it serves as the wait condition.
		waitFor("the ranking", () -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		String names = "";
		for (int i = 0; i < adapter.getCount(); i++)
			names += ((Book) adapter.getItem(i)).BookName + " ";
		// The names come in the server's hit order, and each one is followed by a space, so the
		// expected string ends with one.
		assertEquals("灌篮高手 射雕英雄传 西游记 神雕侠侣 倚天屠龙记 天龙八部 笑傲江湖 鹿鼎记 灌篮高手第1卷 灌篮高手第2卷 ", names);
	}
}
