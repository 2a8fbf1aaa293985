// Stand-in for the Tencent MobWIN ad SDK's banner: a plain strip that marks where the ad would be.
package com.tencent.exmobwin.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class TAdView extends TextView {
	private static final int BANNER_HEIGHT_DP = 50;

	public TAdView(Context context) {
		super(context);
		setText("广告");
		setTextColor(Color.rgb(0x33, 0x33, 0x33));
		setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
		setGravity(Gravity.CENTER);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setMinHeight((int) (BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f));
	}
}
