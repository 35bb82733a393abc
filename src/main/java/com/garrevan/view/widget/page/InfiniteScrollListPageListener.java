package com.garrevan.view.widget.page;

/**
 * 无限滚动列表的分页监听器
 */
public interface InfiniteScrollListPageListener {
	/** 有更多数据 */
	void hasMore();

	/** 没有更多数据 */
	void endOfList();
}
