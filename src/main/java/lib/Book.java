/*
 * Models a book whose pages are image URLs. It fetches the book's JSON description and caches it,
 * the cover and the page images under a per-book folder on external storage. It packs or unpacks
 * that folder as a zip-based package, and keeps a SQLite record and a last-read marker in shared
 * preferences. ParseJson is the single gate from JSON to Book and rejects names that could escape
 * the cache folder. Page numbers are 1-based: page n maps to BookContents index n-1 and to file
 * n.jpg. Failures are mostly caught and turned into null or false.
 */
package lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Book {
	/**
	 * 图书编号
	 */
	public String BookID;
	/**
	 * 图书名称
	 */
	public String BookName;
	/**
	 * 作者
	 */
	public String Author;
	/**
	 * 是否含有子图书（如果有，则BookContents为子图书编号）
	 */
	public boolean HasChildBook;
	/**
	 *  最后阅读页数，默认为1
	 */
	public int LastReadPage = 1;
	/**
	 * 总页数
	 */
	public int Pages;
	/**
	 * 封面图
	 */
	public String CoverPic;
	/**
	 * 所属分类
	 */
	public BookCategory Category;
	/**
	 * 简介
	 */
	public String Intro;
	/**
	 * 内容（图片地址）或图书编号（如果有子图书）
	 */
	public List<String> BookContents = new ArrayList<String>();
	/**
	 *  文章加入时间
	 */
	public Date AddTime;
	/**
	 * 点击率
	 */
	public int Hits;
	/**
	 * 读取对象是否为压缩文件
	 */
	public Boolean IsZipFile = false ;
	
	/**
	 * 根据书籍编号获取书籍
	 * 
	 * @param bookId
	 * @return
	 */
	public static Book GetBookById( String bookId) {
		Book book ;
		try {
			String _url ="http://books.example/android/v5_0/content_json.ashx?bookid=" + bookId;
			String retSrc = Utils.GetStringByUrl(_url);
			// An empty response is treated as no book, before any parsing or caching.
			if (retSrc.equals(""))
				return null;
			
			JSONObject result = new JSONObject(retSrc);
			book = ParseJson(result);
			// The raw JSON is cached only after ParseJson accepts it, so BookName has already
			// passed the single-folder check before it is used in a path.
			if ( book != null){
    			// 保存到本地
    			String fileName = "/Cache/Books/" + book.BookName + "/book.json" ;
    			ExternalStorage.Save( fileName, retSrc.getBytes());
    			// 保存封面图片到本地
    			File coverPic = book.GetCoverPicFile() ;
    			if( coverPic != null ) {
        			String coverpicFile = "/Cache/Books/" + book.BookName + "/CoverPic.jpg" ;
        			ExternalStorage.Save( coverpicFile, coverPic);
    			}
			}
		} catch (Exception ex) {
			// Any failure yields null, though the cache writes above may already have happened.
			book = null ;
		}
		return book;
	}
	
	/**
	 * 根据文件名获取书籍
	 * 
	 * @param bookName
	 * @return 本地没有缓存时会从网络下载数据
	 */
	public static Book GetBookByBookName( String bookName) {
		Book book = new Book();
		try {
			// The local copy is read first; the server is asked only when the file is missing or
			// empty.
			String fileName = "/Cache/Books/" + bookName + "/book.json" ;
			String retSrc = ExternalStorage.GetString( fileName );
			if( retSrc == null || retSrc.equals("")) {
				// 系统没保存过文件，再从服务器下载
    			String _url ="http://books.example/android/v5_0/content_json.ashx?bookname=" + bookName;
    			retSrc = Utils.GetStringByUrl(_url);
    			// 保存到本地，只保存能读出书籍的内容
    			if( ParseJson(new JSONObject(retSrc)) != null )
    				ExternalStorage.Save( fileName, retSrc.getBytes());
			}
			
			JSONObject result = new JSONObject(retSrc);
			// If ParseJson returns null here, the cover lookup below throws and the catch turns
			// the result into null.
			book = ParseJson(result);
			
			// 保存封面图片到本地
			File coverPic = book.GetCoverPicFile() ;
			if( coverPic != null ) {
    			String coverpicFile = "/Cache/Books/" + book.BookName + "/CoverPic.jpg" ;
    			ExternalStorage.Save( coverpicFile, coverPic);
			}
		} catch (Exception ex) {
			book = null ;
		}
		return book;
	}
	
	/**
	 * 获取封面图
	 */
	public Drawable GetCoverPic(){
		File file = GetCoverPicFile() ;
		if( file == null )
			return null ;
		return Drawable.createFromPath(file.getPath());
	}
	/**
	 * 获取封面
	 * @return
	 */
	public File GetCoverPicFile() {
		File file;
		try {
			// Covers are cached by the MD5 of their URL, so books sharing a cover URL share one
			// file and it is downloaded once.
			String fileName = "/CoverPic/" + Utils.toMd5(CoverPic) + ".jpg" ;
			file =  ExternalStorage.GetFile(fileName);
			if( file == null || !file.exists()) {
    			HttpClient client = new DefaultHttpClient() ;
    			HttpGet get = new HttpGet( CoverPic );
    			HttpResponse httpResponse = client.execute(get) ;
    			// A non-200 status returns null without saving anything, so the next call retries
    			// the download.
    			if( httpResponse.getStatusLine().getStatusCode() != 200 ) return null ;
    			byte[] filedata = EntityUtils.toByteArray(httpResponse.getEntity()) ;
    			ExternalStorage.Save( fileName, filedata);
    			// The handle is fetched again through ExternalStorage so the returned File points
    			// at the copy just saved.
    			file =  ExternalStorage.GetFile( fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			file = null ;
		}
		return file ;
	}
	
	/**
	 * 获取本地书籍图片
	 * 
	 * @param page 页数
	 * @return
	 */
    public Drawable GetLocalBookPic(int page, int clientWidth, int clientHeight) {
    	Drawable drawable = null;
        // Pages past the content count give null; this method reads only the cached n.jpg and
        // never downloads.
        if(page<=BookContents.size()){
        	try {
    			String fileName = "/Cache/Books/" + BookName + "/" + page + ".jpg";	
    			Drawable d = ExternalStorage.GetDrawable(fileName);
    			if( d != null )
            		drawable = rotateBookPic(d, clientWidth, clientHeight);
        	}
        	catch( Exception ex) {
            	Log.e("GetLocalPic", ex.getMessage());
        	}
        }
        return drawable ;
    }
    
	/**
	 * 图片宽高比大于显示区域时将图片旋转90度
	 * 
	 * @param drawable
	 * @param clientWidth
	 * @param clientHeight
	 */
	private Drawable rotateBookPic( Drawable drawable, int clientWidth, int clientHeight ){
		if( drawable == null )
			return null ;
		
		// The cast requires a BitmapDrawable; any other Drawable type throws ClassCastException.
		BitmapDrawable bd = (BitmapDrawable)drawable ;

		Bitmap bitmapOrg = bd.getBitmap();
		int _width = bitmapOrg.getWidth();
		int _height = bitmapOrg.getHeight();
		// Aspect ratios are compared by cross-multiplying, without division. For a 480x800 view, a
		// 1000x600 image gives 1000*800=800000 > 480*600=288000 and is turned 90 degrees
		// counterclockwise. A 600x1000 image gives 480000 vs 480000, which is not greater, so it
		// is left as is.
		if (_width * clientHeight > clientWidth * _height) {
			// CreateA matrixFor the manipulation
			Matrix matrix = new Matrix();
			// Rotate the Bitmap
			matrix.postRotate(-90);

			// RecreateThe new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
					_width, _height, matrix, true);

			// Only a rotated image gets a new drawable; otherwise the input drawable is returned
			// unchanged.
			drawable = new BitmapDrawable(resizedBitmap);
		}
		
		return drawable ;
	}

    /**
     * 获取书籍图片
     * @param page
     * @return
     */
    public Drawable GetBookPic(Context context, int page, int width, int height) {
    	Drawable drawable ;
        // Pages past the end return null; page is 1-based, so page 1 is BookContents index 0.
        if(page>BookContents.size()) return null ;
        
        String fileName = "/Cache/Books/" + BookName + "/" + Integer.toString(page) + ".jpg";	
		// The cached page image is used first; the network is touched only on a cache miss.
		Drawable d = ExternalStorage.GetDrawable(fileName);
		if( d == null ) {
    		try {
    			String url = BookContents.get(page-1);
        		Config config = Config.GetConfig( context ) ;
    			// Size and configured picture quality are appended with '&', so a stored page URL
    			// has to already contain a query string.
    			String fullurl = url + "&width=" + width + "&height=" + height + "&quality=" + config.PicQuality ;
    			Log.i("WebClient","获取第"+page+"页远程图片："+fullurl);
    			
    			HttpClient client = new DefaultHttpClient() ;
    			HttpGet get = new HttpGet( fullurl);
    			HttpResponse httpResponse = client.execute(get) ;
    			if( httpResponse.getStatusLine().getStatusCode() != 200 ) return null ;
    			byte[] filedata = EntityUtils.toByteArray(httpResponse.getEntity()) ;
    			// The bytes are saved before decoding, and the drawable is then read back from
    			// that saved file, so every shown page is also cached.
    			ExternalStorage.Save(fileName, filedata);
    			
       			d = ExternalStorage.GetDrawable( fileName);
    		}
    		catch( Exception ex){
    			Log.e("GetPic", "抓取第"+page+"页图片 出错:" + ex.getMessage());
    	    	return null ;
    		}
		}
		
		// Rotation uses the same width and height that were sent to the server.
		drawable = rotateBookPic(d, width, height) ;
		return drawable ;
    }
    
    /**
     * 远程图片下载到本地
     * @param page
     * @return
     */
    public Boolean DownloadBookPic(Context context, int page, int width, int height) {
        // Same page range rule as GetBookPic. True means the file now exists, either already
        // cached or just downloaded.
        if(page>BookContents.size()) return false ;
        
    	try {
            String fileName = "/Cache/Books/" + BookName + "/" + Integer.toString(page) + ".jpg";
    		File file = ExternalStorage.GetFile(fileName);
    		if( file == null || !file.exists()) {
        		String url = BookContents.get(page-1);
        		Config config = Config.GetConfig( context ) ;
    			String fullurl = url + "&width=" + width + "&height=" + height + "&quality=" + config.PicQuality ;
    			Log.i("WebClient","下载第"+page+"页远程图片："+fullurl);
    			
    			HttpClient client = new DefaultHttpClient() ;
    			HttpGet get = new HttpGet( fullurl);
    			HttpResponse httpResponse = client.execute(get) ;
    			// A non-200 status is reported as false and nothing is written.
    			if( httpResponse.getStatusLine().getStatusCode() != 200 ) return false ;
    			byte[] filedata = EntityUtils.toByteArray(httpResponse.getEntity()) ;
    			
    			ExternalStorage.Save(fileName, filedata);
    		}
    		return true ;
    	}
    	catch( Exception ex){
        	Log.e("DownloadBookPic", "下载第"+page+"页图片 出错:" + ex.getMessage());
    		return false ;
    	}

    }
	  
	/**
	 * Reads only BookID, BookName, CoverPic, Author and the items array of page URLs or child book
	 * ids. Intro, Pages, Hits and Category stay unset, and any missing key ends in null.
	 */
	public static Book ParseJson( JSONObject json) {  
		try{
			Book book = new Book();
			book.BookID = json.getString("BookID");
			book.BookName = json.getString("BookName");
			// BookName is concatenated into every cache and package path, so names that are not a
			// single folder are refused here.
			if( !isSingleFolderName( book.BookName ) ) return null ;
			book.CoverPic = json.getString("CoverPic");
			book.Author = json.getString("Author");
			
			JSONArray _items = json.getJSONArray("items");
			for (int i = 0, j = _items.length(); i < j; i++) {
				String item = _items.getString(i);
				if( item == null ) continue ;
				book.BookContents.add( item ) ;
			}
			
			return book;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 书名用作缓存目录名，只能是单层目录
	 */
	private static boolean isSingleFolderName( String name ) {
		// Any slash fails, and so does the exact name "..". For example "a/b" and ".." are
		// rejected while "..x" passes; a null name throws, which ParseJson's catch turns into
		// null.
		return name.indexOf('/') < 0 && !name.equals("..") ;
	}
	
	/**
	 * Writes the same five keys ParseJson reads, so the output can be parsed back into an
	 * equivalent Book.
	 */
	public JSONObject ToJSONObject(){
		try{
			JSONObject json = new JSONObject();
			json.put("BookID", BookID);
			json.put("BookName", BookName);
			json.put("CoverPic", CoverPic);
			json.put("Author", Author);
			
			JSONArray _items = new JSONArray();
			for (int i = 0, j = BookContents.size(); i < j; i++) {
				String item = BookContents.get(i);
				if( item == null ) continue ;
				_items.put( item) ;
			}
			json.put("items", _items);
			
			return json;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 打开已下载书籍
	 * @param zipFileString
	 * @return
	 */
	public static Book OpenBook( String zipFileString){
		// Defaults to extracting the package into the cache folder.
		return OpenBook( zipFileString, true) ;
	}
	
	/**
	 * 打开已下载书籍
	 * @param zipFileString
	 * @param unZip
	 * @return
	 */
	public static Book OpenBook( String zipFileString, Boolean unZip){
		File zipFile = ExternalStorage.GetFile( zipFileString ) ;
		
		return OpenBook( zipFile, unZip ) ;
	}
	public static Book OpenBook( File zipFile, Boolean unZip ){
		if( zipFile == null || !zipFile.exists() ) return null ;
		try {
			// The Book is built only from the package's book.json entry; the other entries are
			// extracted afterwards, and only when unZip is set.
			InputStream is = XZip.UpZip(zipFile.getAbsolutePath(), "book.json");
			// The buffer is sized from available(), and an empty stream gives null.
			int length= is.available();
			if(length==0) return null ;
			
			byte[] buffer = new byte[length];
			is.read(buffer);
			String str = EncodingUtils.getString(buffer, "UTF-8");
			is.close();
			// Anything before the first '{' is dropped before parsing; with no '{' at all, indexOf
			// gives -1, substring throws and the result is null.
			str = str.substring( str.indexOf("{") );
	        JSONObject json = new JSONObject( str ) ;
	        Book book = ParseJson(json);
	        // SetFlagLastReadBook stores this flag and GetLastReadBook restores it, so a reopened
	        // book is known to come from a package.
	        book.IsZipFile = true ;
			
			// 解压文件
			if( unZip ){
    			// The target is the book's cache folder, the same place GetBookPic and
    			// GetLocalBookPic read n.jpg from, so extracted pages are served without network.
    			File outputFolder = ExternalStorage.GetFile( "/Cache/Books/" + book.BookName + "/" );
    			XZip.UnZipFolder( zipFile.getAbsolutePath(), outputFolder.getAbsolutePath());
			}
			return book ;
		} catch (Exception e) {
			e.printStackTrace();
			return null ;
		}
	}
	
	/**
	 * 将此书的缓存文件夹压缩为书籍包
	 * 
	 * @param overwrite
	 */
	public void ZipBook( Boolean overwrite ){
		try {
			String srcFileString = "/Cache/Books/" + BookName;
			String zipFileString = "/Books/" + BookName + ".xrs";
			File srcFile = ExternalStorage.GetFile( srcFileString ) ;
			File zipFile = ExternalStorage.GetFile( zipFileString ) ;
			
			// With overwrite false an existing package is kept as is; nothing happens when the
			// cache folder is missing.
			if( srcFile.exists() && (overwrite || !zipFile.exists())){
				XZip.ZipFolder(srcFile.getAbsolutePath(), zipFile.getAbsolutePath()) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据BookID获取本地数据库缓存
	 * @param context
	 * @param bookId
	 * @return
	 */
	public static Book GetLocalBookByBookID( Context context, String bookId) {
		Book book = null ;
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase() ;
		// Only the first row, the newest by AddTime, is used. ContentLinkUrl is selected but not
		// read, and only id, name and cover are filled in.
		Cursor cursor = database.query(
				"Books",
				new String[] { "BookID", "BookName", "CoverPic", "ContentLinkUrl" },
				"BookID=?",
				new String[] { bookId }, null, null, "AddTime desc");
		if (cursor.moveToNext()) {
			book = new Book();
			book.BookID = cursor.getString( 0 ) ;
			book.BookName = cursor.getString( 1 ) ;
			book.CoverPic = cursor.getString( 2 ) ;
		}
		
		cursor.close();
		database.close() ;
		return book;
	}
	
	/**
	 * 根据BookName获取本地数据库缓存
	 * @param context
	 * @param bookName
	 * @return
	 */
	public static Book GetLocalBookByBookName( Context context, String bookName) {
		Book book = null ;
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase() ;
		// Same mapping as GetLocalBookByBookID, but keyed by name.
		Cursor cursor = database.query(
				"Books",
				new String[] { "BookID", "BookName", "CoverPic", "ContentLinkUrl" },
				"bookName=?",
				new String[] { bookName }, null, null, "AddTime desc");
		if (cursor.moveToNext()) {
			book = new Book();
			book.BookID = cursor.getString( 0 ) ;
			book.BookName = cursor.getString( 1 ) ;
			book.CoverPic = cursor.getString( 2 ) ;
		}
		
		cursor.close();
		database.close() ;
		return book;
	}
	
	/**
	 * 删除所在本地存的数据
	 * @param context
	 */
	public void RemoveAtLocal( Context context){
		// The stored row supplies the package name, so deletion uses the name saved in the
		// database rather than this object's BookName.
		Book _currentModel = GetLocalBookByBookID( context, BookID ) ;
		if( _currentModel != null) {
			DatabaseHelper dbHelper = new DatabaseHelper( context );
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			//删除标题信息
			database.delete("Books", "BookID=?",
					new String[] { BookID });
			database.close();
			
			String zipFileString = "/Books/" + _currentModel.BookName + ".xrs";
			File zipFile = ExternalStorage.GetFile( zipFileString ) ;
			zipFile.delete();
		}
		
	}
	/**
	 * 保存到本地数据库
	 * @param context
	 */
	public void SaveToLocal( Context context) {
		// Inserts only when no row with this BookID exists, so repeated saves keep the first
		// record and its AddTime.
		Book _currentModel = GetLocalBookByBookID( context, BookID ) ;
		if ( _currentModel == null ) {
            // AddTime is stored as text in this pattern; a missing AddTime is set to now on this
            // object too.
            SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss"); 
            if( AddTime == null ) AddTime = new Date() ;
			//保存当前模型
		    DatabaseHelper dbHelper = new DatabaseHelper( context );
			SQLiteDatabase database = dbHelper.getWritableDatabase() ;
			Log.i("Insert", "开始插入记录");
			
			ContentValues values = new ContentValues();
			values.put("BookID", BookID);
			values.put("BookName", BookName);
			values.put("CoverPic", CoverPic);
            values.put("AddTime", dateformat.format(AddTime));
			database.insert("Books", null, values);
			Log.i("Insert", "开始插入记录成功");

	        database.close();
		}
	}
	
	/**
	 * 保存当前打开页到XML配置文件
	 */
	public void SetFlagLastReadBook( Context context, int page){
       // Only one last-read book is kept, since every call overwrites the same keys.
       SharedPreferences spf = context.getSharedPreferences("ReadArticle_Infos",Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = spf.edit() ;
       editor.putString("BookID", BookID);
       editor.putString("BookName", BookName);
       editor.putBoolean("IsZipFile", IsZipFile);
       editor.putInt("Page", page);
       // commit writes synchronously and returns only after the values are stored.
       editor.commit() ;
	}
	
	/**
	 * 读取当前用户最后阅读的一本书
	 * @param context
	 * @return
	 */
	public static Book GetLastReadBook( Context context ) {
		Book book = null ;
		
        SharedPreferences spf = context.getSharedPreferences("ReadArticle_Infos",Context.MODE_PRIVATE);
        // An empty or absent BookID means nothing has been saved yet.
        if( spf == null || spf.getString("BookID", "").equals("") ) return null ;
        
        // The returned Book carries only id, name, package flag and page; BookContents stays empty
        // and CoverPic stays unset.
        book = new Book();
        book.BookID = spf.getString("BookID", "");  
        book.BookName = spf.getString("BookName", "");
        book.IsZipFile = spf.getBoolean("IsZipFile",false) ;
        book.LastReadPage = spf.getInt("Page", 1);
		
		return book ;
	}
}
