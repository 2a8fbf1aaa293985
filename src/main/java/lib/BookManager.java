/*
 * Loads lists of books for the app: GetLocalBooks reads the local Books table, and the other
 * methods fetch a JSON document through Utils.GetStringByUrl and copy each item of its items array
 * into a Book inside a BookCollection. Paged lists also carry pagecount and recordcount. Every
 * network method catches any exception, logs it under the GetError tag and returns null, so
 * callers must check for null. GetBookListByCategory also writes each response to the
 * external-storage cache and reads that copy back when the download fails.
 */
package lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookManager {
	/**
	 * 获取本地所有书籍
	 */
	public static BookCollection GetLocalBooks(Context context){
		// Rows come newest first by AddTime. Only the id, name and cover are copied into each
		// Book. The cursor and database are closed before returning, so the list holds no open
		// handles.
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur=db.query("Books",new String[]{"BookID","BookName","CoverPic","ContentLinkUrl"},null,null,null,null,"AddTime desc");
		BookCollection list = new BookCollection();
		while(cur.moveToNext()){
			Book book = new Book();
			book.BookID=cur.getString(0);
			book.BookName=cur.getString(1);
			book.CoverPic=cur.getString(2);
			list.add(book);
		}
		cur.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Returns the child books of bookid with paging totals; bookid is appended to the query string
	 * as given, without URL encoding.
	 */
	public static BookCollection GetChildBooks(String bookid){
		try{
			String _url="http://books.example/android/v5_0/childbooks_json.ashx?bookid="+bookid;
			String retSrc=Utils.GetStringByUrl(_url);
			BookCollection books=new BookCollection();
			JSONObject obj = new JSONObject(retSrc);
			books.PageCount=obj.getInt("pagecount");
			books.RecordCount=obj.getInt("recordcount");
			JSONArray _items = obj.getJSONArray("items");
	        int j=_items.length();
	        for(int i=0;i<j;i++)
	        {
	           JSONObject item = (JSONObject)_items.opt(i);
	           if(item!=null)
	           {
	        	  Book book=new Book();
	        	  // Category is optional here: isNull is true for a missing key or a JSON null,
	        	  // and then book.Category stays unset.
	        	  if(!item.isNull("Category")){
	        		   JSONObject _category=item.getJSONObject("Category");
			           book.Category=new BookCategory();
			           book.Category.CategoryID = _category.getString("CategoryCode");
			           book.Category.CategoryName = _category.getString("CategoryName");
	        	  }
	        	  book.BookID=item.getString("BookID");
	        	  book.BookName=item.getString("BookName");
	        	  book.Hits=item.getInt("Hits");
	        	  book.Pages=item.getInt("Pages");
	        	  // AddTime is parsed with the Date(String) constructor, so a value it cannot
	        	  // parse throws, and the whole call returns null instead of skipping that item.
	        	  book.AddTime=new Date(item.getString("AddTime"));
	        	  book.CoverPic=item.getString("CoverPic");
			      books.add(book);
	           }
	        }
	        return books;
	    
		}catch(Exception ex){
			Log.e("GetError","出错："+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * 全局搜索小人书
	 */
	public static BookCollection SearchBook(BookCategory category,String keyword){
		// keyword must not be null: it is encoded before the try block, so a null throws to the
		// caller instead of returning null. The category filter is added only for a non-empty
		// CategoryID; a null category searches all categories.
		String _url="http://books.example/android/v5_0/search_json.ashx?keyword="+URLEncoder.encode(keyword);
		if(category!=null && category.CategoryID!=null && !category.CategoryID.equals(""))
		{
			_url+="&categoryid="+category.CategoryID;
		}
		try{
			String retSrc=Utils.GetStringByUrl(_url);
			BookCollection books=new BookCollection();
			JSONObject obj = new JSONObject(retSrc);
			books.PageCount=obj.getInt("pagecount");
			books.RecordCount=obj.getInt("recordcount");
			JSONArray _items = obj.getJSONArray("items");
	        int j=_items.length();
	        for(int i=0;i<j;i++)
	        {
	           JSONObject item = (JSONObject)_items.opt(i);
	           if(item!=null)
	           {
	        	  Book book=new Book();
	        	  // Unlike GetChildBooks, getJSONObject throws when Category is absent or null, so
	        	  // one such item ends the parse and the search returns null.
	        	  JSONObject _category=item.getJSONObject("Category");
	        	  if(_category!=null)
		          {
			           book.Category=new BookCategory();
			           book.Category.CategoryID = _category.getString("CategoryCode");
			           book.Category.CategoryName = _category.getString("CategoryName");
		          }
	        	  book.BookID=item.getString("BookID");
	        	  book.BookName=item.getString("BookName");
	        	  book.Hits=item.getInt("Hits");
	        	  book.Pages=item.getInt("Pages");
	        	  book.AddTime=new Date(item.getString("AddTime"));
	        	  book.CoverPic=item.getString("CoverPic");
	        	  book.HasChildBook=item.getBoolean("HasChildBook");
			      books.add(book);
	           }
	        }
	        return books;
	    
		}catch(Exception ex){
			Log.e("GetError","出错："+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * 获取推荐的小人书
	 */
	public static BookCollection GetRecommandBooks(){
		String _url="http://books.example/android/v5_0/recommand_json.ashx";
		try{
			String retSrc=Utils.GetStringByUrl(_url);
			BookCollection books=new BookCollection();
			JSONObject obj = new JSONObject(retSrc);
			// Only the items array is read here, so PageCount and RecordCount of the returned
			// collection are left unset.
			JSONArray _items = obj.getJSONArray("items");
	        int j=_items.length();
	        for(int i=0;i<j;i++)
	        {
	           JSONObject item = (JSONObject)_items.opt(i);
	           if(item!=null)
	           {
	        	  Book book=new Book();
	        	  book.BookID=item.getString("BookID");
	        	  book.BookName=item.getString("BookName");
	        	  book.Hits=item.getInt("Hits");
	        	  book.Pages=item.getInt("Pages");
	        	  book.AddTime=new Date(item.getString("AddTime"));
	        	  book.CoverPic=item.getString("CoverPic");
	        	  book.HasChildBook=item.getBoolean("HasChildBook");
			      books.add(book);
	           }
	        }
	        return books;
	    
		}catch(Exception ex){
			Log.e("GetError","出错："+ex.getMessage());
		}
		return null;
	}
	
	/**
	 * 获取最受欢迎的10个小人书
	 */
	public static BookCollection GetTop10Books(){
		String _url="http://books.example/android/v5_0/top10_json.ashx";
		try{
			String retSrc=Utils.GetStringByUrl(_url);
			BookCollection books=new BookCollection();
			JSONObject obj = new JSONObject(retSrc);
			// Same parse as GetRecommandBooks: no paging totals, and HasChildBook is required on
			// each item.
			JSONArray _items = obj.getJSONArray("items");
	        int j=_items.length();
	        for(int i=0;i<j;i++)
	        {
	           JSONObject item = (JSONObject)_items.opt(i);
	           if(item!=null)
	           {
	        	  Book book=new Book();
	        	  book.BookID=item.getString("BookID");
	        	  book.BookName=item.getString("BookName");
	        	  book.Hits=item.getInt("Hits");
	        	  book.Pages=item.getInt("Pages");
	        	  book.AddTime=new Date(item.getString("AddTime"));
	        	  book.CoverPic=item.getString("CoverPic");
	        	  book.HasChildBook=item.getBoolean("HasChildBook");
			      books.add(book);
	           }
	        }
	        return books;
	    
		}catch(Exception ex){
			Log.e("GetError","出错："+ex.getMessage());
		}
		return null;
	}
	
	
	/**
	 * 获取分类下所有的小人书
	 */
	public static BookCollection GetBookListByCategory(BookCategory category,int currentPage)
	{
		// Pages start at 1, so 0 is treated as the first page; any other value, negatives
		// included, is sent as given.
		if(currentPage == 0)
		{
			currentPage = 1;
		}
		// category must not be null; it is read before any try block.
		String categoryid=category.CategoryID;
		int page=currentPage;
		String _url= "http://books.example/android/v5_0/list_json.ashx?categoryId="+categoryid+"&page="+page;
		String retSrc="";
		// The cache name is the MD5 of the full URL, so each category and page pair has its own
		// file; page 2 and page 3 of one category never share a cache entry.
		String filename="/Cache/"+Utils.toMd5(_url)+".list";
		try{
			retSrc=Utils.GetStringByUrl(_url);
			// Only a successful download refreshes the cache; a failed save is logged inside
			// ExternalStorage and does not stop the parse.
			ExternalStorage.Save(filename, retSrc.getBytes());
		}catch(Exception ex){
			// 网络失败时读取本地缓存
			retSrc=ExternalStorage.GetString(filename);
		}
		
		// If the fetch failed and no cache file exists, GetString returns null, parsing then
		// throws, and the method returns null.
		try{
			BookCollection books=new BookCollection();

			JSONObject obj = new JSONObject(retSrc);
			books.PageCount=obj.getInt("pagecount");
			books.RecordCount=obj.getInt("recordcount");

	        JSONArray _items = obj.getJSONArray("items");
	        int j=_items.length();
	        for(int i=0;i<j;i++)
	        {
	           JSONObject item = (JSONObject)_items.opt(i);
	           if(item!=null)
	           {
	        	   Book book=new Book();
	        	   book.BookID=item.getString("BookID");
	        	   book.BookName=item.getString("BookName");
	        	   book.CoverPic=item.getString("CoverPic");
	        	   book.HasChildBook=item.getBoolean("HasChildBook");
	        	   book.Hits=item.getInt("Hits");
	        	   book.Pages=item.getInt("Pages");
	        	   book.AddTime=new Date(item.getString("AddTime"));
			       books.add(book);
	           }
	        }
	        
	        return books;
		}catch(Exception ex){
			Log.e("GetError","出错："+ex.getMessage());
		}
		return null;
	}
}
