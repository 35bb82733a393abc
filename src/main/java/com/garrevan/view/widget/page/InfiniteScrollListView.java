/*
 * A ListView that wires an InfiniteScrollListAdapter to itself. setAdapter pushes the view's
 * loading mode and stop position into the adapter, registers this view as its page listener and
 * makes the adapter the scroll listener. The adapter's notifyHasMore and notifyEndOfList then call
 * hasMore and endOfList here. These add or remove the loading view as a header in top mode or a
 * footer otherwise. After the end of the list, the selection can jump to the first or last row.
 */
package com.garrevan.view.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 无限滚动列表：有更多数据时在列表尾（或头）显示加载视图
 */
public class InfiniteScrollListView extends ListView implements InfiniteScrollListPageListener {

	public enum LoadingMode {
		SCROLL_TO_TOP, SCROLL_TO_BOTTOM, SCROLL_NONE
	}

	public enum StopPosition {
		START_OF_LIST, END_OF_LIST, REMAIN_UNCHANGED
	}

	private View loadingView;
	private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
	private StopPosition stopPosition = StopPosition.REMAIN_UNCHANGED;
	/**
	 * Guards against adding the same loading view twice when hasMore is reported repeatedly.
	 */
	private boolean loadingViewShown = false;

	public InfiniteScrollListView(Context context) {
		super(context);
	}

	public InfiniteScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}

	public void setLoadingMode(LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
		// Also updates an already-attached adapter, so the mode can change after setAdapter.
		if (getAdapter() instanceof InfiniteScrollListAdapter) {
			((InfiniteScrollListAdapter) getAdapter()).setLoadingMode(loadingMode);
		}
	}

	public void setStopPosition(StopPosition stopPosition) {
		this.stopPosition = stopPosition;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof InfiniteScrollListAdapter) {
			InfiniteScrollListAdapter a = (InfiniteScrollListAdapter) adapter;
			a.setLoadingMode(loadingMode);
			a.setStopPosition(stopPosition);
			a.setInfiniteListPageListener(this);
			// This replaces any scroll listener set earlier on this list.
			setOnScrollListener(a);
		}
		// The adapter is configured before the list starts using it.
		super.setAdapter(adapter);
	}

	@Override
	public void hasMore() {
		// Nothing is shown without a loading view, while it is already shown, or in SCROLL_NONE
		// mode.
		if (loadingView != null && !loadingViewShown && loadingMode != LoadingMode.SCROLL_NONE) {
			if (loadingMode == LoadingMode.SCROLL_TO_TOP) {
				addHeaderView(loadingView);
			} else {
				addFooterView(loadingView);
			}
			loadingViewShown = true;
		}
	}

	@Override
	public void endOfList() {
		if (loadingView != null && loadingViewShown) {
			// The view is removed from both the header and footer lists, because ListView returns
			// false when it is not found, so the mode used to add it need not be remembered.
			removeHeaderView(loadingView);
			removeFooterView(loadingView);
			loadingViewShown = false;
		}
		// getCount includes any remaining headers and footers. For example, with 20 rows
		// END_OF_LIST selects position 19. An empty list is left alone.
		if (stopPosition == StopPosition.START_OF_LIST) {
			setSelection(0);
		} else if (stopPosition == StopPosition.END_OF_LIST && getCount() > 0) {
			setSelection(getCount() - 1);
		}
	}
}
