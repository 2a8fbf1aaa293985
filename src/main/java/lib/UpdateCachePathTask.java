/*
 * Moves each folder directly under /BrasaVel/ on external storage, except those whose names
 * contain Cache, CoverPic or Books, into /BrasaVel/Cache/Books/ under the same name, advancing a
 * progress dialog per move. When done, it records CachePathIsUpdateed in the config_Infos
 * preferences, shows a toast and dismisses the dialog.
 */
package lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class UpdateCachePathTask extends AsyncTask<Object, Integer, Boolean> {

	private ProgressDialog dialog;
	private Context context;

	public UpdateCachePathTask(Context context, ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		String rootpath = Environment.getExternalStorageDirectory() + "/BrasaVel/";

		File dir_root = new File(rootpath);

		if (!dir_root.exists())
			dir_root.mkdirs();
		
		File[] dirlist = dir_root.listFiles();
		// 文件夹不可读时无从迁移
		if (dirlist == null)
			return false;
		
		int j = dirlist.length;
		
		for (int i = 0; i < j; i++) {
			File dir = dirlist[i];
			
			//忽略非文件夹，忽略特定文件夹
			if(dir.isDirectory() && !dir.getName().contains("Cache") && !dir.getName().contains("CoverPic") && !dir.getName().contains("Books"))
			{
				
				File bookcache_path = new File(rootpath + "/Cache/Books/" + dir.getName());
				
				if(!bookcache_path.exists())
				{
					bookcache_path.mkdirs();
				}
				
				 dir.renameTo(bookcache_path);
				
				// The max is the root entry count minus three; for example, 10 entries in the root
				// give a maximum of 7.
				dialog.setMax(j - 3);		
				publishProgress(i);
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (dialog != null) {
				// The published index is ignored; each update adds one step to the bar.
				int currint = dialog.getProgress();
			currint++;
			dialog.setProgress(currint);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		SharedPreferences spf = context.getSharedPreferences("config_Infos",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("CachePathIsUpdateed", true);
        editor.commit();
        Toast.makeText(context, "系统升级完成！", Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}
}
