/*
 * Shows child widgets in a vertical LinearLayout placed inside an Android ScrollView and created
 * anew on each show(). close() closes every child, then empties the inner layout and the scroll
 * view.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ScrollView extends BaseView {
	private String scroll;
	public ScrollView(Context context) {
		super(context);
		view = new android.widget.ScrollView(context);
		view.setId(id);
	}
	
	@Override
	public void close() {
		android.widget.ScrollView scrollView = (android.widget.ScrollView) view;
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		super.close();
		// The first child is the LinearLayout added in show; it is null if show never ran.
		LinearLayout layout = (LinearLayout) scrollView.getChildAt(0);
		if(layout != null){
			layout.removeAllViews();
		}
		scrollView.removeAllViews();
	}
	
	@Override
	public void show() {
		super.show();
		android.widget.ScrollView scrollView = (android.widget.ScrollView) view;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(root);
		scrollView.scrollTo(0, 0);
		// Only the exact value "no" hides the vertical scroll bar.
		if (scroll != null && scroll.equals("no")) {
			scrollView.setVerticalScrollBarEnabled(false);
		}
		if (children == null) {
			return;
		}
		for (BaseView child : children) {
			root.addView(child.view);
			child.show();
		}
	}

}
