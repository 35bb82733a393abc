package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a ring with a hue sweep gradient. Dragging across the ring moves a white thumb onto it and
 * reports a color picked from the touch angle.
 */
public class ColorLightCircle extends View {

    /**
     * This is the ring's centerline. The stroke of mCircleWidth extends half inside and half
     * outside it.
     */
    private float mRadius = 210;// 整个圆的半径(两个圆的中线)
    private float mWidth;
    private float mHeight;
    private RectF mRectF;
    private Paint mPaint;
    private int[] mCircleColors;// 颜色数组
    private int mColor; // 当前颜色
    private int mCircleWidth = 30;// 环的宽度
    // 触摸点圆形
    private int[] mThumbColors;
    private Paint mThumbPaint;
    private float mXLocation;// 小圆的X位置
    private float mYlocation; // 小圆的Y位置
    private float mThumbRadius = 15;
    private int mThumbWidth = 10;
    private boolean isThumbOn = false;
    // 回调接口
    private OnColorChangedListener mListener;

    /**
     * this method is for interface only implemented by outer who use this
     * class;
     * 
     */
    public interface OnColorChangedListener {
        /**
         * this method will be called when color changed while moving
         * 
         * @param color
         *            changed color
         */
        public void colorChanged(int color);

        /**
         * this method will be called when color changed to done while press up
         * 
         * @param color
         *            changed color
         */
        public void colorDone(int color);
    }

    public ColorLightCircle(Context context) {
        this(context, null);
    }

    public ColorLightCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorLightCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 触摸某点在圆环上时获取它的角度
     * 
     * @param xInView
     *            now position x
     * @param yInView
     *            now position y
     * @return angle now angle in the ring
     */
    private float getAngleByXY(float centerX, float centerY, float xInView, float yInView) {
        // The result runs clockwise from the positive x axis, because screen y points down. For
        // example, dx=-1, dy=-1 gives atan(1)+180 = 225. Straight below the center, dx=0 gives
        // atan(+Infinity) = 90. The center itself would give 0/0 = NaN, but onTouchEvent only
        // passes points at least mRadius/3 away.
        float angle = 0; // 0-360
        if (xInView - centerX >= 0 && yInView - centerY >= 0) {
            angle = (float) (Math.atan((yInView - centerY) / (xInView - centerX)) * 180 / Math.PI);
        }
        if (xInView - centerX < 0 && yInView - centerY >= 0) {
            angle = (float) (180 - Math.atan((yInView - centerY) / (centerX - xInView)) * 180 / Math.PI);
        }
        if (xInView - centerX < 0 && yInView - centerY < 0) {
            angle = (float) (Math.atan((yInView - centerY) / (xInView - centerX)) * 180 / Math.PI + 180);
        }
        if (xInView - centerX >= 0 && yInView - centerY < 0) {
            angle = (float) (360 - Math.atan((centerY - yInView) / (xInView - centerX)) * 180 / Math.PI);
        }
        return angle;
    }

    /**
     * 依照圆心、半径、角度旋转一点的x位置
     * 
     * @param centerX
     *            the center of the ring's diameter
     * @param centerY
     *            the center of the ring's diameter
     * @param radius
     *            the radius of ring diameter
     * @param angle
     *            now angle
     * @return
     */
    private float getXOnCircle(float centerX, float centerY, float radius, float angle) {
        // The angle is in degrees. With y pointing down, a rising angle moves clockwise, which
        // matches getAngleByXY.
        return (float) (centerX + radius * Math.cos(angle * Math.PI / 180));
    }

    /**
     * 依照圆心、半径、角度旋转一点的y位置
     * 
     * @param centerX
     *            the center of the ring's diameter
     * @param centerY
     *            the center of the ring's diameter
     * @param radius
     *            the radius of ring diameter
     * @param angle
     *            now angle
     * @return
     */
    private float getYOnCircle(float centerX, float centerY, float radius, float angle) {
        return (float) (centerY + radius * Math.sin(angle * Math.PI / 180));
    }

    private void initPaints() {
        // the total ring
        mCircleColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
        // The gradient is centered at the origin because onDraw translates the canvas to the view
        // center first. Red at both ends keeps the 0/360 seam continuous, and null positions
        // spread the seven stops evenly.
        Shader mShader = new SweepGradient(0, 0, mCircleColors, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(mShader);
        mPaint.setStyle(Style.STROKE);
        mRectF = new RectF(-mRadius, -mRadius, mRadius, mRadius);
        // the touch point circle
        mThumbColors = new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };
        // The colors are all equal, so it does not matter that the thumb is drawn in untranslated
        // coordinates away from this gradient's center.
        Shader mThumbShader = new SweepGradient(0, 0, mThumbColors, null);
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setShader(mThumbShader);
        mThumbPaint.setStyle(Style.STROKE);
    }

    /**
     * 判断触摸点在圆环内形
     * 
     * @param centerX
     *            the center of the ring's diameter
     * @param centerY
     *            the center of the ring's diameter
     * @param touchX
     *            the x position of the touch event
     * @param touchY
     *            the y position of the toucn event
     * @param inRadius
     *            inner radius
     * @param outRadius
     *            outer radius
     * @return boolean
     */
    private boolean isTouchOnCircle(float centerX, float centerY, float touchX, float touchY, float inRadius, float outRadius) {
        double fDistance = Math.sqrt(Math.pow((touchX - centerX), 2) + Math.pow((touchY - centerY), 2));
        if (fDistance < inRadius || fDistance > outRadius) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is set on every draw, so setmCircleWidth applies at the next
        // invalidate.
        mPaint.setStrokeWidth(mCircleWidth);
        canvas.translate(mWidth / 2, mHeight / 2);
        canvas.drawOval(mRectF, mPaint);
        // The translation is undone so the thumb is drawn in view coordinates, which are the ones
        // mXLocation and mYlocation use.
        canvas.translate(-mWidth / 2, -mHeight / 2);
        mThumbPaint.setStrokeWidth(mThumbWidth);
        if (isThumbOn) {
            canvas.drawCircle(mXLocation, mYlocation, mThumbRadius, mThumbPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xInView = event.getX();
        float yInView = event.getY();
        // 先判断是否在圆环上
        boolean isTouchOnCircle = isTouchOnCircle(mWidth / 2, mHeight / 2, xInView, yInView, mRadius / 3, mRadius + mCircleWidth / 2);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            // This reports the color from the last accepted move. It fires only if the finger is
            // lifted inside the band.
            if (isTouchOnCircle && mListener != null) {
                mListener.colorDone(mColor);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isTouchOnCircle) {
                float mAngle = 0;// 角度
                // 算出角度
                mAngle = getAngleByXY(mWidth / 2, mHeight / 2, xInView, yInView);
                mXLocation = getXOnCircle(mWidth / 2, mHeight / 2, mRadius, mAngle);
                mYlocation = getYOnCircle(mWidth / 2, mHeight / 2, mRadius, mAngle);
                isThumbOn = true;
                // 算出当前颜色
                mColor = mCircleColors[Math.min((int) ((mAngle * mCircleColors.length) / 360), mCircleColors.length - 1)];
                if (mListener != null) {
                    mListener.colorChanged(mColor);
                }
                invalidate();
                return true;
            }
            break;
        }
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     * invoke this method call invalidate() this view
     */
    public void refreshView() {
        invalidate();
    }

    public void setmCircleWidth(int mCircleWidth) {
        this.mCircleWidth = mCircleWidth;
    }

    public void setmListener(OnColorChangedListener mListener) {
        this.mListener = mListener;
    }

    /**
     * onDraw uses mRectF, so it must follow the radius. The thumb position stays stale until the
     * next move.
     */
    public void setmRadius(float mRadius) {
        this.mRadius = mRadius;
        mRectF.set(-mRadius, -mRadius, mRadius, mRadius);
    }

    public void setmThumbRadius(float mThumbRadius) {
        this.mThumbRadius = mThumbRadius;
    }
}
