/*
 * Runs a whole-book download as an IntentService. The intent names the book and the target width
 * and height. Each page image is fetched in turn while a notification shows progress, then the
 * book is saved locally, zipped and announced with a toast. Intents are handled one at a time on
 * the service's worker thread.
 */
package lib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import brasavel.ireaderserver.com.BookViewActivity;
import brasavel.ireaderserver.com.R;

public class DownloadService extends IntentService {

	private Handler handler;
	
	public DownloadService() {
		super("DownloadService");
		// The service is constructed on the main thread, so this Handler posts to the main looper
		// and the closing toast runs on the UI thread.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		String bookName = _intent.getStringExtra("BookName");
		int width = _intent.getIntExtra("Width", 480);
		int height = _intent.getIntExtra("Height",800);
		final Book CurrentBook = Book.GetBookByBookName(bookName);
		// An unknown book name does nothing: no notification and no download.
		if(CurrentBook!=null)
		{
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon_download,CurrentBook.BookName+"正在下载..",System.currentTimeMillis());
			
			Intent intent = new Intent(this,BookViewActivity.class);
			intent.putExtra("BookID", CurrentBook.BookID);
			intent.putExtra("BookName", CurrentBook.BookName);
			PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.download_notification_layout);
			
			int j=CurrentBook.BookContents.size();
			for(int i=0;i<j;i++){
				contentView.setTextViewText(R.id.download_title, "[下载]"+CurrentBook.BookName+"..");
				// The notification is updated before page i+1 is fetched, so it shows the page in
				// progress; with 12 pages the first pass shows 1/12. The fixed id 2 makes every
				// download reuse one notification.
				contentView.setTextViewText(R.id.download_rate, (i+1)+"/"+j);
				contentView.setProgressBar(R.id.download_progress, j, (i+1), false);
				notification.contentView = contentView;
				notification.contentIntent = contentIntent;
				notificationManager.notify(2, notification);
				CurrentBook.DownloadBookPic(this, i+1, width, height);
				
			}
			CurrentBook.SaveToLocal(getApplicationContext());
			
			CurrentBook.ZipBook(true);
			handler.post(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "小人书"+CurrentBook.BookName+"下载完毕", Toast.LENGTH_SHORT).show();
				}
					
			});
			Log.i("DownloadService", "小人书下载完毕");
		}
	}

}
