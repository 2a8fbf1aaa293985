/*
 * Downloads the page images of one book, from page start to page end inclusive, on an AsyncTask
 * background thread, reporting each finished page. An optional ProgressDialog is advanced by one
 * per page and dismissed with a toast once it reaches its maximum.
 */
package lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class DownloadPageTask extends AsyncTask<Book, Integer,String> {
		
		private Book book;
		private int start;
		private int end;
		private int width;
		private int height;
		private ProgressDialog dialog;
		private Context context;
		
		public DownloadPageTask(Context context,Book book,
				int start,int end,int width,int height){
			Log.i("Download","开始"+book.BookName+"从第"+start+"页到第"+end+"页");
			this.context = context;
			this.book = book;
			this.start = start;
			this.end = end;
			this.width = width;
			this.height = height;
		}
		
		public DownloadPageTask(Context context,Book book,
				int start,int end,int width,int height,ProgressDialog _dialog){
			
			Log.i("Download","开始"+book.BookName+"从第"+start+"页到第"+end+"页");
			this.context = context;
			this.book = book;
			this.start = start;
			this.end = end;
			this.width = width;
			this.height = height;
			dialog=_dialog;
		}
		
		@Override
		protected String doInBackground(Book... arg0) {
			
			// Cancellation is checked between pages, so a page already being fetched still
			// completes; for start 3 and end 4, pages 3 and 4 are fetched.
			for(int i=start;i<=end && !isCancelled();i++){
				book.DownloadBookPic(context,i, width, height);
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(!isCancelled()){
				if(dialog!=null){
					// The dialog counts up from its own current progress, not from the page
					// number, so the toast fires only if its max equals that starting progress
					// plus end - start + 1.
					int currint=dialog.getProgress()+1;
					dialog.setProgress(currint);
					if(dialog.getMax() == currint){
						Toast.makeText(context, "下载完成，你现在可以离线阅读本书了", Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				}
				Log.i("Download",book.BookName+"第"+values[0]+"页下载完成");
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.cancel(true);
			Log.i("Download","下载任务取消");
		}
	}
