/*
 * Holds two user settings and stores them in the private SharedPreferences file config_Infos;
 * GetConfig builds an instance from the stored values and Save writes an instance back.
 */
package lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
	
	public String PicQuality;//图片质量(High,Normal)
	public Boolean IsShowAd = true;//显示广告
	
	
	/**
	 * 保存到配置
	 */
	public void Save(Context appcontext)
	{
		SharedPreferences spf = appcontext.getSharedPreferences("config_Infos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();

		// IsShowAd must not be null when saving, because putBoolean unboxes it.
		editor.putString("PicQuality", PicQuality);
		editor.putBoolean("IsShowAd_3_7", IsShowAd);
		
		editor.commit();
	}
	
	/**
	 * 获取配置信息
	 */
	public static Config GetConfig(Context appcontext){
		Config info = new Config();

		SharedPreferences spf = appcontext.getSharedPreferences("config_Infos", Context.MODE_PRIVATE);
		// With no stored quality, the default follows the current network: High on Wi-Fi, Normal
		// otherwise.
		String defaultQuality ="Normal";
		if(Utils.IsWifiNetwork(appcontext))
		{
			defaultQuality = "High";
		}
		info.PicQuality = spf.getString("PicQuality", defaultQuality);
		info.IsShowAd = spf.getBoolean("IsShowAd_3_7",true);
		
		return info;
	}
}
