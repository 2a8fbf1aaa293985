// Stand-in for the Tencent MobWIN ad SDK: there is no ad service to start or stop.
package com.tencent.exmobwin;

import android.content.Context;

public final class MobWINManager {
	private MobWINManager() {
	}

	public static void init(Context context, int mode) {
	}

	public static void destroy() {
	}
}
