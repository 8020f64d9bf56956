/*
 * Extends ListView with a pull-down header and a footer that loads more on tap or scroll, both
 * driving one RefreshListener. onTouchEvent grows the header while the list is at its top. On
 * release it either starts a refresh, if the header is past the threshold, or collapses it. The
 * scroll callbacks start load-more when the last row shows. The flags refreshing and loadingMore
 * are shared guards: both start methods return while either flag is set or no listener exists, and
 * only stopLoadMore, also reached from stopRefresh, clears them.
 */
package com.app.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 列表顶部下拉超过阈值后松开调用onRefresh；滚动到最后一项或点击底部"加载更多"调用onLoadMore。
 * 刷新与加载更多不会同时发出，由stopRefresh/stopLoadMore结束。
 */
public class RefreshList extends ListView implements AbsListView.OnScrollListener {

	public static interface RefreshListener {
		void onRefresh();
		void onLoadMore();
	}

	/**
	 * Finger movement is divided by this factor, so a 90 px drag grows the header by 50 px.
	 */
	private static final float DRAG_RATE = 1.8f;

	private RefreshListener listener;
	private LinearLayout headerLayout;
	private TextView headerText;
	private TextView footerText;
	/**
	 * 60 dp in pixels. The header must be pulled taller than this to trigger a refresh, and it is
	 * also the header height held during the refresh.
	 */
	private int threshold;
	/**
	 * -1 means no gesture is in progress; a MOVE with no DOWN seen takes its own position as the
	 * start.
	 */
	private float lastY = -1;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	// 上次发出加载更多时的条目数，条目数不变时不在布局时重复发出
	private int loadMoreCount = -1;

	public RefreshList(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);

		headerLayout = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setTextColor(0xFF888888);
		// The header starts collapsed at height 0. setHeaderHeight changes only this TextView's
		// height inside the wrapper layout.
		headerLayout.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerLayout, null, false);

		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setTextColor(0xFF888888);
		footerText.setMinHeight(threshold * 2 / 3);
		footerText.setText("加载更多");
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The header and footer are counted in getCount and in totalItemCount, so the last visible
		// position at the bottom of the list is the footer itself.
		addFooterView(footerText, null, false);

		// The list listens to its own scroll events to detect when it reaches the bottom.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(RefreshListener listener) {
		this.listener = listener;
	}

	// 调用方同一时间只做一次加载，所以任一结束都表示没有进行中的加载（调用方自行开始的加载也以此结束）
	public void stopRefresh() {
		// Clearing the recorded count lets onScroll issue load-more again even when the refreshed
		// list has the same number of rows.
		loadMoreCount = -1;
		stopLoadMore();
	}

	public void stopLoadMore() {
		loadingMore = false;
		footerText.setText("加载更多");
		// The header collapses only if a refresh was running, so ending a load-more leaves it
		// untouched.
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	private int getHeaderHeight() {
		return headerText.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0.
		if (height < 0) height = 0;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerText.getLayoutParams();
		params.height = height;
		headerText.setLayoutParams(params);
		// The label follows state: while refreshing it always shows the refreshing text, otherwise
		// it shows whether releasing now would refresh.
		if (refreshing) {
			headerText.setText("正在刷新...");
		} else if (height > threshold) {
			headerText.setText("松开刷新");
		} else {
			headerText.setText("下拉刷新");
		}
	}

	private void startRefresh() {
		// Ignored while either operation is running, so a refresh and a load-more are never both
		// outstanding.
		if (refreshing || loadingMore || listener == null) return;
		refreshing = true;
		setHeaderHeight(threshold);
		listener.onRefresh();
	}

	private void startLoadMore() {
		if (refreshing || loadingMore || listener == null) return;
		loadingMore = true;
		// Records the item count at start. onScroll skips load-more until the count differs from
		// this, so layout passes do not call it repeatedly when nothing new has arrived.
		loadMoreCount = getCount();
		footerText.setText("正在加载...");
		listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastY == -1) lastY = ev.getRawY();
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// 列表在顶部时，下拉拉出头部
				if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
					// A positive delta grows the header and a negative one shrinks it, scaled by
					// DRAG_RATE. An upward drag while the header is open closes the header before
					// the list scrolls.
					setHeaderHeight(getHeaderHeight() + (int) (deltaY / DRAG_RATE));
					// Keeps the header row as the first visible row while it resizes.
					setSelection(0);
					// Consumed so ListView does not also scroll for this move.
					return true;
				}
				break;
			default:
				// Any other action, including UP and CANCEL, ends the gesture. With a threshold of
				// 90 px, a release at header height 100 starts a refresh and a release at 60 snaps
				// the header back to 0.
				lastY = -1;
				if (!refreshing && getHeaderHeight() > 0) {
					if (getHeaderHeight() > threshold) {
						startRefresh();
					} else {
						setHeaderHeight(0);
					}
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滚动停在底部时总是加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			// Stopping at the bottom calls startLoadMore whatever loadMoreCount holds, so
			// scrolling to the end again retries even when the count is unchanged.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 最后一项可见且条目数有变化时加载更多（含首次显示时列表不满一屏）
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != loadMoreCount) {
			// Three rows plus header and footer make 5 items, all visible on first layout. 0+5 >=
			// 5 and 5 != -1, so it loads once and records 5; later callbacks with 5 items are
			// skipped.
			startLoadMore();
		}
	}
}
