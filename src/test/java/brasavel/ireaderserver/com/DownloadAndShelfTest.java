/*
 * Tests downloading 神雕侠侣 through the viewer's 下载 menu and DownloadService into a .xrs pack, then
 * the 本地 shelf: opening the pack offline, deleting it, rescanning, and the upgrade tip that packs
 * a book recorded without a pack. XZip's round trip is checked on a temporary folder. Tests clear
 * the Books and cache folders first, because files left by earlier tests would change what they
 * see.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import lib.Book;
import lib.BookCollection;
import lib.BookManager;
import lib.DownloadService;
import lib.ExternalStorage;
import lib.XZip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloading 神雕侠侣 (six pages) into a pack, and the 本地 shelf of packs. */
@Config(shadows = AppHarness.RealTabActivity.class)
public class DownloadAndShelfTest extends AppHarness {
	private static final String ID = "7FEFF024-58CC-40D5-BE14-59D953F859B4", NAME = "神雕侠侣", CACHE = "/Cache/Books/" + NAME + "/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The pack the download writes, named after the book under /Books/.
	 */
	private final File pack = ExternalStorage.GetFile("/Books/" + NAME + ".xrs");

	private static void clear(String folder) {
		File[] files = ExternalStorage.GetFile(folder).listFiles();
		// listFiles gives null for a missing folder, in which case nothing is deleted; non-empty
		// subfolders are left in place.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	/** Chooses 下载 in the book's viewer (opened as BookViewActivityTest does) and runs the service it starts to its end. */
	private Intent download() {
		BookViewActivity view = start(new Intent(app, BookViewActivity.class).putExtra("BookID", ID));
		// Only the flipper's pages are awaited before the menu is used, not their pictures.
		waitFor("the book", () -> ((ViewFlipper) view.findViewById(R.id.vfLayouter)).getChildCount() > 0);
		view.openOptionsMenu();
		MenuItem item = shadowOf(view).getOptionsMenu().getItem(0);
		assertEquals("下载", item.getTitle());
		view.onOptionsItemSelected(item);
		// The menu starts DownloadService. Its intent is taken and the service is run directly,
		// because Robolectric starts no services on its own.
		Intent service = shadowOf(view).getNextStartedService();
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		// The wait ends on the service's completion toast naming the book.
		waitFor("the download", () -> ("小人书" + NAME + "下载完毕").equals(ShadowToast.getTextOfLatestToast()));
		return service;
	}

	/** The 本地 tab of the main screen, once it has read its books. */
	private static LocalBookActivity shelf() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalBookActivity shelf = start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag("X5")).getContentAsIntent());
		// The shelf hides its loading view once it has read the local books.
		waitFor("the shelf", () -> shelf.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		return shelf;
	}

	@Test
	public void downloadMenuFetchesRecordsAndPacksTheBook() throws Exception {
		clear(CACHE);
		pack.delete();
		Intent service = download();
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		assertEquals(NAME, service.getStringExtra("BookName"));
		assertEquals(ID, service.getStringExtra("BookID"));
		// The service is told the screen size, matched here against the display metrics.
		assertEquals(screen.widthPixels, service.getIntExtra("Width", 0));
		assertEquals(screen.heightPixels, service.getIntExtra("Height", 0));
		assertTrue(ShadowToast.showedToast(NAME + "已加入到下载队列"));
		// The downloaded book is first in the list of local records.
		assertEquals(NAME, BookManager.GetLocalBooks(app).get(0).BookName);
		// The pack holds book.json and all six pages at its root, and each page also stays in the
		// cache.
		try (ZipFile zip = new ZipFile(pack)) {
			assertNotNull(zip.getEntry("book.json"));
			for (int page = 1; page <= 6; page++) {
				assertTrue(ExternalStorage.GetFile(CACHE + page + ".jpg").exists());
				assertNotNull(zip.getEntry(page + ".jpg"));
			}
		}
	}

	@Test
	public void shelfOpensThePackOfflineAndDeletesIt() {
		clear("/Books/");
		download();
		// Emptying the cache after the download means any page picture seen later must come out of
		// the pack.
		clear(CACHE);
		LocalBookActivity shelf = shelf();
		assertEquals(1, shelf.adapter.getCount());
		ImageView cover = shelf.adapter.getView(0, null, null).findViewById(R.id.imgBook1);
		assertEquals(NAME, ((Book) cover.getTag()).BookName);

		// Clearing the active network takes the device offline for the viewer.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cover.performClick();
		BookViewActivity view = startNext(shelf);
		// A book opened from the shelf carries IsZipFile set.
		assertTrue(view.getIntent().getBooleanExtra("IsZipFile", false));
		ViewFlipper pages = view.findViewById(R.id.vfLayouter);
		waitFor("page 1", () -> pages.getChildCount() == 6 && pages.getCurrentView().getBackground()
				.getIntrinsicWidth() == app.getResources().getDisplayMetrics().widthPixels);
		// The viewer fetches pages 1 to 3 at most: page 6 came out of the pack.
		assertTrue(ExternalStorage.GetFile(CACHE + "6.jpg").exists());

		// The long press is taken, so no click opens the book behind the dialog.
		assertTrue(cover.performLongClick());
		// Item 0 of the long-press dialog deletes the book, which removes its record, its pack and
		// its shelf row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(BookManager.GetLocalBooks(app).isEmpty());
		assertFalse(pack.exists());
		assertEquals(0, shelf.adapter.getCount());
	}

	@Test
	public void shelfTakesARescanOnTheUiThread() throws Exception {
		clear("/Books/");
		download();
		LocalBookActivity shelf = shelf();
		ListView list = shelf.findViewById(R.id.listBook);
		assertEquals(1, list.getCount());
		// The record is removed without the shelf knowing, so only a rescan can notice.
		BookManager.GetLocalBooks(app).get(0).RemoveAtLocal(app);
		// Back on the tab: the scan runs again, without the main looper running.
		BookCollection before = shelf.BookList;
		shelf.onResume();
		// Polls without idling the looper; a new BookList shows that the scan ran off the main
		// thread.
		while (shelf.BookList == before)
			Thread.sleep(10);
		// Gives the scan time to post its update, which the main thread has not yet run.
		Thread.sleep(100);
		// Until its handler runs, the list's adapter still holds the count that the list was told.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Idling the looper then runs the handler, and the list empties.
		waitFor("the empty shelf", () -> list.getCount() == 0);
	}

	@Test
	public void upgradeTipPacksARecordedBookThatHasNoPack() throws Exception {
		clear("/Books/");
		clear(CACHE);
		// A record with only an id and a name and no pack on disk, the case the upgrade tip
		// handles.
		Book old = new Book();
		old.BookID = ID;
		old.BookName = NAME;
		old.SaveToLocal(app);
		LocalBookActivity shelf = shelf();
		shelf.findViewById(R.id.txtUpdateTip).performClick();
		// The upgrade signals its end by setting LocalBookIsUpdateed in config_Infos.
		waitFor("the upgrade", () -> shelf.getSharedPreferences("config_Infos", 0).getBoolean("LocalBookIsUpdateed", false));
		// By then the upgrade has fetched the book and written its pack.
		try (ZipFile zip = new ZipFile(pack)) {
			assertNotNull(zip.getEntry("book.json"));
			assertNotNull(zip.getEntry("6.jpg"));
		}
	}

	@Test
	public void packRoundTripAndAMissingPack() throws Exception {
		// The pack goes in a sibling folder that does not exist yet, so ZipFolder has to create
		// it.
		File book = Files.createTempDirectory("book").toFile(), zip = new File(book, "../" + book.getName() + "-new/x.xrs");
		byte[] json = "{\"BookName\":\"神雕侠侣\"}".getBytes("UTF-8"), jpg = {1, 2, 3};
		Files.write(new File(book, "book.json").toPath(), json);
		Files.write(new File(book, "1.jpg").toPath(), jpg);
		XZip.ZipFolder(book.getPath(), zip.getPath());
		InputStream entry = XZip.UpZip(zip.getPath(), "book.json");
		// available() gives the entry's full length because UpZip returns an in-memory copy.
		assertEquals(json.length, entry.available());
		assertArrayEquals(json, entry.readAllBytes());
		File out = new File(zip.getParentFile(), "out");
		XZip.UnZipFolder(zip.getPath(), out.getPath());
		assertArrayEquals(json, Files.readAllBytes(new File(out, "book.json").toPath()));
		assertArrayEquals(jpg, Files.readAllBytes(new File(out, "1.jpg").toPath()));
		// A missing pack opens as null rather than throwing.
		assertNull(Book.OpenBook("/Books/none.xrs"));
	}
}
