/*
 * WebView that shows load progress on an optional bar placed inside it: the constructor installs a
 * chrome client that shows and updates the bar below 100 and hides it at 100 or more.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 带加载进度条的 WebView：进度条作为子视图，加载完成后隐藏
 */
public class ProgressWebView extends WebView {
	/**
	 * Platform widget, not the package's own ProgressBar, because the single-type import of
	 * android.widget.ProgressBar shadows the same-package class.
	 */
	private ProgressBar progressView;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebChromeClient(new ProgressChromeClient());
	}

	public ProgressWebView(Context context, AttributeSet attrs, ProgressBar progressView) {
		this(context, attrs);
		setProgressView(progressView);
	}

	public void setProgressView(ProgressBar progressView) {
		if (this.progressView != null) {
			removeView(this.progressView);
		}
		this.progressView = progressView;
		if (progressView != null) {
			if (progressView.getParent() == null) {
				// WebView's inherited AbsoluteLayout params place the bar at x 0, y 0 at full
				// width; a bar that already has a parent is stored but not added.
				addView(progressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
			}
		}
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (progressView != null) {
				if (newProgress >= 100) {
					progressView.setVisibility(View.GONE);
				} else {
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(newProgress);
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
