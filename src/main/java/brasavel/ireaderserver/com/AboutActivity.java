/*
 * Shows an about screen whose title carries the installed version name, opens a feedback screen
 * from a button, and hides the ad area based on the stored config and the network state. The
 * lifecycle hooks report resume and pause to the analytics agent.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import lib.Config;
import lib.Utils;

public class AboutActivity extends Activity {
	/**
	 * Reads versionName for this package from the package manager. Any exception is swallowed, so
	 * the caller gets an empty string and the title then ends in "v" with nothing after it.
	 */
	private String getVersionName() {
		String version = "";
		// 获取packagemanager的实例
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception ex) {
		}
		return version;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText("漫画小人书  v" + getVersionName());

		Button btnFeedBack = (Button) findViewById(R.id.btnFeedBack);
		btnFeedBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UMFeedbackService.openUmengFeedbackSDK(AboutActivity.this);
			}
		});

		// 显示广告
		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layoutAd);
		Config CurrentConfig = Config.GetConfig(AboutActivity.this);
		// The ad layout is hidden when IsShowAd is false, and also when no network is available.
		if (!CurrentConfig.IsShowAd) {
			layoutAd.setVisibility(View.GONE);

		} else {
			if (!Utils.IsNetworkAvailable(this))
				layoutAd.setVisibility(View.GONE);
		}
	}

	/**
	 * 页面恢复时统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume report here is matched by the pause report in onPause, so the agent sees
		// both ends of every visit to this screen.
		MobclickAgent.onResume(this);
	}

	/**
	 * 页面暂停时统计
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Activity销毁时执行
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
