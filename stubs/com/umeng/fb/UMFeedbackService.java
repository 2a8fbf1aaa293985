// Stand-in for the Umeng feedback SDK: no feedback screen is opened.
package com.umeng.fb;

import android.content.Context;

public final class UMFeedbackService {
	private UMFeedbackService() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
