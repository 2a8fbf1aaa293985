/*
 * Edits two stored settings, picture quality and ad display, through radio buttons. onCreate loads
 * the Config and checks the buttons that match its values; the save button maps the checked
 * buttons back onto the same Config object, saves it and closes the screen.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import lib.Config;

public class ConfigActivity extends Activity
{
	private Config CurrentConfig = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config);

		CurrentConfig = Config.GetConfig(this);

		// Normal is the fallback: when PicQuality matches none of the four names, the Normal
		// button stays selected.
		RadioButton rbtnPicQuality = (RadioButton) findViewById(R.id.rbtnNormal);
		if (CurrentConfig.PicQuality.equals("Quick"))
		{
			rbtnPicQuality = (RadioButton) findViewById(R.id.rbtnQuick);
		}

		if (CurrentConfig.PicQuality.equals("Normal"))
		{
			rbtnPicQuality = (RadioButton) findViewById(R.id.rbtnNormal);
		}

		if (CurrentConfig.PicQuality.equals("High"))
		{
			rbtnPicQuality = (RadioButton) findViewById(R.id.rbtnHigh);
		}

		if (CurrentConfig.PicQuality.equals("Original"))
		{
			rbtnPicQuality = (RadioButton) findViewById(R.id.rbtnOriginal);
		}

		rbtnPicQuality.setChecked(true);

		if (CurrentConfig.IsShowAd == true)
		{
			RadioButton rbtnShowAd = (RadioButton) findViewById(R.id.rbtnShowAd);
			rbtnShowAd.setChecked(true);
		}
		else
		{
			RadioButton rbtnHideAd = (RadioButton) findViewById(R.id.rbtnHideAd);
			rbtnHideAd.setChecked(true);
		}

		RadioButton rbtnHideAd = (RadioButton) findViewById(R.id.rbtnHideAd);
		// The analytics event fires on every tap of the hide button, whether or not the settings
		// are saved afterwards.
		rbtnHideAd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				MobclickAgent.onEvent(ConfigActivity.this, "CloseAd");
			}
		});

		Button btnSaveConfig = (Button) super.findViewById(R.id.btnSaveConfig);
		btnSaveConfig.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 获取RadioGroup的引用
				RadioGroup rbtnPicQualityGroup = (RadioGroup) findViewById(R.id.rbtnPicQualityGroup);

				// 获取到RadioGroup中被选中的RadioButton的ID
				int rb = rbtnPicQualityGroup.getCheckedRadioButtonId();

				// 进行判断
				if (rb == R.id.rbtnQuick)
				{
					CurrentConfig.PicQuality = "Quick";
				}

				if (rb == R.id.rbtnNormal)
				{
					CurrentConfig.PicQuality = "Normal";
				}

				if (rb == R.id.rbtnHigh)
				{
					CurrentConfig.PicQuality = "High";
				}

				if (rb == R.id.rbtnOriginal)
				{
					CurrentConfig.PicQuality = "Original";
				}

				RadioGroup rbtnIsShowAd = (RadioGroup) findViewById(R.id.rbtnIsShowAd);
				int isShowAdrb = rbtnIsShowAd.getCheckedRadioButtonId();
				if (isShowAdrb == R.id.rbtnShowAd)
				{
					CurrentConfig.IsShowAd = true;
				}
				if (isShowAdrb == R.id.rbtnHideAd)
				{
					CurrentConfig.IsShowAd = false;
				}

				// Save runs only after both groups have been read, so one call stores both
				// changes, and finish then returns to the previous screen.
				CurrentConfig.Save(ConfigActivity.this);

				Toast.makeText(ConfigActivity.this, "保存设置成功", Toast.LENGTH_SHORT).show();
				ConfigActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
