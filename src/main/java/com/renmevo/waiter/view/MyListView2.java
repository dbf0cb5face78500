package com.renmevo.waiter.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

// A ListView with pull-to-refresh and load-more. It carries one header (position 0, so item
// positions are data index + 1) and one footer: pulling the list down from its top past the
// header's height and letting go asks the listener to refresh; a tap on the footer, or scrolling
// to the end, asks it to load more (when load is enabled).
public class MyListView2 extends ListView implements AbsListView.OnScrollListener {

	/**
	 * What the list asks of its owner.
	 */
	public interface MyListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String HEADER_NORMAL = "下拉刷新";
	private static final String HEADER_READY = "松开刷新";
	private static final String HEADER_LOADING = "正在刷新";
	private static final String FOOTER_NORMAL = "加载更多";
	private static final String FOOTER_LOADING = "正在加载";
	// the header grows by the finger's move divided by this
	private static final float PULL_RESISTANCE = 1.8f;

	private TextView headerView;
	private TextView footerView;
	private MyListViewListener listener;
	private OnScrollListener userScrollListener;

	// header height that starts a refresh, and its height while refreshing
	private int refreshHeight;
	private float headerHeight;
	private boolean pulling;
	private boolean refreshing;
	private boolean pullLoadEnabled;
	private boolean loadingMore;
	private float lastY = -1;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	public MyListView2(Context context) {
		super(context);
		init(context);
	}

	public MyListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		refreshHeight = dp(50);

		headerView = makeTextView(context, HEADER_NORMAL);
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		addHeaderView(headerView, null, false);

		footerView = makeTextView(context, FOOTER_NORMAL);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		showFooter(false);

		super.setOnScrollListener(this);
	}

	private TextView makeTextView(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setMinHeight(0);
		return tv;
	}

	private int dp(float value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setXListViewListener(MyListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the footer and lets it load more, or hides it.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		if (!enable) {
			loadingMore = false;
			footerView.setText(FOOTER_NORMAL);
		}
		showFooter(enable);
	}

	/**
	 * The refresh is over: the header folds away.
	 */
	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	/**
	 * Loading more is over: the footer can be used again.
	 */
	public void stopLoadMore() {
		loadingMore = false;
		footerView.setText(FOOTER_NORMAL);
	}

	private void showFooter(boolean show) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				show ? dp(48) : 0);
		footerView.setLayoutParams(lp);
		footerView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		footerView.setClickable(show);
	}

	private void setHeaderHeight(float height) {
		if (height < 0) {
			height = 0;
		}
		headerHeight = height;
		if (refreshing) {
			headerView.setText(HEADER_LOADING);
		} else if (height >= refreshHeight) {
			headerView.setText(HEADER_READY);
		} else {
			headerView.setText(HEADER_NORMAL);
		}
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
		// ListView measures a height of 0 as "wrap the text", so a folded header keeps 1 px
		lp.height = Math.max(1, (int) height);
		headerView.setLayoutParams(lp);
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderHeight(refreshHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!pullLoadEnabled || loadingMore || listener == null) {
			return;
		}
		loadingMore = true;
		footerView.setText(FOOTER_LOADING);
		listener.onLoadMore();
	}

	// the list shows its very top
	private boolean atTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		return getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			lastY = ev.getRawY();
			pulling = false;
			return super.onTouchEvent(ev);
		}
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (!refreshing && listener != null && atTop() && (headerHeight > 0 || dy > 0)) {
				pulling = true;
				setHeaderHeight(headerHeight + dy / PULL_RESISTANCE);
				return true;
			}
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastY = -1;
			boolean wasPulling = pulling;
			pulling = false;
			if (!refreshing && headerHeight > 0) {
				if (action == MotionEvent.ACTION_UP && headerHeight >= refreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (wasPulling) {
				// the pull was ours: the list must not take it for a tap on a row
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int newState) {
		int oldState = scrollState;
		scrollState = newState;
		if (newState == OnScrollListener.SCROLL_STATE_IDLE && oldState != OnScrollListener.SCROLL_STATE_IDLE) {
			int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
			if (dataCount > 0 && getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
		}
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, newState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

}
