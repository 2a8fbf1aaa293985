/*
 * Lists the books under one entry, given by the BookID extra and titled with BookName. A
 * background thread fills the adapter's list from BookManager and posts message 1. The UI-thread
 * Handler then attaches the adapter or shows an offline dialog or tip, and hides the loading
 * layout either way. Tapping a row opens BookViewActivity for that row's book.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import lib.BookManager;
import lib.Utils;

/**
 * 二级类别的书本List
 * 
 */
public class ChildBookListActivity extends Activity {
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取消状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.childbooklist);

		Intent intent = this.getIntent();
		final String BookID = intent.getStringExtra("BookID");
		String BookName = intent.getStringExtra("BookName");

		this.setTitle(BookName);

		// The loader thread writes the adapter's list, which stays null if loading throws; the
		// handler treats null as failure.
		final BookListAdapter adapter = new BookListAdapter(this);
		final ListView listBook = (ListView) this.findViewById(R.id.listBook);
		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ChildBookListActivity.this, BookViewActivity.class);
				// Only BookID is passed, so BookViewActivity loads the book by id and opens at
				// page 1.
				intent.putExtra("BookID", adapter.list.get(position).BookID);
				ChildBookListActivity.this.startActivity(intent);
			}
		});

		final Handler handler = new Handler()// handle封装了消息，创建一个Handler对象
		{
			public void handleMessage(Message msg)// 定义一个Handler，用于处理下载线程与UI间通讯
			{
				switch (msg.what)// 判断消息
				{
				case 1:
					// Failure with no network offers the wireless settings, unless the screen is
					// already left; otherwise failure shows the tip message instead.
					if (adapter.list == null) {
						if (!Utils.IsNetworkAvailable(ChildBookListActivity.this) && !isFinishing()) {
							new AlertDialog.Builder(ChildBookListActivity.this).setTitle("设置网络")
									// 设置对话框标题
									.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
									// 设置显示的内容
									.setPositiveButton("设置网络",// 添加确定按钮
											new DialogInterface.OnClickListener() {// 确定按钮的响应事件
												@Override
												public void onClick(DialogInterface dialog, int which) {
													startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
												}

											}).setNegativeButton("取消",// 添加返回按钮
											null)// 响应事件
									.show();// 在按键响应事件中显示此对话框
						} else {
							TextView tipMsg = (TextView) ChildBookListActivity.this.findViewById(R.id.tipMsg);
							tipMsg.setVisibility(View.VISIBLE);
						}
					} else {
						// The adapter is attached only once its list has been filled.
						listBook.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}

					// Hidden on both success and failure.
					ChildBookListActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					if (mThread != null) {
						mThread.stop();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		Thread mThread = new Thread() {
			public void run() {
				try {
					// An exception is only logged; the message below is still sent, so the loading
					// indicator is always hidden.
					adapter.list = BookManager.GetChildBooks(BookID);
				} catch (Exception e) {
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
	protected void onResume() {
		super.onResume();
		// Reports each resume and pause of this screen to the analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
