// Stand-in for the BitmapFun sample's ImageFetcher: hands the work to Universal Image Loader,
// which downloads, caches and decodes off the UI thread.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageFetcher {
	private final ImageLoader mLoader;
	private DisplayImageOptions mOptions;

	/** imageSize is the decode size used while a view's own size is not yet known. */
	public ImageFetcher(Context context, int imageSize) {
		mLoader = ImageLoader.getInstance();
		synchronized (ImageFetcher.class) {
			if (!mLoader.isInited()) {
				Context appContext = context.getApplicationContext();
				ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
						appContext != null ? appContext : context);
				if (imageSize > 0) {
					config.memoryCacheExtraOptions(imageSize, imageSize);
				}
				mLoader.init(config.build());
			}
		}
		setLoadingImage(0);
	}

	/** The picture shown while loading, and kept when the address is empty or the load fails. */
	public void setLoadingImage(int resId) {
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(resId)
				.showImageForEmptyUri(resId)
				.showImageOnFail(resId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/** true pauses the loader's pending work, false lets it go on. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		// In BitmapFun, true makes pending tasks skip and drop their work; here true only pauses
		// the loader, and false resumes the queued loads.
		if (exitTasksEarly) {
			mLoader.pause();
		} else {
			mLoader.resume();
		}
	}

	public void loadImage(String url, ImageView imageView) {
		mLoader.displayImage(url, imageView, mOptions);
	}
}
