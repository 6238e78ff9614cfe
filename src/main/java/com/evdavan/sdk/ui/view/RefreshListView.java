/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, driven by the flags
 * refreshing and loading. The owner clears these flags through onRefreshComplete and
 * onGetMoreComplete. Touch events measure the vertical drag from the last ACTION_DOWN, and a
 * release past pullDistance at the top calls onRefresh. The list registers itself as its own
 * scroll listener and forwards events to any listener a caller sets, so setting one never removes
 * the load-more check.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with one header of its own: pulled down from the top and released, it asks the listener
 * to refresh. Scrolled to the end while more items exist, it asks the listener for more.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface RefreshListener {
		void onRefresh();

		void more();
	}

	private RefreshListener refreshListener;
	private OnScrollListener scrollListener;
	private View refreshLayout;
	private View refreshBar;
	private TextView refreshTip;
	private View moreLayout;
	private View loadingBar;
	private TextView loadingTip;
	/**
	 * Controls whether the footer shows and whether reaching the end may call more(); changed only
	 * through setHasMore.
	 */
	private boolean hasMore;
	/**
	 * True from a triggered refresh until onRefreshComplete; it blocks a second refresh and also
	 * blocks load-more.
	 */
	private boolean refreshing;
	/**
	 * True from a more() call until onGetMoreComplete or setHasMore.
	 */
	private boolean loading;
	/**
	 * Y of the last ACTION_DOWN; the drag is measured from it.
	 */
	private float downY;
	/**
	 * Pull threshold in pixels: 60dp, e.g. 180px at density 3.
	 */
	private float pullDistance;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(getResId("lib_refresh_list_header", "layout"), null);
		refreshLayout = header.findViewById(getResId("lib_refresh_layout", "id"));
		refreshBar = header.findViewById(getResId("lib_refresh_bar", "id"));
		refreshTip = (TextView) header.findViewById(getResId("lib_refresh_text_tip", "id"));
		refreshLayout.setVisibility(View.GONE);
		// The header row always stays in the list, at position 0, and is not selectable; only its
		// inner refreshLayout is shown or hidden.
		addHeaderView(header, null, false);
		View footer = inflater.inflate(getResId("lib_refresh_list_footer", "layout"), null);
		moreLayout = footer.findViewById(getResId("lib_download_tip", "id"));
		loadingBar = footer.findViewById(getResId("lib_loading_progress_bar", "id"));
		loadingTip = (TextView) footer.findViewById(getResId("lib_loading_text_tip", "id"));
		// The footer also counts in getCount, so the last adapter position is the footer.
		addFooterView(footer, null, false);
		// Hides the footer tip and resets the loading flag, bar and text.
		setHasMore(false);
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		// Goes to super because this class overrides setOnScrollListener to store a caller's
		// listener instead.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		moreLayout.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		// Changing hasMore also ends any load in progress.
		onGetMoreComplete();
	}

	public void onRefreshComplete() {
		refreshing = false;
		refreshLayout.setVisibility(View.GONE);
	}

	public void onGetMoreComplete() {
		loading = false;
		loadingBar.setVisibility(View.GONE);
		loadingTip.setText("上拉加载更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Computed before the switch, so on ACTION_DOWN it uses the previous downY and goes
		// unused.
		float pulled = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Position 0 is the header, so this holds only at the top of the list; the tip text is
			// chosen by whether the drag has passed pullDistance, e.g. 100px at density 1 is past
			// the 60px threshold.
			if (!refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				refreshLayout.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
				refreshTip.setText(pulled > pullDistance ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Acts only if a move has shown the header, so taps and drags that did not start at
			// the top fall through.
			if (!refreshing && refreshLayout.getVisibility() == View.VISIBLE) {
				if (pulled > pullDistance && refreshListener != null
						&& event.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					refreshBar.setVisibility(View.VISIBLE);
					refreshTip.setText("正在刷新...");
					refreshListener.onRefresh();
				} else {
					refreshLayout.setVisibility(View.GONE);
				}
			}
			break;
		}
		// Always passes the event on, so scrolling and clicks still work normally.
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && hasMore && !loading && !refreshing
				&& refreshListener != null && getLastVisiblePosition() == getCount() - 1) {
			loading = true;
			loadingBar.setVisibility(View.VISIBLE);
			loadingTip.setText("正在加载...");
			refreshListener.more();
		}
		// Forwarded after the load-more check, whatever that check decided.
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private int getResId(String name, String type) {
		return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
	}
}
