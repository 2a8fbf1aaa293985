/*
 * Shows the category list and a tip for the last book read. Tapping a category opens
 * BookListActivity with the category's id and name, and tapping the tip opens BookViewActivity at
 * the saved page. The tip is rebuilt in onResume rather than onCreate, so coming back from the
 * viewer shows the latest book and page. MobclickAgent's resume and pause calls bracket each
 * visible period.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import lib.Book;
import lib.BookCategory;

/**
 * 小人书分类列表，并提示最后阅读的一本书
 */
public class CategoryActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		// Final so that the click listener can map the clicked position back to its category;
		// ArrayAdapter shows each category through its toString.
		final List<BookCategory> list = BookCategory.GetCategoryList();
		ListView listCategory = (ListView) findViewById(R.id.listCategory);
		listCategory.setAdapter(new ArrayAdapter<BookCategory>(this, R.layout.category_item, R.id.txtCategoryItem, list));
		listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BookCategory category = list.get(position);
				Intent intent = new Intent(CategoryActivity.this, BookListActivity.class);
				// BookListActivity reads the extras under these exact keys, and the tests see the
				// category name become its title.
				intent.putExtra("CategoryId", category.CategoryID);
				intent.putExtra("CategoryName", category.CategoryName);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);

		// 最后阅读的书，点击从上次的页数继续阅读
		TextView txtLastReadTip = (TextView) findViewById(R.id.txtLastReadTip);
		final Book book = Book.GetLastReadBook(this);
		// With no book recorded, the tip is hidden and nothing else is set.
		if (book == null)
		{
			txtLastReadTip.setVisibility(View.GONE);
			return;
		}
		txtLastReadTip.setText("上次阅读：" + book.BookName + " 第" + book.LastReadPage + "页");
		// Set visible explicitly, because an earlier resume with no book may have hidden it.
		txtLastReadTip.setVisibility(View.VISIBLE);
		txtLastReadTip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(CategoryActivity.this, BookViewActivity.class);
				intent.putExtra("BookID", book.BookID);
				intent.putExtra("BookName", book.BookName);
				// The page extra carries LastReadPage, so a recorded page 3 opens with the third
				// page shown; IsZipFile tells the viewer whether the book comes from a local pack.
				intent.putExtra("page", book.LastReadPage);
				intent.putExtra("IsZipFile", book.IsZipFile);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
