/*
 * Movable group of menu items placed over an activity's content. The first item added stays
 * visible and toggles the visibility of every later item. showMenu attaches the view to the
 * activity's content frame once, at the initial margins. Dragging is tracked in
 * onInterceptTouchEvent, which moves the whole view.
 */
package com.garrevan.view.custom;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 悬浮菜单：加在页面上的可拖动按钮组，点击首项展开/收起其余菜单项
 */
public class FloatingMenuView extends LinearLayout {
	private int initX = 0;
	private int initY = 0;
	private boolean expanded = false;
	private float downX, downY;

	public FloatingMenuView(Context context) {
		super(context);
	}

	public void setInitPos(int x, int y) {
		initX = x;
		initY = y;
	}

	public void addMenuItem(View item) {
		// Detaches the item from any previous parent, because addView fails for a view that
		// already has one.
		if (item.getParent() instanceof ViewGroup) {
			((ViewGroup) item.getParent()).removeView(item);
		}
		// Only the first item starts visible; later items stay hidden until the first one is
		// clicked.
		item.setVisibility(getChildCount() == 0 ? View.VISIBLE : View.GONE);
		if (getChildCount() == 0) {
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expanded = !expanded;
					// Starts at index 1 so the toggle item itself is never hidden.
					for (int i = 1; i < getChildCount(); i++) {
						getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
		addView(item);
	}

	public void showMenu() {
		// Attaches only once, and only when the context is an Activity; otherwise it just becomes
		// visible where it is.
		if (getParent() == null && getContext() instanceof Activity) {
			ViewGroup content = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = initX;
			lp.topMargin = initY;
			content.addView(this, lp);
		}
		setVisibility(View.VISIBLE);
	}

	public void removeMenu() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Stores the finger's offset from the view's position, so the view does not jump to
			// the finger when a drag starts.
			downX = ev.getRawX() - getX();
			downY = ev.getRawY() - getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Raw screen coordinates are used because view-local coordinates shift as the view
			// moves.
			setX(ev.getRawX() - downX);
			setY(ev.getRawY() - downY);
		}
		// Never intercepts, so children still receive the touches, including clicks on the toggle
		// item.
		return false;
	}
}
