/*
 * A list adapter that is also the list's scroll listener. It calls onScrollNext when the user
 * reaches the bottom, or the top, according to loadingMode. Subclasses supply rows through
 * getInfiniteScrollListView. They call lock while a page loads, then notifyHasMore or
 * notifyEndOfList when it arrives; both of these unlock. onScroll never locks by itself, so
 * repeated scroll callbacks keep calling onScrollNext until lock is called. The page listener,
 * normally the InfiniteScrollListView, is told of each hasMore or end-of-list change.
 */
package com.garrevan.view.widget.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 无限滚动列表的适配器：滚动到底（或顶）时请求下一页（onScrollNext）
 */
public abstract class InfiniteScrollListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	public static String TAG = InfiniteScrollListAdapter.class.getSimpleName();

	/**
	 * True while a page request is in flight. It suppresses further triggers.
	 */
	private boolean locked = false;
	/**
	 * Once false, no scroll position triggers a load until notifyHasMore sets it again.
	 */
	private boolean hasMore = true;
	private InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;
	private InfiniteScrollListView.StopPosition stopPosition = InfiniteScrollListView.StopPosition.REMAIN_UNCHANGED;
	private InfiniteScrollListPageListener infiniteListPageListener;

	/** 加载下一页 */
	public abstract void onScrollNext();

	public abstract View getInfiniteScrollListView(int position, View convertView, ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getInfiniteScrollListView(position, convertView, parent);
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	/**
	 * Clears both flags before notifying, so the listener sees the final state. The listener can
	 * then remove the loading view and move the selection.
	 */
	public void notifyEndOfList() {
		hasMore = false;
		unlock();
		if (infiniteListPageListener != null) {
			infiniteListPageListener.endOfList();
		}
	}

	public void notifyHasMore() {
		hasMore = true;
		unlock();
		if (infiniteListPageListener != null) {
			infiniteListPageListener.hasMore();
		}
	}

	public void setLoadingMode(InfiniteScrollListView.LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
	}

	public void setStopPosition(InfiniteScrollListView.StopPosition stopPosition) {
		this.stopPosition = stopPosition;
	}

	public void setInfiniteListPageListener(InfiniteScrollListPageListener listener) {
		this.infiniteListPageListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never triggers a load, because totalItemCount of 0 returns early.
		if (locked || !hasMore || totalItemCount == 0) {
			return;
		}
		// For example, firstVisibleItem 10 with 5 visible rows out of 15 total gives 15 >= 15, so
		// the next page is requested.
		if (loadingMode == InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			onScrollNext();
		} else if (loadingMode == InfiniteScrollListView.LoadingMode.SCROLL_TO_TOP && firstVisibleItem == 0) {
			onScrollNext();
		}
	}
}
