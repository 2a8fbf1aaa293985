// Stand-in for the Umeng social sharing SDK: a social sharing service is not rebuilt, so nothing is posted.
package com.umeng.api.sns;

import android.app.Activity;

import java.util.HashMap;

public final class UMSnsService {
	/** The type of the share callback; the app passes none. */
	public interface ShareListener {
	}

	private UMSnsService() {
	}

	public static void share(Activity activity, byte[] picture, HashMap<String, String> content,
			ShareListener listener) {
	}
}
