/*
 * Runs a book search in the background and lists the results. onCreate reads "categoryId", "Page"
 * (default 1) and "keyword" from the starting intent into CurrentBooks and keyword, then a worker
 * thread calls BookManager.SearchBook and stores the result in adapter.list. The worker always
 * posts message 1; the Handler on the main thread attaches the adapter or offers network settings,
 * shows txtNoRecord when the list is null or empty, and hides the loading view. Tapping a row
 * opens either the book viewer or that book's child-book list.
 */
package brasavel.ireaderserver.com;

import adapters.BookListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import lib.Book;
import lib.BookCategory;
import lib.BookCollection;
import lib.BookManager;
import lib.Utils;

public class SearchResultActivity extends Activity
{
	/**
	 * Holds the search filter; here only its Category and CurrentPage are set, and the search
	 * below uses only Category.
	 */
	protected BookCollection CurrentBooks = new BookCollection();
	protected String keyword;
	private Thread mThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresult);
		setTitle("搜索结果");
		Intent intent = this.getIntent();
		String categoryId = intent.getStringExtra("categoryId");
		// An empty id is treated the same as a missing one, so no BookCategory is created and
		// SearchBook receives whatever Category a new BookCollection starts with.
		if ((categoryId != null) && (!categoryId.equals("")))
		{
			CurrentBooks.Category = new BookCategory();
		    CurrentBooks.Category.CategoryID = categoryId;
		}
		// Falls back to page 1 when the intent carries no "Page" extra, which is the case when
		// started from SearchActivity.
		CurrentBooks.CurrentPage = intent.getIntExtra("Page", 1);
		keyword = intent.getStringExtra("keyword");
		Log.i("SearchResultActivity", "搜索关键字：" + keyword);
		final BookListAdapter adapter = new BookListAdapter(this);
	    final ListView listBook = (ListView)findViewById(R.id.listBook);
		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
			{	
        		Book book = adapter.list.get(position);
        		// Leaf books open directly in BookViewActivity; books with children open
        		// ChildBookListActivity, which also gets the name for its title.
        		if (book.HasChildBook == false)
        		{
        			Intent intent = new Intent(SearchResultActivity.this, BookViewActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	startActivity(intent);
        		}
        		else
        		{
        			Intent intent = new Intent(SearchResultActivity.this, ChildBookListActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	intent.putExtra("BookName", book.BookName);
		        	startActivity(intent);
        		}
			}
        });
        // Built on the main thread in onCreate, so handleMessage may update views that the worker
        // thread must not touch.
        final Handler handler = new Handler()
        {
          public void handleMessage(Message msg)
          {
            switch (msg.what)
            {
              case 1:
            	  // A null list means the search threw. The settings dialog appears only if there
            	  // is also no network and the screen is still open.
            	  if (adapter.list == null)
            	  {
            		  if (Utils.IsNetworkAvailable(SearchResultActivity.this) == false && !isFinishing())
            		  {
            			  new AlertDialog.Builder(SearchResultActivity.this).setTitle("设置网络")
                   			     .setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
                			     .setPositiveButton("设置网络", new DialogInterface.OnClickListener() 
                			     {
                				     public void onClick(DialogInterface arg0, int arg1) 
                				     {
                				      	 SearchResultActivity.this.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                				     }
                			     })
                			     .setNegativeButton("取消", null)
                			     .show();
            		  }
            	  }
            	  else
            	  {
                	  listBook.setAdapter(adapter);
                	  adapter.notifyDataSetChanged();
            	  }
            	  // Checked after the branch above so both a failed search (null list) and an
            	  // empty result show the no-record text; the null test runs first so size() is
            	  // never called on null.
            	  if ((adapter.list == null) || (adapter.list.size() == 0))
            	  {
          	  	    findViewById(R.id.txtNoRecord).setVisibility(View.VISIBLE);
            	  }
            	  findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            	  if (mThread != null)
            	  {
            		  mThread.stop();
            	  }
              default:
                break;
            }
          }
        };
 
        Thread mThread = new Thread()
        {
          public void run()
          {
            try
            {
            	// If SearchBook returns null, the size() call on the next line throws a
            	// NullPointerException, the catch below absorbs it, and the message is still sent
            	// with a null list.
            	adapter.list = BookManager.SearchBook(CurrentBooks.Category, keyword);
            	Log.i("SearchResultAcitvity", "搜索结果：共找到：" + adapter.list.size() + "条记录");
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
 
            // Sent on every path so the loading view is always hidden once the search ends.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
          }
        };
 
        mThread.start();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the onPause call so the analytics agent can time each visit to this screen.
		MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
