/*
 * Shows a list of recommended books fetched from the server. onCreate wires a fixed comic button,
 * the list's click handler and a Handler, then starts a worker thread that calls
 * BookManager.GetRecommandBooks and writes the result straight into adapter.list. The worker
 * always posts message 1, whether the fetch worked or threw; the Handler, running on the main
 * thread, either attaches the adapter or offers network settings, then hides the loading view.
 * Because the adapter is attached only on success, list clicks can only occur once adapter.list
 * holds data.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import lib.Book;
import lib.BookManager;
import lib.Utils;

public class RecommandActivity extends Activity
{
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listrecommand);
		setTitle("推荐小人书");
		ImageView btnComic = (ImageView)findViewById(R.id.btnComic);
		btnComic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(RecommandActivity.this, ChildBookListActivity.class);
				// The button always opens ChildBookListActivity for this one fixed book id and
				// name.
				intent.putExtra("BookID", "0D23F6D6-7816-46AA-AE3F-25BB01FC2DC2");
				intent.putExtra("BookName", "灌篮高手");
				startActivity(intent);
			}
		});
		final BookListAdapter adapter = new BookListAdapter(this);
		final ListView listBook = (ListView)findViewById(R.id.listBook);
		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
			{	
        		// position indexes adapter.list directly, which matches the rows because this
        		// adapter is what the ListView shows.
        		Book book = adapter.list.get(position);
        		// Books without children open straight into BookViewActivity with only their id;
        		// books with children open a child list titled with the book's name.
        		if (book.HasChildBook == false)
        		{
        			Intent intent = new Intent(RecommandActivity.this, BookViewActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	startActivity(intent);
        		}
        		else
        		{
        			Intent intent = new Intent(RecommandActivity.this, ChildBookListActivity.class);
		        	intent.putExtra("BookID", book.BookID);
		        	intent.putExtra("BookName", book.BookName);
		        	startActivity(intent);
        		}
			}
        });
		// Created in onCreate on the main thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1:
					// A null list means the fetch threw. The settings dialog appears only when
					// there is also no network and the screen is still open; otherwise nothing but
					// the loading view changes.
					if (adapter.list == null)
					{
						if (!Utils.IsNetworkAvailable(RecommandActivity.this) && !isFinishing())
						{
							new AlertDialog.Builder(RecommandActivity.this).setTitle("设置网络")
									.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
									.setPositiveButton("设置网络", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface arg0,
												int arg1)
										{
											RecommandActivity.this.startActivityForResult(new Intent(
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
					// The loading view is hidden in both branches, so after a failure with the
					// network reported up the screen is simply left with no list.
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
            	// Runs off the main thread; an exception leaves adapter.list unassigned here, and
            	// the message below is sent regardless.
            	adapter.list = BookManager.GetRecommandBooks();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
 
            // what = 1 is the only code the Handler acts on.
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
		// MobclickAgent.onResume and onPause are called in pairs so the analytics agent can time
		// each visit to this screen.
		MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
