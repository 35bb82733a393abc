/*
 * Wraps a LinearLayout that stacks child views in one direction. show() sets orientation and
 * gravity from the fields, then attaches and shows each child, while close() closes the children
 * and base before emptying the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class FlowView extends BaseView {

	/** 流式视图布局方向。*/
	private String direction = null;
	/** 构造函数*/
	public FlowView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(id);
	}
	@Override
	public void close() {
		LinearLayout v = (LinearLayout) view;
		
		if (children != null) {
			for (BaseView cv : children) {
				cv.close();
			}
		}
		super.close();
		
		v.removeAllViews();
	}
	@Override
	public void show() {
		super.show();
		LinearLayout v = (LinearLayout) view;
		
		//设置布局
		if (direction == null || direction.equals("v")) {
			// A null direction or "v" gives vertical, and any other value gives horizontal.
			v.setOrientation(LinearLayout.VERTICAL);
		} else {
			v.setOrientation(LinearLayout.HORIZONTAL);
		}
		// Each setGravity call replaces the previous one, so the last match wins: "vcenter" first
		// sets CENTER, then CENTER_VERTICAL, and "top right" ends as RIGHT.
		if (gravity != null) {
			if (gravity.contains("hcenter")) {
				v.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (gravity.contains("center")) {
				v.setGravity(Gravity.CENTER);
			}
			if (gravity.contains("vcenter")) v.setGravity(Gravity.CENTER_VERTICAL);
			if (gravity.contains("bottom")) v.setGravity(Gravity.BOTTOM);
			if (gravity.contains("top")) v.setGravity(Gravity.TOP);
			if (gravity.contains("left")) v.setGravity(Gravity.LEFT);
			if (gravity.contains("right")) v.setGravity(Gravity.RIGHT);
		}
		
		//显示子控件
		if (children != null) {
			for (BaseView cv : children) {
				// Children inherit the parent's hasFit before being shown.
				cv.setHasFit(hasFit);
				v.addView(cv.view);
				cv.show();
			}
		}
	}

}
