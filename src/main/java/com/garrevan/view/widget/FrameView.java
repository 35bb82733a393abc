/*
 * Holds child views in a RelativeLayout: show() moves each child's view out of any previous parent
 * and into this layout before showing it; close() closes every child, then clears the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FrameView extends BaseView {

	public FrameView (Context context) {
		super(context);

		view = new RelativeLayout(context);
		view.setId(id);
	}
	@Override
	public void close() {
		RelativeLayout v = (RelativeLayout) view;
		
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
		RelativeLayout v = (RelativeLayout) view;

		if (children == null) return;
		//显示子控件
		for (BaseView cv : children) {
			cv.setHasFit(hasFit);
			ViewGroup parent = (ViewGroup)cv.view.getParent();
			// A view can have only one parent, so addView would throw while it is still attached
			// elsewhere.
			if(parent!=null){
				parent.removeView(cv.view);
			}
			v.addView(cv.view);

			cv.show();
		}
	}
	
}
