/*
 * Fetches a book's cover image in the background and sets it as the background of the view passed
 * to execute.
 */
package lib;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

public class GetCoverPicAsyncTask extends AsyncTask<View,Void,Drawable> {
		private Book book;
		private View mView;
		
		public GetCoverPicAsyncTask(Book book){
			this.book = book;
		}
		@Override
		protected Drawable doInBackground(View... params) {
			Drawable drawable=null;
			View v=params[0];
			
			try{
				if(book!=null){
					drawable=book.GetCoverPic();
				}
			}
			catch(Exception ex){
				Log.v("img",ex.getMessage());
				return null;
			}
			mView=v;
			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A null book, a thrown exception or a null image leaves the view unchanged.
			if(result!=null){
				mView.setBackgroundDrawable(result);
				mView=null;
			}
		}
	}
