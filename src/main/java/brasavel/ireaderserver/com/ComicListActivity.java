/*
 * Shows a pageable list of comic images of one type, fetched a page at a time by a background task
 * and shown with titles and cover pictures. Without a network it only offers a dialog that opens
 * the wireless settings; otherwise it wires up the XListView, adapter and image fetcher and loads
 * page 0. Pull-down refresh and pull-up load more both go through AddItemToContainer, which asks
 * for currentPage + 1 and starts a task only when none is running. A refresh prepends the result
 * and a load more appends it, and a tapped item opens ComicDetailActivity with its title and
 * image.
 */
package brasavel.ireaderserver.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dodowaterfall.widget.ScaleImageView;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.umeng.analytics.MobclickAgent;

import controllers.ComicImage;

import java.util.LinkedList;
import java.util.List;

import lib.Utils;

import me.maxwin.view.XListView;

import models.ComicImageInfo;

public class ComicListActivity extends Activity implements XListView.IXListViewListener
{
	/**
	 * Passed unchanged as the type to ComicImage.GetImagesByType for every page request.
	 */
	private String articleType = "暴走漫画";

	private XListView mAdapterView = null;
	private StaggeredAdapter mAdapter = null;
	private ImageFetcher mImageFetcher;
	private int currentPage = 0;
	/**
	 * Starts as a task that has never been executed, so its status is PENDING and the first
	 * AddItemToContainer call goes ahead; each load then replaces it with a new task, because an
	 * AsyncTask can run only once.
	 */
	ContentTask task = new ContentTask(this, 2);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comiclist);
		setTitle("漫画");

		if (!Utils.IsNetworkAvailable(this))
		{
			new AlertDialog.Builder(this).setTitle("设置网络").setMessage("由于网络读写错误或服务器忙，连接服务器失败，请查看手机网络情况，稍候重试")
					.setPositiveButton("设置网络", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							ComicListActivity.this.startActivityForResult(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
						}
					}).setNegativeButton("取消", null).show();
		}
		else
		{
			mAdapterView = (XListView) findViewById(R.id.listImage);
			// 　允许上拉加载更多
			mAdapterView.setPullLoadEnable(true);
			mAdapterView.setXListViewListener(this);
			mAdapter = new StaggeredAdapter(this, mAdapterView);
			mImageFetcher = new ImageFetcher(this, 240);
			mImageFetcher.setLoadingImage(R.drawable.empty_photo);
			mImageFetcher.setExitTasksEarly(false);
			mAdapterView.setAdapter(mAdapter);

			// The first load asks for page 0 as a load more, so its items are appended; if it
			// fails, currentPage drops to -1 and the next pull asks for page 0 again.
			AddItemToContainer(currentPage, 2);
		}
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

	/**
	 * type decides where the results go, with 1 prepending them as a refresh and 2 appending them
	 * as a load more; the same value picks which list indicator is stopped when the request is
	 * dropped.
	 */
	private void AddItemToContainer(int pageindex, int type)
	{
		// 当状态不为运行时再开启新线程，页码只在开始加载时前进
		if (task.getStatus() != AsyncTask.Status.RUNNING)
		{
			currentPage = pageindex;
			task = new ContentTask(this, type);
			task.execute(Integer.toString(pageindex));
		}
		// 正在加载时放弃这次请求，收起它的提示
		else if (type == 1)
			mAdapterView.stopRefresh();
		else
			mAdapterView.stopLoadMore();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private class ContentTask extends AsyncTask<String, Integer, List<ComicImageInfo>>
	{
		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type)
		{
			mContext = context;
			mType = type;
		}

		protected void onPreExecute()
		{
		}

		@Override
		protected List<ComicImageInfo> doInBackground(String... params)
		{
			// params[0] comes only from Integer.toString in AddItemToContainer, so parseInt never
			// meets a malformed string here.
			String pageIndex = params[0];
			return ComicImage.GetImagesByType(articleType, Integer.parseInt(pageIndex));
		}

		@Override
		protected void onPostExecute(List<ComicImageInfo> result)
		{
			// A page that could not be read, nor found in the cache, adds nothing and is asked
			// for again by the next load.
			if (result == null)
			{
				result = new LinkedList<ComicImageInfo>();
				currentPage--;
			}
			if (mType == 1)
			{
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				// 下拉刷新
				mAdapterView.stopRefresh();
			}
			else if (mType == 2)
			{
				// 加载更多
				mAdapterView.stopLoadMore();
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public class StaggeredAdapter extends BaseAdapter
	{
		private XListView mListView;
		private Context mContext;
		private LinkedList<ComicImageInfo> mInfos;

		public StaggeredAdapter(Context context, XListView xListView)
		{
			mContext = context;
			mInfos = new LinkedList<ComicImageInfo>();
			mListView = xListView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			ComicImageInfo duitangInfo = mInfos.get(position);
			// A recycled convertView already carries a ViewHolder from this branch, so only a new
			// view needs inflating and its child lookups.
			if (convertView == null)
			{
				LayoutInflater layoutInflator = LayoutInflater.from(parent.getContext());
				view = layoutInflator.inflate(R.layout.infos_list, null);
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ScaleImageView) view.findViewById(R.id.news_pic);
				holder.contentView = (TextView) view.findViewById(R.id.news_title);
				view.setTag(holder);
			}
			else
			{
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.info = duitangInfo;
			// The stored width and height reach the ScaleImageView before the fetch starts, while
			// the cover itself loads asynchronously through ImageFetcher.
			holder.imageView.setImageWidth(duitangInfo.Width);
			holder.imageView.setImageHeight(duitangInfo.Height);

			holder.contentView.setText(duitangInfo.Title);
			mImageFetcher.loadImage(duitangInfo.CoverPic, holder.imageView);

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The holder is read from the clicked view's tag at click time, and
					// holder.info is rebound on each getView, so a recycled row opens the item it
					// currently shows.
					ViewHolder _holder = (ViewHolder) v.getTag();
					Intent intent = new Intent(ComicListActivity.this, ComicDetailActivity.class);
					intent.putExtra("Title", _holder.info.Title);
					intent.putExtra("Image", _holder.info.Image);
					startActivity(intent);

				}
			});

			return view;
		}

		@Override
		public int getCount()
		{
			return mInfos.size();
		}

		@Override
		public Object getItem(int index)
		{
			return mInfos.get(index);
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		public void addItemLast(List<ComicImageInfo> datas)
		{
			mInfos.addAll(datas);
		}

		/**
		 * Each item goes to the front in turn, which reverses the page: adding [a, b, c] to [x]
		 * gives c, b, a, x.
		 */
		public void addItemTop(List<ComicImageInfo> datas)
		{
			for (ComicImageInfo info : datas)
			{
				mInfos.addFirst(info);
			}
		}

		class ViewHolder
		{
			ComicImageInfo info;
			ScaleImageView imageView;
			TextView contentView;
			TextView timeView;
		}
	}

	@Override
	public void onRefresh()
	{
		// Refresh does not reload from the start; like load more, it fetches the next page,
		// currentPage + 1, and differs only in placing the items at the top.
		AddItemToContainer(currentPage + 1, 1);
	}

	@Override
	public void onLoadMore()
	{
		AddItemToContainer(currentPage + 1, 2);
	}
}
