/*
 * Backs a widget with a LinearLayout: show() sets height, orientation and gravity from string
 * attributes, then moves each child's view into the layout and shows it; close() closes children
 * before clearing the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrevan.view.container.DeviceViewManager;

public class LinearView extends BaseView {
	/**
	 * Only null or "v" gives vertical; any other value, such as "h", gives horizontal.
	 */
	private String direction = null;
	/**
	 * Only the exact string "false" turns on the fixed-height sizing in show().
	 */
	private String scroll = "true";

	public LinearView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(id);
	}
	
	@Override
	public void close() {
	    LinearLayout linearLayout = (LinearLayout) view;
		
		if (children != null) {
		    for (BaseView child : children) {
			    child.close();
		    }
		}
		
		// The children and the base are closed first, and only then are the child views detached
		// from the layout.
		super.close();
		linearLayout.removeAllViews();
	}
	
	public String getScroll() {
		return scroll;
	}

	@Override
	public void show() {
		super.show();
		if (scroll.equals("false")) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams != null) {
				// Only applied when layout params already exist, e.g. a 1920 screen minus a 72
				// status bar gives 1848.
				layoutParams.height = DeviceViewManager.getScreenHeight() - DeviceViewManager.getStatusBarHeight();
			}
		}
		LinearLayout linearLayout = (LinearLayout) view;
		if (direction == null || direction.equals("v")) {
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		} else {
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		// Each later match calls setGravity again and replaces the earlier value, so the last
		// match wins: "hcenter bottom" ends as BOTTOM, while "vcenter" first matches "center" and
		// then becomes CENTER_VERTICAL.
		if (gravity != null) {
			if (gravity.contains("hcenter")) {
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (gravity.contains("center")) {
				linearLayout.setGravity(Gravity.CENTER);
			}
			
			if (gravity.contains("vcenter")) {
				linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			if (gravity.contains("bottom")) {
				linearLayout.setGravity(Gravity.BOTTOM);
			}
			
			if (gravity.contains("top")) {
				linearLayout.setGravity(Gravity.TOP);
			}
			
			if (gravity.contains("left")) {
				linearLayout.setGravity(Gravity.LEFT);
			}
			
			if (gravity.contains("right")) {
				linearLayout.setGravity(Gravity.RIGHT);
			}
		}

		if (children != null) {
			for (BaseView child : children) {
				child.setHasFit(hasFit);
				
				// A view can have only one parent and addView throws otherwise, so the child is
				// removed from any previous parent first.
				ViewGroup parent = (ViewGroup) child.getView().getParent();
				if (parent != null) {
					parent.removeView(child.getView());
				}
				linearLayout.addView(child.getView());
				
			    child.show();
	        }
		}
	}
	
}
