/*
 * Wraps a RelativeLayout of child views: show attaches and shows each child, and close shuts
 * children down before emptying the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class BlockView extends BaseView {

	private String focusable;
	
	public BlockView(Context context) {
		super(context);
		view = new RelativeLayout(context);
		view.setId(id);
	}
	
	@Override
	public void close() {
		RelativeLayout rl = (RelativeLayout) view;
		if (children != null) {
			for (BaseView b : children) {
				b.close();
			}
		}
		super.close();
		rl.removeAllViews();
	}
	
	@Override
	public void show() {
		super.show();
		RelativeLayout rl = (RelativeLayout) view;
		// Focus is turned on only for the exact string "true".
		if ("true".equals(focusable)) {
			rl.setFocusable(true);
			rl.setFocusableInTouchMode(true);
		}
		
		if (children == null) return;
		for (BaseView b : children) {
			b.setHasFit(hasFit);
			// Android throws if a view that still has a parent is added, so it is detached first.
			ViewGroup parent = (ViewGroup) b.view.getParent();
			if (parent != null) {
				parent.removeView(b.view);
			}
			rl.addView(b.view);
			b.show();
		}
	}
	
}
