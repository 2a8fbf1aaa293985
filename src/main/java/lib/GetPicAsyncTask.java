/*
 * Downloads an image URL into a cache folder on external storage and returns it as a Drawable for
 * the ImageView passed to execute. doInBackground keeps that view in mView, reuses the cached file
 * if there is one or fetches it over HTTP, and onPostExecute sets either the image or an error
 * background on the UI thread.
 */
package lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import brasavel.ireaderserver.com.R;

/**
 * 获取远程图片并加载
 * 
 */
public class GetPicAsyncTask extends AsyncTask<ImageView, Void, Drawable> {

	private Context context;
	private ImageView mView;
	private String url;
	private int width;
	private int height;

	public GetPicAsyncTask(Context context, int page, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	public GetPicAsyncTask(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	protected Drawable doInBackground(ImageView... params) {

		// 获取ImageView
		ImageView view = params[0];
		// Kept because onPostExecute receives only the Drawable and needs to know which view to
		// update.
		mView = view;

		try {
			String savedirString = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/BrasaVel/Comic/";
			File savedir = new File(savedirString);
			if (!savedir.exists())
				savedir.mkdirs();

			// The file name comes from Utils.toMd5 of the URL, so the same URL always maps to the
			// same file and is downloaded only once.
			File file = new File(savedir + "/" + Utils.toMd5(url) + ".jpg");

			// 如果文件不存在再重新下载
			if (!file.exists()) {
				Log.i("WebClient", "获取远程图片：" + url);

				// 下载图片
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				// 判断是否下载成功
				if (response.getStatusLine().getStatusCode() == 200) {
					byte[] data = EntityUtils.toByteArray(response.getEntity());
					file.createNewFile();
					FileOutputStream output = new FileOutputStream(file);
					output.write(data);
					output.close();
				} else {
					return null;
				}
			}

			// 读取文件并返回
			Drawable drawable = Drawable.createFromPath(file.getPath());

			Log.i("GetPic", "getpic ok:" + (drawable == null) + ",file:"
					+ file.getPath());

			return drawable;

		} catch (Exception e) {
			Log.e("GetPic", "getpic error:" + e.getMessage());
			e.printStackTrace();
		}

		// Reached only after an exception; the caller then gets the same error image as for a
		// failed download.
		return null;
	}

	/**
	 * 图片获取完成后设置ImageView
	 */
	@Override
	protected void onPostExecute(Drawable drawable) {
		if (mView != null) {
			if (drawable != null) {
				mView.setImageDrawable(drawable);
				mView.setAlpha(255);
			} else {
				System.out.println("loadingPic error");
				mView.setBackgroundColor(Color.RED);
				mView.setBackgroundResource(R.drawable.error);
			}
			mView = null;
		}
	}
}
