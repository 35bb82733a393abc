/*
 * Draws a translucent filled circle at the view's centre which, on each refresh while shown, steps
 * outward through a list of colours until it reaches the corners. Measuring fixes the centre and
 * the largest radius. refreshView starts a background thread that changes the shared radius and
 * paint colour, then posts a message so the handler calls invalidate and onDraw paints that step.
 * setShow(true) must come before refreshView for the steps to run; otherwise refreshView only
 * redraws and nothing is drawn.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class FlashView extends View {

    private float mRadius;// 渐变圆形半径
    private float mXCircle;// 圆心x
    private float mYCircle;// 圆心y
    private float mWidth;
    private float mHeight;
    private float mMaxRadius; // 最大半径
    private int mPerTime = 200; // 每个变化时间,ms
    private String[] mColorArray = new String[] { "#008000", "#00CED1", "#A52A2A" };
    private boolean isShow = false;
    /**
     * Passed unchanged to Paint.setAlpha, whose scale runs 0 to 255, so the setter's 0 to 100
     * range reaches at most about 39 percent opacity.
     */
    private int mAlph = 50;

    private static final int COUNT = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * invalidate runs there rather than on the worker thread.
     */
    Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == COUNT) {
                invalidate();
            }
        }

    };
    private Paint mPaint;

    public FlashView(Context context) {
        this(context, null);
    }

    public FlashView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void drawCircle(Canvas canvas) {
        if (!isShow) {
            return;
        }
        mPaint.setAlpha(mAlph);
        canvas.drawCircle(mXCircle, mYCircle, mRadius, mPaint);
    }

    private void initPaints() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircle(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mXCircle = mWidth / 2;
        mYCircle = mHeight / 2;
        // Distance from centre to a corner, e.g. a 300 by 400 view gives sqrt(150² + 200²) = 250,
        // so the last step covers the whole view.
        mMaxRadius = (float) Math.sqrt(Math.pow(mWidth / 2, 2) + Math.pow(mHeight / 2, 2));
    }

    /**
     * invoke when you want to refresh the view
     */
    public void refreshView() {
        if (isShow) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < mColorArray.length; i++) {
                        // Radii grow in equal steps, e.g. three colours and a largest radius of
                        // 250 give 83.3, 166.7 and 250.
                        mRadius = (i + 1) * mMaxRadius / mColorArray.length;
                        mPaint.setColor(Color.parseColor(mColorArray[i]));
                        // Radius and colour are set before the message so the redraw paints this
                        // step; each step lasts mPerTime ms, 600 ms for the default three colours.
                        handler.sendEmptyMessage(COUNT);
                        try {
                            Thread.sleep(mPerTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            invalidate();
        }

    }

    /**
     * set whether to show the view or not
     * 
     * @param isShow
     *            boolean
     */
    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    /**
     * set alph
     * 
     * @param alph
     *            int alph must between 0 and 100
     */
    public void setmAlph(int alph) {
        // Out-of-range values are ignored and the previous alpha stays.
        if (alph < 0 || alph > 100) {
            return;
        }
        this.mAlph = alph;
    }

    /**
     * set color array
     * 
     * @param mColorArray
     */
    public void setmColorArray(String[] mColorArray) {
        if (mColorArray == null || mColorArray.length < 1) {
            return;
        }
        this.mColorArray = mColorArray;
    }

    public void setmPerTime(int mPerTime) {
        this.mPerTime = mPerTime;
    }
}
