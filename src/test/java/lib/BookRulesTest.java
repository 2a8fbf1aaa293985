/*
 * Checks the rules that the book jobs rely on. Book.ParseJson must read a book, survive a round
 * trip through ToJSONObject, and refuse a name that is not a single folder, or a book with no
 * Author. BookManager.GetBookListByCategory must keep each list answer under /Cache/ as
 * md5(request URL) + ".list" and answer from that file when the server refuses.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brasavel.ireaderserver.com.AppHarness;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the book jobs rest on: Book's JSON and folder names, and the list cache. */
public class BookRulesTest extends AppHarness {
	@Test
	public void parseJsonReadsABookAndRefusesNamesThatAreNoSingleFolder() throws Exception {
		// The JSON uses unquoted keys and single quotes, which the lenient org.json parser
		// accepts.
		String json = "{BookID:'B1',BookName:'西游记',CoverPic:'http://books.example/c.png',Author:'吴承恩',items:['p1?','p2?']}";
		Book book = Book.ParseJson(new JSONObject(json));
		assertEquals("西游记", book.BookName);
		assertEquals("吴承恩", book.Author);
		assertEquals(2, book.BookContents.size());
		// A round trip keeps the items in order, so p2? is still at index 1.
		assertEquals("p2?", Book.ParseJson(book.ToJSONObject()).BookContents.get(1));

		assertNull(Book.ParseJson(new JSONObject(json.replace("西游记", "a/b"))));
		assertNull(Book.ParseJson(new JSONObject(json.replace("西游记", ".."))));
		// Dropping the Author field alone is enough for ParseJson to give null.
		assertNull(Book.ParseJson(new JSONObject(json.replace("Author:'吴承恩',", ""))));
	}

	@Test
	public void bookListFallsBackToItsCacheWhenTheServerFails() {
		BookCategory category = new BookCategory();
		category.CategoryID = "wxcq";
		BookCollection online = BookManager.GetBookListByCategory(category, 1);
		// The URL is rebuilt by hand and must match BookManager's request exactly, or its md5
		// would name a different cache file.
		String url = "http://books.example/android/v5_0/list_json.ashx?categoryId=wxcq&page=1";
		String cached = ExternalStorage.GetString("/Cache/" + Utils.toMd5(url) + ".list");
		assertTrue(cached.contains(online.get(0).BookID));

		// The server refuses this category, so only the cached copy can answer.
		category.CategoryID = "nosuch";
		// The server refuses nosuch and no cached copy exists yet, so the result is null.
		assertNull(BookManager.GetBookListByCategory(category, 1));
		String refused = "http://books.example/android/v5_0/list_json.ashx?categoryId=nosuch&page=1";
		// The wxcq list is planted under nosuch's cache name, so the only possible answer to the
		// refused request is this file.
		ExternalStorage.Save("/Cache/" + Utils.toMd5(refused) + ".list", cached.getBytes());
		BookCollection offline = BookManager.GetBookListByCategory(category, 1);
		assertEquals(online.size(), offline.size());
		assertEquals(online.get(0).BookName, offline.get(0).BookName);
		// The cached copy must give the same size, first name and page count as the live answer.
		assertEquals(online.PageCount, offline.PageCount);
	}
}
