/*
 * Lists the most-clicked books from the server. onCreate sets up the list's click handler and a
 * main-thread Handler, then starts a worker thread that calls BookManager.GetTop10Books and stores
 * the result directly in adapter.list. The worker posts message 1 whether or not the call threw;
 * the Handler then attaches the adapter, or, when the list is null and no network is reported,
 * offers the wireless settings, and in both cases hides the loading view. Rows open the book
 * viewer or the child-book list depending on HasChildBook.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import lib.Book;
import lib.BookManager;
import lib.Utils;

public class Top10Activity extends Activity
{
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtop10);
		setTitle("点击排行");
		final BookListAdapter adapter = new BookListAdapter(this);
		final ListView listBook = (ListView)findViewById(R.id.listBook);
		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
			{	
        		// Safe to index by position only after the Handler attached this adapter, which it
        		// does only for a non-null list.
        		Book book = adapter.list.get(position);
        		if (book.HasChildBook == false)
        		{
        			Intent intent = new Intent(Top10Activity.this, BookViewActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	startActivity(intent);
        		}
        		else
        		{
        			Intent intent = new Intent(Top10Activity.this, ChildBookListActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	intent.putExtra("BookName", book.BookName);
		        	startActivity(intent);
        		}
			}
        });
		// Constructed on the main thread, so its messages run there and it may change the list and
		// the loading view.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1:
					// A null list means GetTop10Books threw. The network settings prompt is
					// offered only when the device reports no network and the screen is still open.
					if (adapter.list == null)
					{
						if (!Utils.IsNetworkAvailable(Top10Activity.this) && !isFinishing())
						{
							new AlertDialog.Builder(Top10Activity.this).setTitle("设置网络")
									.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
									.setPositiveButton("设置网络", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface arg0,
												int arg1)
										{
											Top10Activity.this.startActivityForResult(new Intent(
													Settings.ACTION_WIRELESS_SETTINGS),
													0);
										}
									}).setNegativeButton("取消", null).show();
						}
					}
					else
					{
						listBook.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					// Hidden whether the load succeeded or not, so the spinner never stays up once
					// the worker finishes.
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
            	// An exception here skips the assignment and the log line, leaving adapter.list as
            	// it was, and the message is still posted.
            	adapter.list = BookManager.GetTop10Books();
            	System.out.println("end load list");
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
 
            Message message = new Message();
            // what = 1 is the only code the Handler acts on.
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
