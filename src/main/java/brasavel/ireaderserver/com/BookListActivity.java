/*
 * Lists the books of one category, given by intent extras, one page at a time. onCreate builds the
 * category from the extras, adds a "pager" footer and calls initList. initList fetches the first
 * page on a background thread and hands control back to the UI thread through a Handler message
 * with what 1. The handler binds the adapter and, while the current page is below the page count,
 * arms a next button that fetches the following page on another thread and appends it.
 * CurrentBooks.CurrentPage is shared by these threads and serves as the paging cursor. Tapping a
 * book opens either its viewer or its child-book list.
 */
package brasavel.ireaderserver.com;

import adapters.BookListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.exmobwin.banner.TAdView;
import com.umeng.analytics.MobclickAgent;

import lib.Book;
import lib.BookCategory;
import lib.BookCollection;
import lib.BookManager;
import lib.Config;
import lib.Utils;

public class BookListActivity extends Activity {

	/**
	 * Holds only the category and the current page; the loaded books live in adapter.list.
	 */
	protected BookCollection CurrentBooks = new BookCollection();
	protected BookListAdapter adapter = new BookListAdapter(this);
	private Thread mThread;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示时解除键盘锁
		super.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.booklist);

		Intent intent = this.getIntent();
		CurrentBooks.Category = new BookCategory();
		CurrentBooks.Category.CategoryID = intent.getStringExtra("CategoryId");
		CurrentBooks.Category.CategoryName = intent
				.getStringExtra("CategoryName");
		// Page defaults to 1 when the extra is absent; CategoryId and CategoryName are null if
		// they are missing.
		CurrentBooks.CurrentPage = intent.getIntExtra("Page", 1);
		this.setTitle(CurrentBooks.Category.CategoryName);

		final ListView listBook = (ListView) this.findViewById(R.id.listBook);
		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Book book = adapter.list.get(position);
				// Books with HasChildBook open ChildBookListActivity with both id and name; the
				// others go straight to BookViewActivity with only the id.
				if (!book.HasChildBook) {
					Intent intent = new Intent(BookListActivity.this,
							BookViewActivity.class);
					intent.putExtra("BookID", book.BookID);
					startActivity(intent);// 启动另一个Activity
				} else {
					Intent intent = new Intent(BookListActivity.this,
							ChildBookListActivity.class);
					intent.putExtra("BookID", book.BookID);
					intent.putExtra("BookName", book.BookName);
					startActivity(intent);// 启动另一个Activity
				}
			}
		});

		// 添加loading布局
		final LinearLayout pager = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.booklist_pager, null);
		// The tag lets initList find this footer again with findViewWithTag, including on the
		// reload after the network settings screen.
		pager.setTag("pager");
		listBook.addFooterView(pager);

		initList();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		// Hidden by default, so the ad area takes space only when IsShowAd is set and a banner
		// view has been added.
		adLayout.setVisibility(View.GONE);
		Config CurrentConfig = Config.GetConfig(BookListActivity.this);
		if (CurrentConfig.IsShowAd) {
			// 初始化广告
			TAdView adView = new TAdView(this);
			adLayout.addView(adView);
			adLayout.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	private void initList() {

		// The dialog does not stop loading: the fetch below still starts, and returning from the
		// settings screen runs onActivityResult, which calls initList again.
		if (!Utils.IsNetworkAvailable(BookListActivity.this)) {
			new AlertDialog.Builder(this)
					.setTitle("设置网络")
					.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
					.setPositiveButton("设置网络",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									BookListActivity.this
											.startActivityForResult(intent, 0);

								}
							}).setNegativeButton("取消", null).show();
		}

		final ListView listBook = (ListView) this.findViewById(R.id.listBook);
		final LinearLayout pager = (LinearLayout) listBook
				.findViewWithTag("pager");

		// 异步加载
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (adapter.list != null) {
						listBook.setAdapter(adapter);// 绑定到ListView
						adapter.notifyDataSetChanged(); // 刷新列表
					}

					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					if (mThread != null)
						mThread.stop();

					// 加载下一页
					if (CurrentBooks == null || adapter == null
							|| adapter.list == null) {
						// When the first page failed to load, adapter.list is null, so only the
						// tip message is shown and no paging is set up.
						TextView tipMsg = (TextView) findViewById(R.id.tipMsg);
						tipMsg.setVisibility(View.VISIBLE);
					} else {
						// The check runs once per load. For example, with CurrentPage 1 and
						// PageCount 3 the next button is armed and stays armed after later pages;
						// only an empty page from the server hides the pager.
						if (CurrentBooks.CurrentPage < adapter.list.PageCount) {
							// 获取控件加载Listener
							final Button btnNext = (Button) pager
									.findViewById(R.id.btnNext);
							final LinearLayout layoutNextLoading = (LinearLayout) pager
									.findViewById(R.id.layoutNextLoading);
							btnNext.setEnabled(true);
							btnNext.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									btnNext.setVisibility(View.GONE);
									layoutNextLoading
											.setVisibility(View.VISIBLE);

									// 读取下一页书籍，网络请求在后台线程，结果回到UI线程显示
									new Thread() {
										public void run() {

											// The page advances before the request, so the next
											// click asks for the page after it; it advances even
											// when the fetch returns nothing.
											CurrentBooks.CurrentPage++;
											final BookCollection list = BookManager
													.GetBookListByCategory(
															CurrentBooks.Category,
															CurrentBooks.CurrentPage);
											runOnUiThread(new Runnable() {
											public void run() {
											// A null or empty page ends paging: a toast is shown
											// and the whole footer is hidden.
											if (list != null
													&& list.size() != 0) {
												adapter.list.addAll(list);
												adapter.notifyDataSetChanged();

												// 修改按钮样式
												btnNext.setVisibility(View.VISIBLE);
												layoutNextLoading
														.setVisibility(View.GONE);
											} else {
												Toast toast = Toast
														.makeText(
																BookListActivity.this,
																"已无更多内容",
																Toast.LENGTH_SHORT);
												toast.show();

												pager.setVisibility(View.GONE);
											}
											}
											});
										}
									}.start();

								}
							});
						}
					}
					break;
				}
			}
		};

		// 加载书籍列表
		final Thread mThread = new Thread() {
			@Override
			public void run() {
				// 读取书籍列表
				try {

					// An exception leaves adapter.list unchanged, which is null on the first load,
					// and the message below is sent either way, so the handler always hides the
					// loading layout.
					adapter.list = BookManager.GetBookListByCategory(
							CurrentBooks.Category, CurrentBooks.CurrentPage);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// 通知加载完成
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		mThread.start();
	}

	/**
	 * 页面恢复时统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 页面暂停时统计
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Activity销毁时执行
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-runs the whole load whenever a started activity returns; here that is the wireless
		// settings screen opened from the network dialog.
		initList();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("设置");
		menu.add("关于");

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, so these strings must equal those added in
		// onCreateOptionsMenu.
		if (item.toString().equals("设置")) {
			Intent config = new Intent();
			config.setClass(BookListActivity.this, ConfigActivity.class);
			this.startActivity(config);
		}

		if (item.toString().equals("关于")) {
			Intent about = new Intent();
			about.setClass(BookListActivity.this, AboutActivity.class);
			this.startActivity(about);
		}

		return super.onOptionsItemSelected(item);
	}
}
