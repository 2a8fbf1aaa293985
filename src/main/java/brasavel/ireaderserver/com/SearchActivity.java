/*
 * Collects a search keyword and an optional category and opens SearchResultActivity with them. The
 * spinner is filled from BookCategory.GetCategoryList plus an extra first entry named "不限" that
 * has no CategoryID. The button handler rejects an empty keyword with a toast, offers wireless
 * settings when Utils reports no network, and otherwise sends "keyword" and, only for a category
 * with an id, "categoryId" as extras.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import lib.BookCategory;
import lib.Utils;

public class SearchActivity extends Activity
{
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        Spinner ddlCategory = (Spinner)findViewById(R.id.ddlCategory); 
		List<BookCategory> list = BookCategory.GetCategoryList();
		BookCategory defaultCategory = new BookCategory();
		defaultCategory.CategoryName = "不限";
		// Inserting at index 0 makes the placeholder the spinner's default selection; it also
		// changes the returned list, so GetCategoryList must return a modifiable one.
		list.add(0, defaultCategory);
		// ArrayAdapter shows each item through toString, so BookCategory.toString decides the text
		// of each spinner row.
		ArrayAdapter<BookCategory> adapter = new ArrayAdapter<BookCategory>(this, android.R.layout.simple_spinner_item, list);
		ddlCategory.setAdapter(adapter);
		
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View view)
			{
				TextView txtKeyword = (TextView)findViewById(R.id.txtKeyword);
				Spinner ddlCategory = (Spinner)findViewById(R.id.ddlCategory); 
				// getText is checked for null before toString; only a truly empty string is
				// rejected, so a keyword of spaces is searched as typed.
				if ((txtKeyword.getText() == null) || (txtKeyword.getText().toString().equals("")))
				{
					Toast.makeText(SearchActivity.this, "请输入要搜索的关键字", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (Utils.IsNetworkAvailable(SearchActivity.this) == false)
	    			{
	    				new AlertDialog.Builder(SearchActivity.this).setTitle("设置网络")
							     .setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
							     .setPositiveButton("设置网络", new DialogInterface.OnClickListener() 
							     {
								     public void onClick(DialogInterface arg0, int arg1) 
								     {
								      	 SearchActivity.this.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
								     }
							     })
							     .setNegativeButton("取消", null)
							     .show();
	    			}
	    			else
	    			{
						Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
						intent.putExtra("keyword", txtKeyword.getText().toString());
						BookCategory category = (BookCategory)ddlCategory.getSelectedItem();
						// The placeholder entry has no CategoryID, so choosing it sends no
						// "categoryId" extra and the search covers all categories.
						if (category.CategoryID != null)
						{
					        intent.putExtra("categoryId", category.CategoryID);
						}
						SearchActivity.this.startActivity(intent);
	    			}
				}
			}
	    });
	}
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the onPause call below so the analytics agent can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
