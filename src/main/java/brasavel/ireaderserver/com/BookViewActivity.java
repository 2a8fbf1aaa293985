/*
 * Shows a book page by page in a full-screen ViewFlipper. onCreate loads the Book on a background
 * thread, from a local archive, by id or by name, and posts message 1 to a Handler. On the UI
 * thread that Handler builds one page view per entry in BookContents and shows the last-read page.
 * Keys, flings and taps all lead to the four Flipper methods, which swap pages with animations. A
 * shared RemoveAnimationListener draws the incoming page when its animation starts and, when the
 * animation ends, starts its image load through BindPic and clears the outgoing page.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSnsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.Book;
import lib.DownloadService;
import lib.GetBookPicAsyncTask;
import lib.Utils;

/**
 * 内容文章显示类
 * 
 */
public class BookViewActivity extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Screen size used as the target size for page images in BindPic and onAnimationStart.
	 */
	private Display clientSize;
	private ViewFlipper flipper;
	/**
	 * Page view now shown. Its Integer tag is the 1-based page number that the navigation methods
	 * compare with the page count. It is null until the loader handler has built the pages.
	 */
	private View currentView;
	/**
	 * Outgoing page, whose background is cleared when the out-animation ends so its bitmap is
	 * released.
	 */
	private View lastView;
	/**
	 * Created only after the book loads; onTouchEvent returns false while it is still null.
	 */
	private GestureDetector detector;
	/**
	 * Written by the loader thread and read on the UI thread; it is set to null when loading
	 * throws.
	 */
	private Book CurrentBook = new Book();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* 取消标题 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* 取消状态栏 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Also lets the reader appear over the lock screen.
		super.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.book);

		// 获取传递过来的参数
		Intent intent = this.getIntent();
		final String bookid = intent.getStringExtra("BookID");
		final String bookName = intent.getStringExtra("BookName");
		// 1-based page to open; it defaults to the first page when the extra is absent.
		int lastReadPage = intent.getIntExtra("page", 1);
		// When true, the book is opened from a local path built from its name instead of being
		// fetched.
		final Boolean IsZipFile = intent.getBooleanExtra("IsZipFile", false);

		// 获取当前屏幕信息
		WindowManager manager = this.getWindowManager();
		clientSize = manager.getDefaultDisplay();

		// Created on the UI thread, so the view building below runs there even though the message
		// comes from the loader thread.
		final Handler handler = new Handler()// handle封装了消息，创建一个Handler对象
		{
			public void handleMessage(Message msg)// 定义一个Handler，用于处理下载线程与UI间通讯
			{
				switch (msg.what)// 判断消息
				{
				case 1:
					// Null here means the loader thread caught an exception.
					if (CurrentBook == null) {
						Toast.makeText(BookViewActivity.this, "书本内容获取失败", Toast.LENGTH_LONG).show();
					} else {
						BookViewActivity.this.setTitle(CurrentBook.BookName);
						// 初始化手势检测器
						detector = new GestureDetector(BookViewActivity.this);
						// 初始化flipper
						flipper = (ViewFlipper) findViewById(R.id.vfLayouter);
						// Each content entry becomes one page view; a book with no entries falls
						// through to the network check.
						if (CurrentBook.BookContents != null && CurrentBook.BookContents.size() != 0) {
							int j = CurrentBook.BookContents.size();
							for (int i = 0; i < j; i++) {
								LinearLayout output = new LinearLayout(BookViewActivity.this);
								output.setOrientation(LinearLayout.VERTICAL);
								output.setGravity(Gravity.BOTTOM);
								output.setBackgroundColor(Color.WHITE);
								// The tag is the 1-based page number; for example the third entry
								// (i=2) is tagged 3 and labelled "3".
								output.setTag(i + 1);

								// 建立HorizontalScrollView,解决图片过大时拖动问题
								HorizontalScrollView imagePhoto = new HorizontalScrollView(BookViewActivity.this);
								imagePhoto.setFillViewport(true);
								imagePhoto.setBackgroundColor(Color.parseColor("#FF00FF"));
								output.addView(imagePhoto);

								// 建立页码
								TextView tv = new TextView(BookViewActivity.this);
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								tv.setText(Integer.toString(i + 1));
								output.addView(tv);

								// 加入到flipper中
								flipper.addView(output);

								// Only the last-read page gets a placeholder and an image load at
								// startup; other pages get theirs when navigated to. With page 5
								// and 8 entries, i=4 matches and child 4 is shown. If lastReadPage
								// exceeds the count, nothing matches, currentView stays null and
								// the navigation methods do nothing.
								if (i == lastReadPage - 1) {
									currentView = output;
									currentView.setBackgroundResource(R.drawable.loading_pic);
									flipper.setDisplayedChild(lastReadPage - 1);
									// BindPic reads flipper.getCurrentView, so it must come after
									// setDisplayedChild.
									BindPic();
								}
							}
						} else {
							// The dialog appears only when the network is down; an empty book on a
							// working network shows nothing.
							if (!Utils.IsNetworkAvailable(BookViewActivity.this)) {
								new AlertDialog.Builder(BookViewActivity.this).setTitle("设置网络")
										// 设置对话框标题
										.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
										// 设置显示的内容
										.setPositiveButton("设置网络",// 添加确定按钮
												new DialogInterface.OnClickListener() {// 确定按钮的响应事件
													public void onClick(DialogInterface dialog, int which) {
														startActivityForResult(new Intent(
																android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
													}

												}).setNegativeButton("取消",// 添加返回按钮
														null)// 响应事件
										.show();// 在按键响应事件中显示此对话框
							}
						}
					}
				}
				super.handleMessage(msg);
			}
		};

		// Any exception leaves CurrentBook null, and message 1 is sent in every case so the
		// handler always runs.
		Thread mThread = new Thread() {
			public void run() {
				try {
					if (IsZipFile) {
						CurrentBook = Book.OpenBook("/Books/" + bookName + ".xrs");
					} else {
						if (bookName == null || bookName.equals("")) {
							CurrentBook = Book.GetBookById(bookid);
						} else {
							CurrentBook = Book.GetBookByBookName(bookName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					CurrentBook = null;
				}

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		mThread.start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up and left go back a page, down and right go forward; the key is still passed on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			FlipperUp();
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			FlipperDown();
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			FlipperLeft();
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			FlipperRight();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are matched by title in onOptionsItemSelected, so these strings must match the
		// ones there exactly.
		menu.add("下载");
		menu.add("分享");
		menu.add("跳转..");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Actions are chosen by comparing the item's title; each returns false without acting
		// until a book with contents and a name has loaded.
		if (item.toString().equals("收藏")) {
			if (CurrentBook == null || CurrentBook.BookContents == null) {
				return false;
			}
			if (CurrentBook.BookName == null) {
				return false;
			}
			CurrentBook.SaveToLocal(this);
			Toast.makeText(this, "收藏成功!", Toast.LENGTH_LONG).show();
		}

		if (item.toString().equals("分享")) {
			if (CurrentBook == null || CurrentBook.BookContents == null) {
				return false;
			}
			if (CurrentBook.BookName == null) {
				return false;
			}

			// Book metadata for the share call; Category is optional and is left out when null.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("BookID", CurrentBook.BookID);
			map.put("BookName", CurrentBook.BookName);
			map.put("Author", CurrentBook.Author);
			if (CurrentBook.Category != null) {
				map.put("Category", CurrentBook.Category.CategoryName);
			}
			map.put("Intro", CurrentBook.Intro);
			map.put("CoverPic", CurrentBook.CoverPic);

			Drawable coverPic = CurrentBook.GetCoverPic();
			// The cover is converted to bytes so it can be passed to the share call with the
			// metadata.
			byte[] picture = Utils.DrawableToBytes(coverPic);

			UMSnsService.share(this, picture, map, null);
		}

		if (item.toString().equals("跳转..")) {
			if (CurrentBook == null || CurrentBook.BookContents == null) {
				return false;
			}
			if (CurrentBook.BookName == null) {
				return false;
			}

			// Labels are 1-based, but the click index is 0-based and equals the flipper child
			// index, so "第3页" picks child 2.
			List<String> list = new ArrayList<String>();
			for (int i = 1; i <= CurrentBook.BookContents.size(); i++) {
				list.add("第" + i + "页");
			}

			// Recorded so that the end of the out-animation clears the page being left.
			lastView = flipper.getCurrentView();

			AlertDialog ad = new AlertDialog.Builder(this).setTitle("跳转到指定页").setAdapter(new ArrayAdapter<String>(BookViewActivity.this,android.R.layout.select_dialog_item, list), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// currentView is set before switching so that onAnimationStart draws into the
					// target page.
					currentView = flipper.getChildAt(index);
					flipper.setInAnimation(AnimationUtils.loadAnimation(BookViewActivity.this, R.layout.animation_left_in));

					Animation aniout = AnimationUtils.loadAnimation(BookViewActivity.this, R.layout.animation_left_out);
					aniout.setAnimationListener(new RemoveAnimationListener());

					flipper.setOutAnimation(aniout);
					flipper.setDisplayedChild(index);
				}
			}).setNegativeButton("取消", null).create();
			ad.show();

		}

		if (item.toString().equals("下载")) {
			if (CurrentBook == null || CurrentBook.BookContents == null) {
				return false;
			}
			if (CurrentBook.BookName == null) {
				return false;
			}

			// The screen size is passed along with the book's id and name to the download service.
			WindowManager manager = this.getWindowManager();
			int width = manager.getDefaultDisplay().getWidth();
			int height = manager.getDefaultDisplay().getHeight();

			Intent serviceIntent = new Intent(this, DownloadService.class);
			serviceIntent.putExtra("BookID", CurrentBook.BookID);
			serviceIntent.putExtra("BookName", CurrentBook.BookName);
			serviceIntent.putExtra("Width", width);
			serviceIntent.putExtra("Height", height);
			this.startService(serviceIntent);

			Toast.makeText(getApplicationContext(), CurrentBook.BookName + "已加入到下载队列", Toast.LENGTH_SHORT).show();
		}

		if (item.toString().equals("返回")) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	// 将该Activity上的触碰事件交给GestureDetector处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector == null ? false : detector.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * onShowPress:用户手指按在触摸屏，并且没有移动或松开。此事件很快就会执行进行onSingleTapUp
	 */
	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;

		if (e1 != null && e2 != null) {
			// Horizontal swipes over 120 px are checked before vertical ones over 200 px. A swipe
			// left or up moves forward, and a swipe right or down moves back. Any fling with both
			// events present counts as consumed, even a short one that turns no page.
			if (e1.getX() - e2.getX() > 120) // 像左滑动
			{
				FlipperRight();
			} else if (e1.getX() - e2.getX() < -120) // 往右滑动
			{
				FlipperLeft();
			} else if (e1.getY() - e2.getY() > 200) {
				FlipperDown();
			} else if (e1.getY() - e2.getY() < -200) {
				FlipperUp();
			}
			result = true;
		}
		return result;
	}

	/**
	 * onSingleTapUp:用户（轻触触摸屏后）松开，由一个1个MotionEvent ACTION_UP触发
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// If the shown page's id equals R.drawable.error, a tap shows the placeholder and reloads
		// its image; any other tap turns to the next page.
		if (currentView != null && currentView.getId() == R.drawable.error) {
			currentView.setBackgroundResource(R.drawable.loading_pic);
			BindPic();
		} else {
			FlipperRight();
		}
		return false;
	}

	private void BindPic() {
		// 获取当前的图片，挂载上
		View view = flipper.getCurrentView();
		// The tag set when the views were built picks the page image and is stored as the last
		// read page.
		int page = (Integer) view.getTag();
		GetBookPicAsyncTask pictask = new GetBookPicAsyncTask(BookViewActivity.this, CurrentBook, page, clientSize.getWidth(), clientSize.getHeight());
		// The task receives the page view itself and loads the page image into it.
		pictask.execute(view);

		CurrentBook.SetFlagLastReadBook(BookViewActivity.this, page);
	}

	/**
	 * 向左收拾
	 */
	private void FlipperLeft() {
		if (currentView == null) {
			return;
		}
		if (currentView.getTag() == null) {
			return;
		}

		// Page 1 has no previous page, so a toast is shown instead of flipping.
		if (((Integer) currentView.getTag()) == 1) {
			Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
			return;
		}

		lastView = flipper.getCurrentView();

		// 设置切换动画
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.layout.animation_right_in));

		Animation aniout = AnimationUtils.loadAnimation(this, R.layout.animation_right_out);
		aniout.setAnimationListener(new RemoveAnimationListener());

		flipper.setOutAnimation(aniout);
		flipper.showPrevious();

		// showPrevious changes the displayed child, so currentView is read again; the animation
		// listener depends on it.
		currentView = flipper.getCurrentView();
	}

	/**
	 * 向右收拾
	 */
	private void FlipperRight() {
		// Does nothing before the book and its pages exist.
		if (flipper == null || CurrentBook == null || CurrentBook.BookContents == null || currentView == null) {
			return;
		}
		if (currentView.getTag() == null) {
			return;
		}

		int page = (Integer) currentView.getTag();
		// Tags run from 1 to size, so a tag equal to the size is the last page; for example page 8
		// of 8 stops here.
		if (page == CurrentBook.BookContents.size()) {
			Toast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
		} else {
			lastView = flipper.getCurrentView();

			// 设置切换动画
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.layout.animation_left_in));
			Animation ani = AnimationUtils.loadAnimation(this, R.layout.animation_left_out);
			ani.setAnimationListener(new RemoveAnimationListener());
			flipper.setOutAnimation(ani);
			flipper.showNext();

			currentView = flipper.getCurrentView();
		}
	}

	/**
	 * 向上收拾
	 */
	private void FlipperUp() {
		// Same checks as FlipperLeft, but with push-down animations.
		if (currentView == null) {
			return;
		}
		if (currentView.getTag() == null) {
			return;
		}

		if (((Integer) currentView.getTag()) == 1) {
			Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
			return;
		}

		lastView = flipper.getCurrentView();

		// 设置切换动画
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.layout.animation_push_down_in));

		Animation aniout = AnimationUtils.loadAnimation(this, R.layout.animation_push_down_out);
		aniout.setAnimationListener(new RemoveAnimationListener());

		flipper.setOutAnimation(aniout);
		flipper.showPrevious();

		currentView = flipper.getCurrentView();
	}

	/**
	 * 向下收拾
	 */
	private void FlipperDown() {
		if (currentView == null) {
			return;
		}
		if (currentView.getTag() == null) {
			return;
		}

		// Same last-page test as FlipperRight, but with push-up animations.
		int page = (Integer) currentView.getTag();
		if (page == CurrentBook.BookContents.size()) {
			Toast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
		} else {
			lastView = flipper.getCurrentView();

			// 设置切换动画
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.layout.animation_push_up_in));

			Animation aniout = AnimationUtils.loadAnimation(this, R.layout.animation_push_up_out);
			aniout.setAnimationListener(new RemoveAnimationListener());

			flipper.setOutAnimation(aniout);
			flipper.showNext();

			currentView = flipper.getCurrentView();
		}
	}

	/**
	 * A new instance is attached to each out-animation; it works on the shared currentView and
	 * lastView fields, not on its own state.
	 */
	private class RemoveAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// currentView already points to the incoming page, so BindPic loads that page's image
			// and records it.
			BindPic();// 加载新出来的View中的图片

			// 删除动画后的View占的内存中的位图
			if (lastView != null) {
				// Clearing the outgoing page's background drops its bitmap; the page is drawn
				// again by onAnimationStart if shown later.
				lastView.setBackgroundDrawable(null);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// As the new page slides in, a locally stored picture for that page is shown at once
			// if available, otherwise the placeholder.
			int page = (Integer) currentView.getTag();
			Drawable drawable = CurrentBook.GetLocalBookPic(page, clientSize.getWidth(), clientSize.getHeight());
			if (drawable == null) {
				currentView.setBackgroundResource(R.drawable.loading_pic);
			} else {
				currentView.setBackgroundDrawable(drawable);
			}
		}
	}
}
