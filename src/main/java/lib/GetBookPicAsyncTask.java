/*
 * Loads one page image of a book in the background and sets it as the background of the
 * LinearLayout passed to execute. When the load finishes, it prefetches the next two pages with a
 * DownloadPageTask.
 */
package lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import brasavel.ireaderserver.com.R;

public class GetBookPicAsyncTask extends AsyncTask<View,Void,Drawable>{
	private Context context;
	private int page;
	private Book book;
	private int width;
	private int height;
	private LinearLayout mView;
	
	public GetBookPicAsyncTask(Context context,Book book,int page,int width,int height){
		this.context =context;
		this.book =book;
		this.page =page;
		this.width = width;
		this.height= height;
	}
	
	@Override
	protected Drawable doInBackground(View... params) {
		Drawable drawable=book.GetBookPic(context, page, width, height);
		// The first execute argument must be a LinearLayout, or this cast throws.
		mView = (LinearLayout) params[0];
		return drawable;
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if(drawable!=null){
			mView.setBackgroundDrawable(drawable);
			// The view id records the outcome: View.NO_ID means loaded, and the error drawable id
			// means the load failed.
			mView.setId(View.NO_ID);
		}
		else
		{
			mView.setBackgroundColor(Color.RED);
			mView.setBackgroundResource(R.drawable.error);
			mView.setId(R.drawable.error);
		}
		// Clearing mView drops the task's hold on the view once it is updated.
		mView=null;
		//加载完成，开始缓存下一页
		if(page<book.BookContents.size()){
			new DownloadPageTask(context,book,page+1,page+2,width,height).execute((Book[])null);
		}
	}
}
