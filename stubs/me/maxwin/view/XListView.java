// Stand-in for the XListView widget: a ListView with pull-down-to-refresh at the top and a
// load-more row at the bottom. Its header and footer are built in code.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int REFRESH_HEIGHT_DP = 60;
	private static final int ROW_PADDING_DP = 16;
	/** The header grows by the finger's travel divided by this, so the pull feels heavy. */
	private static final float PULL_RESISTANCE = 1.8f;

	private IXListViewListener mListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mRefreshHeight;
	private float mLastY = -1;
	private boolean mPulling;
	private boolean mRefreshing;

	private TextView mFooter;
	private boolean mPullLoadEnabled;
	private boolean mLoadingMore;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mRefreshHeight = (int) (REFRESH_HEIGHT_DP * density + 0.5f);
		int padding = (int) (ROW_PADDING_DP * density + 0.5f);

		// The text sits in a wrapper: a list row asking for height 0 would get its natural height,
		// while a LinearLayout child asking for 0 gets exactly 0.
		LinearLayout header = new LinearLayout(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText("下拉刷新");
		header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		mFooter = new TextView(context);
		mFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(padding, padding, padding, padding);
		mFooter.setText("加载更多");
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// The library starts a load-more only on release after pulling the footer up past
				// a threshold, or on a footer click; this stub also starts one whenever a user
				// scroll reaches the last row.
				if (scrollState != SCROLL_STATE_IDLE && isAtLastRow()) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only a scroll by the user loads more; layout passes also land here, while idle.
				if (mScrollState != SCROLL_STATE_IDLE && isAtLastRow()) {
					startLoadMore();
				}
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** Shows or hides the load-more row at the bottom of the list. */
	public void setPullLoadEnable(boolean enable) {
		if (enable == mPullLoadEnabled) {
			return;
		}
		mPullLoadEnabled = enable;
		if (enable) {
			addFooterView(mFooter, null, false);
		} else {
			removeFooterView(mFooter);
			mLoadingMore = false;
			mFooter.setText("加载更多");
		}
	}

	/** Ends a refresh: the header folds away and the next pull may refresh again. */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			// The library's XListView folds the header back with a Scroller animation, while this
			// stub sets the height to 0 at once.
			setHeaderHeight(0);
		}
	}

	/** Ends a load-more: the footer reads 加载更多 again and may load once more. */
	public void stopLoadMore() {
		if (mLoadingMore) {
			mLoadingMore = false;
			mFooter.setText("加载更多");
		}
	}

	// The pull is followed here rather than in onTouchEvent, because a touch that starts on a
	// clickable row reaches onTouchEvent only once the list takes it over.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (mHeaderHeight > 0 || dy > 0)) {
				mPulling = true;
				setHeaderHeight(mHeaderHeight + (int) (dy / PULL_RESISTANCE));
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				if (mHeaderHeight >= mRefreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		setHeaderHeight(mRefreshHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mPullLoadEnabled || mLoadingMore) {
			return;
		}
		mLoadingMore = true;
		mFooter.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** True when the adapter has rows and the list shows its bottom row (the footer). */
	private boolean isAtLastRow() {
		int total = getCount();
		int rows = total - getHeaderViewsCount() - getFooterViewsCount();
		return rows > 0 && getLastVisiblePosition() >= total - 1;
	}

	private void setHeaderHeight(int height) {
		mHeaderHeight = Math.max(0, height);
		if (mRefreshing) {
			mHeaderText.setText("正在刷新...");
		} else if (mHeaderHeight >= mRefreshHeight) {
			mHeaderText.setText("松开刷新");
		} else {
			mHeaderText.setText("下拉刷新");
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		params.height = mHeaderHeight;
		mHeaderText.setLayoutParams(params);
	}
}
