/*
 * A horizontal scroll view that lays a left menu, a content page and a right menu side by side and
 * snaps between three offsets: 0 for the left menu, leftMenuWidth for the content, and
 * leftMenuWidth+rightMenuWidth for the right menu. onMeasure sizes the three children from the
 * screen width, onLayout keeps the content page in view, and onScrollChanged scales and fades the
 * pages as the offset moves. onInterceptTouchEvent drops vertical drags and catches taps beside an
 * open menu. onTouchEvent then picks the page to snap to on ACTION_UP from fling speed and release
 * position, updating current and telling the listener.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.animation.view.ViewTransformer;

/**
 * 左、中、右三页的滑动菜单
 */
public class SlidingMenu extends HorizontalScrollView {

	//页面
	public static final int LEFT = 0;
	/**
	 * Page codes stored in current and passed to OnSlideMenuListener.OnCurrentPage.
	 */
	public static final int MAIN = 1;
	public static final int RIGHT = 2;
	
	/**
	 * Fling threshold in pixels per second, compared with the velocity computed over 1000 ms in
	 * onTouchEvent; faster flings choose a page by direction instead of position.
	 */
	private static final int VELOCITY_X_SPEED = 800;	//滑动速度
	private int mScreenWidth;
	
	//菜单宽度
	private int leftMenuWidth;
	private int rightMenuWidth;
	
	/**
	 * Halfway marks used on ACTION_UP: releasing at or left of halfLeftMenuWidth opens the left
	 * menu, and at or right of leftMenuWidth+halfRightMenuWidth opens the right one.
	 */
	private int halfLeftMenuWidth;
	private int halfRightMenuWidth;
	
	/**
	 * Page last snapped to or requested; starts at MAIN and decides which taps are intercepted and
	 * whether onLayout re-hides the menus.
	 */
	private int current;
	/**
	 * Set by the first layout pass that reports a change; from then on onMeasure stops re-reading
	 * the children and rewriting their widths.
	 */
	private boolean once;
	private GestureDetector mGestureDetector;	// 手势检测: 过滤竖直方向滑动事件
	private OnSlideMenuListener listener;		// 页面监听

	/**
	 * Y of the last down and move events seen in onInterceptTouchEvent, compared to spot vertical
	 * drags on the content page.
	 */
	private float downY;
	private float moveY;
	
	/**
	 * True when a down event landed on the exposed content beside an open menu; the next ACTION_UP
	 * then only closes the menu.
	 */
	private boolean isBackMainFromSize;
	
	// 菜单
	private ViewGroup leftMenu;
	private ViewGroup mContent;
	private ViewGroup rightMenu;
	/**
	 * When false, scrollTo and computeScroll do nothing, onScrollChanged skips its effects and
	 * onTouchEvent consumes every event, freezing the view in place.
	 */
	private boolean allowScroll = true;
	private VelocityTracker mVelocityTracker;
	
	// 定义屏幕剩下的量
	private int mMenuRightPadding = 100; // 单位dp
	/**
	 * Width in dp left visible beside an open menu; the constructor turns both into pixels, e.g.
	 * 100 dp at density 3 gives 300 px.
	 */
	private int mMenuLeftPadding = 100;
	/**
	 * When true, onInterceptTouchEvent never takes events from the children.
	 */
	private boolean interceptFlag = false;

	public SlidingMenu(Context context) {
		this(context, null, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Menu and content widths are derived from the full display width, not from this view's
		// measured width.
		mScreenWidth = getScreenWidth(context);
		
		// 转化为px
		mMenuRightPadding = (int) (mMenuRightPadding * getResources().getDisplayMetrics().density);
		mMenuLeftPadding = (int) (mMenuLeftPadding * getResources().getDisplayMetrics().density);
		
		//检测手势
		mGestureDetector = new GestureDetector(new HScrollDetector());
		//消除拉透效果
		setFadingEdgeLength(0);
		
		current = MAIN;
	}
	
	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		systemService.getDefaultDisplay().getMetrics(displayMetrics);
		int widthPixels = displayMetrics.widthPixels;
		return widthPixels;
	}
	
	/**
	 * 关闭菜单，即滚动至中间页面
	 */
	public void closeMenu() {
		current = MAIN;
		// Offset leftMenuWidth puts the left menu just off screen, so the content fills the view.
		smoothScrollTo(leftMenuWidth, 0);
		if (listener != null) {
			listener.OnCurrentPage(MAIN);
		}
	}
	
	@Override
	public void computeScroll() {
		if (!allowScroll) {
			return;
		}
		super.computeScroll();
	}
	
	public boolean isDrawerOpen() {
		return current != MAIN;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (interceptFlag) {
			return false;
		}
		
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Decides whether a down event hit the uncovered content strip beside an open menu:
			// for the left menu that is x at or past leftMenuWidth, for the right menu x at or
			// before mScreenWidth - rightMenuWidth.
			if (current != MAIN) {
				if (current == LEFT) {
					if (ev.getX() >= leftMenuWidth) {
						isBackMainFromSize = true;
						return true;
					}
				} else if (current == RIGHT) {
					if (ev.getX() <= mScreenWidth - rightMenuWidth) {
						isBackMainFromSize = true;
						return true;
					}
				}
			}
			
			isBackMainFromSize = false;
			downY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			moveY = ev.getY();
			break;
		}
		
		// On the content page, a vertical move of more than 20 px leaves the gesture to the
		// children; super still sees the event.
		if(current == MAIN && Math.abs(moveY - downY) > 20) {
			super.onInterceptTouchEvent(ev);
			return false;
		}
		
		// Otherwise the event is taken only when the scroll view wants it and the detector reports
		// a mostly horizontal scroll.
		boolean ret = super.onInterceptTouchEvent(ev);
		boolean gesture = mGestureDetector.onTouchEvent(ev);
		return ret && gesture;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			once = true;
		}

		/**
		 * 将菜单隐藏
		 */
		if (current == MAIN && getScrollX() != leftMenuWidth) {
			this.scrollTo(leftMenuWidth, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!once) {
			// Expects the single child to be a LinearLayout whose first three children are left
			// menu, content and right menu, each a ViewGroup; anything else throws.
			LinearLayout wrapper = (LinearLayout) this.getChildAt(0);
			leftMenu = (ViewGroup) wrapper.getChildAt(0);
			mContent = (ViewGroup) wrapper.getChildAt(1);
			rightMenu = (ViewGroup) wrapper.getChildAt(2);

			// 初始化宽
			leftMenuWidth = mScreenWidth - mMenuRightPadding;
			halfLeftMenuWidth= leftMenuWidth / 2;
			rightMenuWidth = mScreenWidth - mMenuLeftPadding;
			halfRightMenuWidth= rightMenuWidth / 2;
			
			//应用宽高
			leftMenu.getLayoutParams().width = leftMenuWidth;
			rightMenu.getLayoutParams().width = rightMenuWidth;
			mContent.getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);		
		if (!allowScroll) {
			return;
		}
		
		// left_full_scale goes from 0 with the left menu open to 1 on the content page; with equal
		// menu widths right_full_scale goes from 1 on the content page to 0 with the right menu
		// open. At l = 390 of 780 the left menu gets scale 0.85 and alpha 0.8, and the content
		// 0.9.
		float left_full_scale = l * 1.0f / leftMenuWidth; // 0 -- 1
		float right_full_scale = (rightMenuWidth * 2 - l) * 1.0f / rightMenuWidth;
		
		float left_scale = 1-0.3f*left_full_scale;
		float left_main_scale = 0.8f + 0.2f*left_full_scale;
		float right_scale = 1-0.3f*right_full_scale;
		float right_main_scale = 0.8f + 0.2f * right_full_scale;
		
		ViewTransformer.scaleX(leftMenu, left_scale);
		ViewTransformer.scaleY(leftMenu, left_scale);
		ViewTransformer.alpha(leftMenu, 0.6f + (1 - left_full_scale) * 0.4f);
		
		ViewTransformer.scaleX(rightMenu, right_scale);
		ViewTransformer.scaleY(rightMenu, right_scale);
		ViewTransformer.alpha(rightMenu, 0.6f + (1 - right_full_scale) * 0.4f);
		
		// The content shrinks toward its left edge while the left menu shows and toward its right
		// edge past the content page, centred vertically.
		ViewTransformer.pivotX(mContent, l > leftMenuWidth ? mContent.getWidth() : 0.0f);
		ViewTransformer.pivotY(mContent, mContent.getHeight() / 2);
		
		int scrollX = getScrollX();
		// Offsets up to leftMenuWidth scale the content by the left ratio, higher ones up to the
		// full width by the right ratio, and the else branch covers offsets outside both ranges.
		if (scrollX <= leftMenuWidth && scrollX >= 0) {
			ViewTransformer.scaleX(mContent, left_main_scale);
			ViewTransformer.scaleY(mContent, left_main_scale);
        } else if (scrollX <= leftMenuWidth+rightMenuWidth && scrollX > 0) {
        	ViewTransformer.scaleX(mContent, right_main_scale);
        	ViewTransformer.scaleY(mContent, right_main_scale);
        } else {
        	ViewTransformer.scaleX(mContent, 1.0f);
        	ViewTransformer.scaleY(mContent, 1.0f);
        }		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// When the view gets shorter while on the content page, closeMenu re-centres it and
		// reports MAIN again.
		if (h < oldh) {
			if (current == MAIN) {
				closeMenu();
			}
		}	
	}

	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!allowScroll) {
			return true;
		}
		
		// The tracker is obtained on the first touch and reused for later gestures.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		
		/**
		 * ACTION_UP时，根据滑动速度和位置决定停靠的页面
		 */
		int action = ev.getAction();
		int scrollX = getScrollX();
		switch (action) {
		case MotionEvent.ACTION_UP:
			
			// A tap beside an open menu, flagged in onInterceptTouchEvent, closes it whatever the
			// motion.
			if (isBackMainFromSize) {
				isBackMainFromSize = false;
				closeMenu();
				return true;
			}
			
			// Pixels per second; positive means the finger moved right.
			mVelocityTracker.computeCurrentVelocity(1000);
			int xvel = (int) mVelocityTracker.getXVelocity();
			
			// A leftward fling below -800 opens the right menu from at or past the content page,
			// and otherwise returns to the content.
			if (xvel <= VELOCITY_X_SPEED) {
				
				if (xvel < -VELOCITY_X_SPEED) {
					if (scrollX >= leftMenuWidth) {
						current = RIGHT;
						smoothScrollTo(leftMenuWidth+rightMenuWidth, 0);
						if (listener != null) {
							listener.OnCurrentPage(RIGHT);
						}
						return true;
					} else {
						if (scrollX >= leftMenuWidth) {
							return true;
						}
						current = MAIN;
						smoothScrollTo(leftMenuWidth, 0);
						if (listener != null) {
							listener.OnCurrentPage(MAIN);
						}
						return true;
					}
				}
				
				// A slow release snaps by position: with 780 px menus, scrollX 300 opens the left
				// menu, 1200 (at or past 1170) opens the right menu, and 900 returns to the
				// content.
				if (scrollX <= halfLeftMenuWidth && scrollX >= 0) {
					current = LEFT;
					smoothScrollTo(0, 0);
					if (listener != null) {
						listener.OnCurrentPage(LEFT);
					}
					return true;
				} else if (scrollX <= leftMenuWidth+rightMenuWidth && scrollX >= leftMenuWidth+halfRightMenuWidth) {
					current = RIGHT;
					smoothScrollTo(leftMenuWidth+rightMenuWidth, 0);
					if (listener != null) {
						listener.OnCurrentPage(RIGHT);
					}
					return true;
				} else {
					current = MAIN;
					smoothScrollTo(leftMenuWidth, 0);
					if (listener != null) {
						listener.OnCurrentPage(MAIN);
					}
					return true;
				}

			} else {
				// A rightward fling above 800 opens the left menu from at or left of the content
				// page, and otherwise returns to the content.
				if (scrollX <= leftMenuWidth) {
					current = LEFT;
					smoothScrollTo(0, 0);
					if (listener != null) {
						listener.OnCurrentPage(LEFT);
					}
					return true;
				} else {
					if (scrollX <= leftMenuWidth) {
						return true;
					}
					current = MAIN;
					smoothScrollTo(leftMenuWidth, 0);
					if (listener != null) {
						listener.OnCurrentPage(MAIN);
					}
					return true;
				}
			}
			
		}
		// Events other than ACTION_UP go to HorizontalScrollView, which scrolls the view during
		// the drag.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * 打开左菜单，即滚动到0,0位置	 
	 */
	public void openLeftMenu() {
		// Already on the left page: no scroll and no listener call.
		if (current == LEFT) {
			return;
		}
		smoothScrollTo(0, 0);
		current = LEFT;
		if (listener != null) {
			listener.OnCurrentPage(LEFT);
		}
	}
	
	/**
	 * 打开右菜单
	 */
	public void openRightMenu() {
		if (current == RIGHT) {
			return;
		}
		current = RIGHT;
		smoothScrollTo(leftMenuWidth+rightMenuWidth, 0);
		if (listener != null) {
			listener.OnCurrentPage(RIGHT);
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Also blocks the scrollTo calls made in onLayout while scrolling is disabled.
		if (!allowScroll) {
			return;
		}
		
		super.scrollTo(x, y);
	}
	
	/**
	 * 是否在拦截点击事件
	 */
	public void setInterceptFlag(boolean interceptFlag) {
		this.interceptFlag = interceptFlag;
	}
	
	/**
	 * 设置页面监听
	 */
	public void setOnSlideMenuListener(OnSlideMenuListener listener) {
		this.listener = listener;
	}
	
	public void setScrollable(boolean scrollable) {
		this.allowScroll = scrollable;
	}
	
	/**
	 * 自定义手势检测, 过滤上下滑动手势
	 */
	class HScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Claims a scroll only when horizontal distance beats vertical, so
			// onInterceptTouchEvent lets mostly vertical drags through.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 当前页面监听
	 */
	public static interface OnSlideMenuListener {
		/**
		 * 当前页面， 左，中，右
		 * @param page
		 */
		void OnCurrentPage(int page);
	}
}
