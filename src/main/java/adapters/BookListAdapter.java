/*
 * Adapts a BookCollection to a list view, inflating one booklist_item row per book with its name,
 * hits, pages, add date and a cover that GetCoverPicAsyncTask loads into the row's image view. The
 * list field is assigned from outside after construction, and until then the adapter reports no
 * rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import brasavel.ireaderserver.com.R;

import lib.Book;
import lib.BookCollection;
import lib.GetCoverPicAsyncTask;

/**
 * 书籍列表，每行显示封面、书名、点击数、页数和加入时间。list未设置时不显示任何行。
 */
public class BookListAdapter extends BaseAdapter {
	/**
	 * Public and set by the caller; getCount is the only member here that tolerates it being null.
	 */
	public BookCollection list;
	private Context context;

	public BookListAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the collection changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Book book = list.get(position);
		// A row that already shows this book keeps its cover when the list lays out again.
		if (convertView != null && convertView.getTag() == book)
			return convertView;
		// Rows are matched by object identity through the tag, so a recycled row that shows a
		// different book is not reused and a fresh row is inflated instead.
		View view = LayoutInflater.from(context).inflate(R.layout.booklist_item, null);
		view.setTag(book);

		((TextView) view.findViewById(R.id.txtBookName)).setText(book.BookName);
		((TextView) view.findViewById(R.id.txtHits)).setText("点击：" + book.Hits);
		((TextView) view.findViewById(R.id.txtPages)).setText("页数：" + book.Pages);
		// Without AddTime the date field is left untouched.
		if (book.AddTime != null) {
			((TextView) view.findViewById(R.id.txtAddTime)).setText(new SimpleDateFormat("yyyy-MM-dd").format(book.AddTime));
		}
		// The cover is loaded asynchronously, so the row is returned before its picture appears.
		new GetCoverPicAsyncTask(book).execute((View) view.findViewById(R.id.imgConverPic));
		return view;
	}
}
