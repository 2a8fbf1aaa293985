/*
 * Builds the app's tabbed home screen. onCreate first starts update checking, error reporting and
 * MobWINManager; only when external storage is mounted does it inflate the main layout and add six
 * tabs, each hosting its own activity through an Intent, with every indicator built by GetTabView.
 * When the "CachePathIsUpdateed" preference is missing or false, a non-cancelable progress dialog
 * is shown and handed to UpdateCachePathTask, which runs in the background. The options menu opens
 * settings or about screens or finishes the activity, and onDestroy calls MobWINManager.destroy to
 * pair the init call made in onCreate.
 */
package brasavel.ireaderserver.com;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.exmobwin.MobWINManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import lib.UpdateCachePathTask;

public class MainActivity extends TabActivity 
{
    @SuppressWarnings("all")
	@Override  
    protected void onCreate(Bundle savedInstanceState)
    {  
    	System.out.println("Start APP");
    	super.onCreate(savedInstanceState);  
    	// FLAG_DISMISS_KEYGUARD lets this window dismiss a non-secure lock screen so the tabs show
    	// without unlocking first.
    	super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	//记录Crash异常
	    UmengUpdateAgent.update(this);
	    MobclickAgent.onError(this);
        //腾讯广告联盟初始化
	    MobWINManager.init(this, 1);
        
        // Without mounted storage only a toast appears and setContentView is never called, so the
        // activity stays blank with no tabs.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	Toast.makeText(MainActivity.this, "无可用SD卡,请插入或连接SD卡", Toast.LENGTH_LONG).show();
        }
        else
        {
			setContentView(R.layout.main);
            getResources();  
            TabHost tabHost = getTabHost();  //TabHost controller
            // Clearing first ensures the tab order is exactly the one built below.
            tabHost.clearAllTabs();
            TabHost.TabSpec spec;  //Reusuable TabSpec for each tab
            Intent intent;  //Reusuable Intent for each tab
	        //小人书Tab
            spec=tabHost.newTabSpec("X3");
            spec.setIndicator(this.GetTabView("小人书"));
            intent = new Intent();
            intent.setClass(this,CategoryActivity.class);
            spec.setContent(intent);
            tabHost.addTab(spec);
            
          //漫画Tab
           spec=tabHost.newTabSpec("MHX1");
           spec.setIndicator(this.GetTabView("漫画"));
           intent = new Intent();
           intent.setClass(this, ComicListActivity.class);
	       spec.setContent(intent);
           tabHost.addTab(spec);

            //推荐Tab
            spec=tabHost.newTabSpec("X1");  
            spec.setIndicator(this.GetTabView("推荐"));  
            intent = new Intent(); 
            intent.putExtra("type", "NewTestament");
            intent.setClass(this, RecommandActivity.class);
            spec.setContent(intent);  
            tabHost.addTab(spec);
            //排行Tab
            spec=tabHost.newTabSpec("X2");
            spec.setIndicator(this.GetTabView("排行"));
            spec.setContent(new Intent(this, Top10Activity.class));
            tabHost.addTab(spec);
            //搜索Tab
            spec=tabHost.newTabSpec("X4");  
            spec.setIndicator(this.GetTabView("搜索"));  
            intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            spec.setContent(intent);  
            tabHost.addTab(spec);   
            //本地Tab
            spec = tabHost.newTabSpec("X5");
            spec.setIndicator(this.GetTabView("本地"));
            intent = new Intent();
            intent.setClass(this, LocalBookActivity.class);
            spec.setContent(intent);
            tabHost.addTab(spec);
            
            // The flag lives in the private "config_Infos" preferences; a missing key reads as
            // false, so a fresh install starts the cache upgrade.
            SharedPreferences spf = this.getSharedPreferences("config_Infos", Context.MODE_PRIVATE); 
            Boolean isUpdateed = spf.getBoolean("CachePathIsUpdateed", false);
            if (!isUpdateed)
            {
    			ProgressDialog dialog = new ProgressDialog(MainActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    dialog.setTitle("缓存数据升级");
			    String msg = "正在升级本地小人书缓存数据，请稍等 …";
			    dialog.setMessage(msg);
			    dialog.setIndeterminate(false);
			    // Back cannot dismiss the dialog; the only other reference to it is the one handed
			    // to UpdateCachePathTask below.
			    dialog.setCancelable(false);
				dialog.show();
            	UpdateCachePathTask task = new UpdateCachePathTask(MainActivity.this, dialog);
            	// Passing a null Void array means the task receives no parameters; it gets its
            	// inputs from the constructor.
            	task.execute((Void[])null);
            }
        }   
    }
    
    /**
     * Inflates a fresh tab_indicator view with no parent for each call, since one view can be the
     * indicator of only one tab, and puts the label into txtTabName.
     */
    private View GetTabView(String name)
    {
    	   View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
    	   TextView txtTabName = (TextView)view.findViewById(R.id.txtTabName);
    	   txtTabName.setText(name);
    	   return view;
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Items are added by title only, with no ids, so onOptionsItemSelected has to match on
		// these exact strings.
		menu.add("设置");
	    menu.add("关于");
	    menu.add("退出");
	    return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.toString().equals("收藏"))
    	{
    	}
    	
    	if (item.toString().equals("已下载"))
    	{
    	}
    	
    	// item.toString() yields the item's title, so each branch compares against a title added
    	// in onCreateOptionsMenu; "设置" opens ConfigActivity, "关于" opens AboutActivity, and "退出"
    	// finishes this tab host.
    	if (item.toString().equals("设置"))
    	{
    		Intent config = new Intent();
    		config.setClass(this, ConfigActivity.class);
    		startActivity(config);
    	}
    	
    	if (item.toString().equals("关于"))
    	{
    		Intent about = new Intent();
    		about.setClass(this, AboutActivity.class);
    		startActivity(about);
    	}
    	
    	if (item.toString().equals("退出"))
    	{
    		this.finish();
    	}
    	
    	// Every selection, matched or not, is still passed on to the superclass.
    	return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause() 
    {
	   super.onPause();
	}

    @Override
	protected void onResume() 
    {
	   super.onResume();
	}

    @Override
    protected void onDestroy()
    {
        //腾讯广告联盟销毁
        MobWINManager.destroy();
        super.onDestroy();
    }
  }
