/*
 * Rebuilds each local book as a .xrs archive under /Books/. For every book without one, it loads
 * the book by name, downloads each page image at screen size and zips the book. One progress
 * dialog shows the pages of the current book, then the count of finished books. Unless the task is
 * cancelled, completion sets LocalBookIsUpdateed in config_Infos, shows a toast and dismisses the
 * dialog.
 */
package lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

/**
 * 升级本地书籍
 * 
 */
public class UpdateLocalBookTask extends AsyncTask<Book, Integer, String> {
	private ProgressDialog dialog;
	private BookCollection BookList;
	private Context context;

	public UpdateLocalBookTask(Context context, BookCollection bookList,
			ProgressDialog dialog) {
		this.context = context;
		BookList = bookList;
		this.dialog = dialog;
	}

	@Override
	protected String doInBackground(Book... params) {
		int j = BookList.size();
		// Cancellation is checked only before each book, so the book in progress finishes all its
		// page downloads first.
		for (int i = 0; i < j && !isCancelled(); i++) {
			// 如果用户取消了操作，则退出操作
			try {
				Book local_book = BookList.get(i);
				if (local_book != null) {
					String zipFileString = "/Books/" + local_book.BookName
							+ ".xrs";
					File zipFile = ExternalStorage.GetFile(zipFileString);
					// 如果已经升级过了，则跳过
					if (zipFile.exists()) {
						continue;
					}

					Book book = Book
							.GetBookByBookName(local_book.BookName);

					// 兼容屏幕
					WindowManager windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					int width = windowManager.getDefaultDisplay().getWidth();
					int height = windowManager.getDefaultDisplay()
							.getHeight();
					
					// 下载图片
					publishProgress(0);

					int y = book.BookContents.size();
					for (int x = 0; x < y; x++) {

						// One dialog serves both loops: the bar shows the pages of the book being
						// fetched, then how many books are done.
						dialog.setMax(y);
						publishProgress(x + 1);

						book.DownloadBookPic(context, x + 1, width, height);
					}

					dialog.setMax(j);
					publishProgress(i + 1);

					book.ZipBook(false);
				}
			} catch (Exception ex) {// 出错则跳过此书

			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (!isCancelled() && dialog != null) {
			dialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			SharedPreferences spf = context.getSharedPreferences(
					"config_Infos", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = spf.edit();
			editor.putBoolean("LocalBookIsUpdateed", true);
			editor.commit();
			Toast.makeText(context, "升级完成,现在可以离线阅读本地书本了", Toast.LENGTH_LONG)
					.show();
			dialog.dismiss();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.cancel(true);
	}
}
