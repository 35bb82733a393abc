/*
 * Lays out two draggable panels that close toward the centre like curtains, driven either by a
 * 0–100 percent or by horizontal drags. setPercent stores the percent and invalidates, and onDraw
 * then positions both panels from it. A ViewDragHelper handles drags: clamping keeps each panel in
 * its half, reports the percent to the listener, and onViewPositionChanged mirrors the other
 * panel. setWidth must supply the total width before drawing, because every position is derived
 * from it.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import androidx.customview.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrevan.base.util.Util;

public class CurtainControl extends RelativeLayout {
    private static String TAG = "CurtainControl";
    private ViewDragHelper mDragger;

    private View mDragViewLeft;

    private View mDragViewRight;

    private View mDragMiddle;
    
    private Context context;
    
    /**
     * Percent closed, 0 to 100; onDraw turns it into panel offsets.
     */
    private float process;
    
    private int width;
    
    /**
     * Innermost left edge of the left panel; recomputed in each onDraw.
     */
    private float bound;
    
    private int leftIndex;
    
    private int rightIndex;
    
    private OnXScrollListener onXScrollListener;
    
    private int viewWidth;

    private int viewMiddle;

    public CurtainControl(Context context) {
        super(context);
        this.context = context;
        // A RelativeLayout skips onDraw by default, and the panels are positioned there.
        this.setWillNotDraw(false);
        initDragger();
    }

    public CurtainControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setWillNotDraw(false);
        initDragger();
    }

    private void initDragger() {
        viewWidth = (int) Util.dp2px(context, 147);
        viewMiddle = (int) Util.dp2px(context, 5);
        
        mDragger = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Child 0, the middle view, never moves.
                return child != mDragMiddle;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if(child == mDragViewLeft){
                    // Example: width 1080, viewWidth 441, viewMiddle 15 give bound 84, so the left
                    // panel's left edge stays within -357 to 84.
                    int max = width/2 - Util.dp2px(context, 5) - viewWidth;
                    int temp = (int) Math.min(Math.max(left, bound - viewWidth),max);
                    // Uses the unclamped left, so a drag past either limit reports a value beyond
                    // 0 or 100.
                    onXScrollListener.onXScrolling(100*Math.abs(bound - viewWidth - left)/viewWidth);
                    return temp;
                }else if(child == mDragViewRight){
                    int max = (int) (width - bound);
                    int temp = Math.min(Math.max(left, width/2 + Util.dp2px(context, 5)),max);
                    // Right edge 996 reports 0; right edge 555 reports 100 with the example
                    // numbers.
                    onXScrollListener.onXScrolling(100*Math.abs(width - bound - left)/viewWidth);
                    return temp;
                }else{
                    return left;
                }
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Panels move only horizontally.
                return 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                // Mirrors the panel across the centre: a left panel at 84 puts the right panel at
                // 1080 - 441 - 84 = 555.
                if(changedView == mDragViewLeft)
                    mDragViewRight.layout(width - viewWidth - left, mDragViewRight.getTop() + dy, width - left, mDragViewRight.getBottom() + dy);
                else if(changedView == mDragViewRight)
                    mDragViewLeft.layout(width - viewWidth - left, mDragViewLeft.getTop() + dy, width - left, mDragViewLeft.getBottom() + dy);
            }
        });
    }

    public CurtainControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setWillNotDraw(false);
        initDragger();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bound = width/2 - viewWidth - viewMiddle;
        // With the example numbers, percent 0 gives -357 and 100 gives 84, leaving a 30 px gap at
        // the centre when closed.
        leftIndex = (int) (bound - viewWidth + process/100*viewWidth);
        mDragViewLeft.layout(leftIndex, mDragViewLeft.getTop(), leftIndex + viewWidth, mDragViewLeft.getBottom());
        rightIndex = (int) (width - bound - process/100*viewWidth);
        mDragViewRight.layout(rightIndex, mDragViewRight.getTop(), rightIndex + viewWidth, mDragViewRight.getBottom());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Relies on the XML order: middle, left, right.
        mDragMiddle = getChildAt(0);
        mDragViewLeft = getChildAt(1);
        mDragViewRight = getChildAt(2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isInterceptTouchEvent = mDragger.shouldInterceptTouchEvent(event);
        return isInterceptTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragger.processTouchEvent(event);
        // Consumes every event so the helper keeps receiving the drag.
        return true;
    }
    
    public void refreshView() {
        invalidate();
    }
    
    /**
     * Replaces the params with plain RelativeLayout params, so any layout rules the view had are
     * not kept.
     */
    public void setLayoutX(View view,int x) {
        MarginLayoutParams margin=new MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(x, margin.topMargin, x+viewWidth, margin.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }
    
    public void setPercent(float percent){
        this.process = percent;
        invalidate();
    }
    
    /**
     * Must be set before the first draw, since bound and clamp limits use it.
     */
    public void setWidth(int width){
        this.width = width;
    }
    
    public void setOnXScrollListener(OnXScrollListener onXScrollListener){
        this.onXScrollListener = onXScrollListener;
    }
    
    public interface OnXScrollListener{
        void onXScrolling(float process);
    }
}
