// Stand-in for the waterfall widget library's ScaleImageView: an ImageView whose height follows
// its width in the ratio of the picture's known size.
package com.dodowaterfall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	private int mImageWidth;
	private int mImageHeight;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int width) {
		if (mImageWidth != width) {
			mImageWidth = width;
			requestLayout();
		}
	}

	public void setImageHeight(int height) {
		if (mImageHeight != height) {
			mImageHeight = height;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mImageWidth > 0 && mImageHeight > 0) {
			int width = getMeasuredWidth();
			int height = (int) ((long) width * mImageHeight / mImageWidth);
			setMeasuredDimension(width, height);
		}
	}
}
