/*
 * Lists the books stored under the Books folder of external storage, two to a row, and opens,
 * deletes or upgrades them. Each onResume builds a new adapter and starts a thread that brings the
 * book records in step with the files on disk, then signals a Handler that loads the result into
 * the adapter. BookList is shared by that thread, the handler, the upgrade tip and the delete
 * action, and each writer replaces it with a new list from BookManager. Tapping a cover opens
 * BookViewActivity, and a long press offers deletion.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.Book;
import lib.BookCollection;
import lib.BookManager;
import lib.ExternalStorage;
import lib.GetCoverPicAsyncTask;
import lib.UpdateLocalBookTask;

public class LocalBookActivity extends Activity
{
	public LocalBookListAdapter adapter;
	protected BookCollection BookList = new BookCollection();
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localbook);

		setTitle("已下载的小人书");

		// The flag decides whether the upgrade tip or the plain tip is shown.
		SharedPreferences settings = getSharedPreferences("config_Infos", Context.MODE_PRIVATE);
		// A missing key reads as false, so the upgrade tip stays active until the flag is stored
		// as true.
		Boolean isUpdateed = settings.getBoolean("LocalBookIsUpdateed", false);

		TextView txtUpdateTip = (TextView) findViewById(R.id.txtUpdateTip);
		if (isUpdateed)
		{
			txtUpdateTip.setVisibility(View.GONE);

			TextView txtTip = (TextView) findViewById(R.id.txtTip);
			txtTip.setVisibility(View.VISIBLE);
		}
		else
		{
			txtUpdateTip.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// The upgrade runs over BookList as the onResume scan last left it, and with
					// no books the tap does nothing.
					if (BookList != null && BookList.size() != 0)
					{
						ProgressDialog dialog = new ProgressDialog(LocalBookActivity.this);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.setTitle("小人书数据升级");
						String msg = "正在升级本地小人书数据，请稍等 …";
						msg += "\n\r\n\r升级会将你原来已收藏或离线下载的书本进行打包，如果存在未下载完整的书本，会自动联网进行下载，请在WiFi环境下进行此操作。";
						dialog.setMessage(msg);

						dialog.setIndeterminate(false);
						dialog.setCancelable(true);
						dialog.show();

						UpdateLocalBookTask upgradetask = new UpdateLocalBookTask(LocalBookActivity.this, BookList, dialog);
						// The task receives its books and dialog through the constructor, so
						// execute passes no arguments.
						upgradetask.execute((Book[])null);
					}
				}
			});
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The adapter is rebuilt on every resume from the current BookList, so books from an
		// earlier scan show at once and the new scan replaces them when it ends.
		adapter = new LocalBookListAdapter(this, BookList);
		final ListView listBook = (ListView) findViewById(R.id.listBook);
		listBook.setAdapter(adapter);

		MobclickAgent.onResume(this);

		// The handler is created on the UI thread. The scan posts message 1 when it ends, even
		// after an exception, so the loading layout is hidden and the list refreshed on the main
		// thread, where the adapter takes the scanned books.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1:
					adapter.SetList(BookList);
					adapter.notifyDataSetChanged();
					// An empty list shows the no-record text and hides the upgrade tip; in either
					// case the loading layout is hidden afterwards.
					if (adapter.GetList().size() == 0)
					{
						findViewById(R.id.txtNoRecord).setVisibility(View.VISIBLE);
						findViewById(R.id.txtUpdateTip).setVisibility(View.GONE);
					}
					else
					{
						findViewById(R.id.txtNoRecord).setVisibility(View.GONE);
						listBook.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					if (mThread != null)
					{
						mThread.stop();
					}
					break;
				}
			}
		};

		Thread mThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					File books_root = ExternalStorage.GetFile("/Books/");
					if (!books_root.exists())
						books_root.mkdirs();

					BookCollection dbbooks = BookManager.GetLocalBooks(LocalBookActivity.this);
					File[] booklist = books_root.listFiles();
					// Files are re-imported only when the number of records differs from the
					// number of files, and then every file that opens as a book is saved, not just
					// the new ones: 3 records and 4 files re-save all 4.
					if (dbbooks.size() != booklist.length)
					{

						for (File xrs : booklist)
						{
							Book book = Book.OpenBook(xrs, false);
							if (book != null)
							{
								book.SaveToLocal(LocalBookActivity.this);
							}
						}
					}

					BookCollection list = BookManager.GetLocalBooks(LocalBookActivity.this);
					// The adapter takes the list only later, when the handler runs on the UI thread.
					BookList = list;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		mThread.start();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	class LocalBookListAdapter extends BaseAdapter
	{
		private BookCollection _list = new BookCollection();
		private ArrayList<BookCollection> displaybooklist = new ArrayList<BookCollection>();
		private Context context;

		public LocalBookListAdapter(Context context)
		{
			this.context = context;
		}

		public LocalBookListAdapter(Context context, BookCollection list)
		{
			this.context = context;

			SetList(list);
		}

		public BookCollection GetList()
		{
			return _list;
		}

		public void SetList(BookCollection list)
		{
			_list = list;

			displaybooklist = new ArrayList<BookCollection>();
			int i = 0;
			int j = _list.size();
			// Books are paired into rows, so 5 books give rows [0, 1], [2, 3] and [4], getCount
			// returns 3, and the last row holds one book.
			while (i < j)
			{
				BookCollection books = new BookCollection();
				books.add(_list.get(i));

				if (++i < j)
				{
					books.add(_list.get(i));
					i++;
				}

				displaybooklist.add(books);
			}
		}

		public int getCount()
		{
			return displaybooklist.size();
		}

		public Object getItem(int index)
		{
			return displaybooklist.get(index);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			try
			{
				LayoutInflater inflater = (LayoutInflater) LocalBookActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row view is inflated on every call, so nothing from a previously shown row
				// carries over.
				view = inflater.inflate(R.layout.localbook_item, null);

				BookCollection books = displaybooklist.get(position);

				if (books.size() >= 1)
				{
					Book book = books.get(0);
					ImageView imgBook1 = (ImageView) view.findViewById(R.id.imgBook1);
					// The Book is kept as the image's tag, and BookItemOnClick reads it back from
					// the view for both a tap and a long press.
					imgBook1.setTag(book);

					new GetCoverPicAsyncTask(book).execute(imgBook1);

					imgBook1.setOnClickListener(new BookItemOnClick());
					imgBook1.setOnLongClickListener(new BookItemOnClick());
				}

				if (books.size() >= 2)
				{
					Book book = books.get(1);
					LinearLayout layoutBook2 = (LinearLayout) view.findViewById(R.id.layoutBook2);
					layoutBook2.setVisibility(View.VISIBLE);
					ImageView imgBook2 = (ImageView) view.findViewById(R.id.imgBook2);
					imgBook2.setTag(book);

					new GetCoverPicAsyncTask(book).execute(imgBook2);

					imgBook2.setOnClickListener(new BookItemOnClick());
					imgBook2.setOnLongClickListener(new BookItemOnClick());
				}
			}
			catch (Exception e)
			{
				// On any failure the message is shown as a toast and the row's view is returned as
				// null.
				e.printStackTrace();
				Toast.makeText(LocalBookActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				view = null;
			}

			return view;
		}

	}

	public class BookItemOnClick implements View.OnClickListener, View.OnLongClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(LocalBookActivity.this, BookViewActivity.class);
			Book book = (Book) v.getTag();
			if (book == null)
			{
				Toast.makeText(LocalBookActivity.this, "本书不存在或已被删除", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// IsZipFile tells the viewer whether BookName plus .xrs exists under Books; BookID
				// and BookName are passed either way.
				File file = ExternalStorage.GetFile("/Books/" + book.BookName + ".xrs");
				if (file != null && file.exists())
				{
					intent.putExtra("IsZipFile", true);
				}
				else
				{
					intent.putExtra("IsZipFile", false);
				}
				intent.putExtra("BookID", book.BookID);
				intent.putExtra("BookName", book.BookName);
				startActivity(intent);
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			final Book currentBook = (Book) v.getTag();
			if (currentBook == null)
			{
				Toast.makeText(LocalBookActivity.this, "本书不存在或已被删除", Toast.LENGTH_SHORT).show();
			}
			else
			{
				List<String> list = new ArrayList<String>();
				list.add("删除");
				AlertDialog ad = new AlertDialog.Builder(LocalBookActivity.this).setTitle("快捷操作")
						.setAdapter(new ArrayAdapter<String>(LocalBookActivity.this, android.R.layout.select_dialog_item, list), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int index)
							{
								// The dialog has a single entry, so any chosen index deletes; the
								// list is then reread from BookManager, and the adapter and
								// BookList both take it, so the next upgrade tap and resume stay
								// in step.
								currentBook.RemoveAtLocal(LocalBookActivity.this);
								
								BookCollection list = BookManager.GetLocalBooks(LocalBookActivity.this);
					            adapter.SetList(list);
					            
					            BookList = list;
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton("取消", null).create();

				// getListView is called after create(), once the dialog and its list exist.
				ad.getListView().setBackgroundColor(Color.rgb(42, 42, 42));

				ad.show(); // 显示对话框
			}

			// Returning true consumes the long press, so the click handler does not also open the
			// book.
			return true;
		}
	}

}
