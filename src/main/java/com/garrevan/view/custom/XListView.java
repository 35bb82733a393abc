/*
 * List with pull-to-refresh and load-more: a header whose inner height follows the finger and a
 * footer whose text shows the load state. onTouchEvent grows the header while the list is at the
 * top, calls onRefresh on release past 120 px, and calls onLoadMore on footer click or when a
 * release leaves the last row visible. The refreshing and loading flags block repeats until
 * stopRefresh or stopLoadMore; every event still reaches ListView.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表：顶部下拉超过头部高度后松开刷新，点击或滚动到底部加载更多
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 列表头：可变高度，含提示文字与进度 */
	public static class XListViewHeader extends LinearLayout {
		private final TextView hint;
		private final android.widget.ProgressBar progressBar;
		private final LinearLayout content;

		public XListViewHeader(Context context) {
			super(context);
			content = new LinearLayout(context);
			content.setGravity(Gravity.CENTER);
			progressBar = new android.widget.ProgressBar(context);
			hint = new TextView(context);
			hint.setText("下拉刷新");
			content.addView(progressBar, new LayoutParams(48, 48));
			content.addView(hint);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		}

		public void setVisiableHeight(int height) {
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			// Negative heights clamp to 0, so an upward drag closes the header without going below
			// zero.
			lp.height = Math.max(0, height);
			content.setLayoutParams(lp);
		}

		public int getVisiableHeight() {
			return content.getLayoutParams().height;
		}
	}

	/** 列表尾：0 普通，1 松开加载，2 加载中 */
	public static class XListViewFooter extends LinearLayout {
		private final TextView text;

		public XListViewFooter(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			text = new TextView(context);
			addView(text);
			setState(0);
		}

		public void setState(int state) {
			text.setText(state == 2 ? "正在加载…" : state == 1 ? "松开加载更多" : "查看更多");
		}
	}

	private static final int REFRESH_HEIGHT = 120;
	private final XListViewHeader mHeaderView;
	private final XListViewFooter mFooterView;
	private IXListViewListener listener;
	private float lastY = -1;
	private boolean refreshing = false;
	private boolean loading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new XListViewHeader(context);
		mFooterView = new XListViewFooter(context);
		addHeaderView(mHeaderView);
		addFooterView(mFooterView);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public XListViewHeader getmHeaderView() {
		return mHeaderView;
	}

	public XListViewFooter getmFooterView() {
		return mFooterView;
	}

	public TextView getXlistview_header_hint_textview() {
		return mHeaderView.hint;
	}

	public TextView getFooterTextContent() {
		return mFooterView.text;
	}

	public View getProgressBar() {
		return mHeaderView.progressBar;
	}

	public void stopRefresh() {
		refreshing = false;
		// Collapses the header, which stays open while refreshing, and lets the next pull start a
		// new refresh.
		mHeaderView.setVisiableHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		mFooterView.setState(0);
	}

	private void startLoadMore() {
		// Clicks and releases are ignored until stopLoadMore clears the flag; with no listener
		// nothing changes.
		if (!loading && listener != null) {
			loading = true;
			mFooterView.setState(2);
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is measured from the previous MOVE, not from DOWN, in raw screen coordinates.
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && !refreshing
					&& (mHeaderView.getVisiableHeight() > 0 || dy > 0)) {
				// The header grows by half the finger travel: moving 60 px down adds 30 px; an
				// open header also shrinks as the finger moves up.
				mHeaderView.setVisiableHeight(mHeaderView.getVisiableHeight() + (int) (dy / 2));
				mHeaderView.hint.setText(mHeaderView.getVisiableHeight() > REFRESH_HEIGHT ? "松开刷新" : "下拉刷新");
			}
			break;
		default:
			// Every action other than DOWN and MOVE, UP and CANCEL included, ends the drag here.
			if (getFirstVisiblePosition() == 0 && !refreshing) {
				// Past 120 px the header stays open for the refresh; otherwise, or with no
				// listener, it snaps shut.
				if (mHeaderView.getVisiableHeight() > REFRESH_HEIGHT && listener != null) {
					refreshing = true;
					mHeaderView.hint.setText("正在刷新…");
					listener.onRefresh();
				} else {
					mHeaderView.setVisiableHeight(0);
				}
			}
			// getCount includes header and footer, so more than 2 means at least one data row, and
			// the last position is the footer.
			if (getLastVisiblePosition() == getCount() - 1 && getCount() > 2) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
