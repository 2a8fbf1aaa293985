/*
 * Shows one comic image, passed as the Image extra, under a title from the Title extra. When
 * offline it offers the wireless settings and loads nothing. Otherwise it starts an async load of
 * the image into the photo view and adds a banner ad only if the stored config enables ads.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobclick.android.MobclickAgent;
import com.tencent.exmobwin.banner.TAdView;

import lib.Config;
import lib.GetPicAsyncTask;
import lib.Utils;

/**
 * 漫画详情
 * 
 */
public class ComicDetailActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.comicdetail);

		Intent intent = this.getIntent();
		String title = intent.getStringExtra("Title");
		String image = intent.getStringExtra("Image");

		// An empty title keeps the default one; a title over 10 characters is cut, so a
		// 14-character title becomes its first 10 followed by "...".
		if (!title.equals("")) {
			if (title.length() > 10) {
				title = title.substring(0, 10) + "...";
			}
			this.setTitle(title);
		}

		if (!Utils.IsNetworkAvailable(this)) {
			new AlertDialog.Builder(ComicDetailActivity.this).setTitle("设置网络")
					// 设置对话框标题
					.setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
					// 设置显示的内容
					.setPositiveButton("设置网络",// 添加确定按钮
							new DialogInterface.OnClickListener() {// 确定按钮的响应事件
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
								}

							}).setNegativeButton("取消",// 添加返回按钮
							null)// 响应事件
					.show();// 在按键响应事件中显示此对话框
		} else {
			ImageView imagePhoto = (ImageView) this.findViewById(R.id.imagePhoto);
			// The view is dimmed to alpha 100 of 255; GetPicAsyncTask then loads the Image value
			// into it.
			imagePhoto.setAlpha(100);
			GetPicAsyncTask getPicTask = new GetPicAsyncTask(ComicDetailActivity.this, image);
			getPicTask.execute(imagePhoto);

			// Ad Banner
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
			// The ad area stays hidden unless the config turns ads on.
			adLayout.setVisibility(View.GONE);
			Config CurrentConfig = Config.GetConfig(this);
			if (CurrentConfig.IsShowAd) {
				TAdView adView = new TAdView(this);
				adLayout.addView(adView);
				adLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
