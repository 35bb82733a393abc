/*
 * An image view the user drags inside its own WindowManager window. onTouchEvent records the grab
 * point on down, moves the window on move and up, and keeps y between topY and the screen bottom
 * less the view and status bar heights. Every event is consumed, so a tap that moves less than 5
 * pixels on each axis is passed by hand to the stored click listener.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garrevan.base.util.Util;

/**
 * 浮窗
 */
public class FloatView extends android.widget.ImageView {
    

    private WindowManager.LayoutParams windowManagerParams;
    private WindowManager windowManager;

    private float mTouchX;
    private float mTouchY;
    private float x;
    private float y;
    private float mStartX;
    private float mStartY;
    private View.OnClickListener mClickListener;
    /**
     * topY starts at 0; bottomY starts at the window height and can be overridden.
     */
    private int topY;
    private int bottomY;

    public FloatView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManagerParams = new WindowManager.LayoutParams();
        bottomY = Util.getWindowHeight(windowManager);

    }

    private void updateViewPosition(int statusbarHeight) {

        // Subtracting the grab offset keeps the finger on the same spot of the view: raw x 300
        // grabbed 20 px from the left gives x 280.
        windowManagerParams.x = (int) (x - mTouchX);
        int y0 = (int) (y - mTouchY);

        if (y0 < topY) {
            y0 = topY;
        } else if (y0 > bottomY - getHeight() - statusbarHeight) {
            y0 = bottomY - getHeight() - statusbarHeight;
        }

        windowManagerParams.y = y0;
        windowManager.updateViewLayout(this, windowManagerParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);

        // The top of the visible frame is used as the status bar height, and raw y is shifted
        // below it.
        int statusbarHeight = frame.top;

        x = event.getRawX();
        y = event.getRawY() - statusbarHeight;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchX = event.getX();
            mTouchY = event.getY();

            mStartX = x;
            mStartY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            updateViewPosition(statusbarHeight);
            break;
        case MotionEvent.ACTION_UP:
            updateViewPosition(statusbarHeight);
            // The grab offsets are cleared until the next ACTION_DOWN sets them again.
            mTouchX = mTouchY = 0;

            // a touch that barely moved counts as a click
            if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5) {
                if (mClickListener != null) {
                    mClickListener.onClick(this);
                }
            }
            break;
        }
        // Returning true keeps the whole gesture for this view, so click detection is done
        // manually above.
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mClickListener = l;
    }

    public void setTopY(int topY) {
        this.topY = topY;
    }

    public void setBottomY(int bottomY) {
        this.bottomY = bottomY;
    }
}
