// Stand-in for the older Mobclick analytics SDK: page reports are accepted and dropped.
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
