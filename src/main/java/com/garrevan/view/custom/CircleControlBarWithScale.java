/*
 * Draws a ring-shaped dial of radial tick marks over a configurable arc and lets the user drag to
 * pick an integer between a minimum and a maximum. onMeasure fixes the centre, the tick-ring
 * radius and the start point of the arc. onDraw then paints an optional background, every tick in
 * the off color, the ticks up to the current value in a gradient built by initPaintColor, the
 * value text and an optional thumb bitmap. Touch moves go through calcAngle and calcProgress,
 * which turn the finger position into a clockwise angle from the start ray and then into the
 * value, notify the listener and redraw. Most setters only store a field, so callers use
 * refreshView or setCurrData to repaint, and geometry cached in onMeasure changes only on the next
 * measure pass.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrevan.base.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 环形控件
 *
 */
public class CircleControlBarWithScale extends View {

    /**
     * Log tag used by the diagnostic messages in calcAngle, calcProgress and isUnderLine.
     */
    String TAG = CircleControlBarWithScale.class.getSimpleName();

    // 最开始的两个构造方法
    public CircleControlBarWithScale(Context context) {
        // Each constructor ends in the three-argument one, so initPaints runs whichever path is
        // used.
        this(context, null);
    }

    public CircleControlBarWithScale(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Paints are created here, before any setter can run, because setTextColor and setTextSize
     * write into mTextPaint directly.
     */
    public CircleControlBarWithScale(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    /**
     * Radius of the circle the value text is anchored on; onMeasure sets it to the tick-ring
     * radius plus mTextMargin, so the text sits outside the ticks.
     */
    float textCircleRidus;
    // 缺省边距
    private float mMargin = 80;
    // 进度区域的宽度
    private float mProgressWidth = 50;
    // 外圈圆弧宽度
    private float mOutArcWidth = 75;
    // 渲染区域的宽度
    private float mRenderArcWidth = 90;
    // 渲染区域的渐变色
    private String mOnColor = "#ff0000,#6699ff,#00ff33";
    /**
     * Relative weights for the gradient segments; they are used only when there is exactly one
     * weight fewer than colors in mOnColor, otherwise the segments get equal shares.
     */
    private float[] colorPercent = {1};
    // 未渲染区域的颜色
    private String mOffColor = "#ffffff";
    // 背景颜色

    private int mBackColor = Color.parseColor("#ffffff");
    // 外圈圆弧的颜色
    private String mOutArcColor = "#ffffff";
    // 中间渲染区域颜色
    private String mRenderArcColor = "#86FFFFFF";

    // 开始角度
    private int mStartAngle = 135; // 开始角度
    // 扫过的角度
    private int mSweepAngle = 270;
    // 画刻度间隔几度
    private int mPerAngle = 3;
    // 刻度的宽度
    private float mPerWidth = 8;
    // 最大值
    private float mMax = 90;
    // 最小值
    private float mMin = 20;
    // 当前数值
    private int mData = 60;



    /**
     * When false, drawProgress stops after the off-colored ticks, so neither the colored ticks,
     * the value text nor the thumb is drawn.
     */
    private boolean showProgress = true;
    private boolean showBackground = false;
    /**
     * Working values rewritten by initPaintColor as it walks the color list; their initial values
     * are not read before that.
     */
    private String startColor = "#ffffff";
    private String endColor = "#ff0000";
    /**
     * When false, onTouchEvent returns false at once so the events stay with other views;
     * setEnabled also drives this flag.
     */
    private boolean touchable = true;
    /**
     * Target size in pixels for the thumb bitmap; drawProgress derives a separate scale for each
     * axis, so the aspect ratio is not kept.
     */
    private float thumbWidth = 70;
    private float thumbHeight = 70;
    /* 文本内容的padding */
    private float mTextMargin = 40;
    /* 文本内容颜色 */
    private String textColor = "#000000";
    /* 文本内容字体大小 */
    private float textSize = 40;

    /**
     * Optional marker drawn at the current value's tick; when null, drawProgress draws only the
     * text.
     */
    private Bitmap mThumbBitmap;

    /**
     * Kept as a string because drawProgress re-applies it with Color.parseColor after each draw;
     * an invalid string throws IllegalArgumentException here.
     */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
        mTextPaint.setColor(Color.parseColor(textColor));
    }

    /**
     * Only the paint is updated; textWidth and textHeight, which position the text, are measured
     * again only in onMeasure.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        mTextPaint.setTextSize(textSize);
    }

    public void setThumbWidth(float thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setThumbHeight(float thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /**
     * Set through setDrawable; when present it replaces mBackColor as the background and is
     * stretched to the whole view.
     */
    private Bitmap mBackBitmap; // 背景图像bitmap
    /**
     * Reused rectangle: drawBackground sets it to the whole view and drawProgress overwrites it on
     * each draw.
     */
    private RectF mBackRecF; // 绘图区域
    private Paint mBackPaint; // 外围圆弧画笔
    private Paint mOffPaint; // 画笔

    private Paint mOnPaint;  // 大圆的画笔

    /**
     * Parallel per-tick color channels filled by initPaintColor; index k holds the color of the
     * k-th tick counted from the start angle, so a given tick keeps its color whatever the current
     * value is.
     */
    private List<Integer> redArray;
    private List<Integer> greenArray;
    private List<Integer> blueArray;
    private Paint mTextPaint; // 画笔
    private Rect mRectText;
    /**
     * Appended to the value in the drawn text; onMeasure turns null into an empty string.
     */
    String unit;// 文本单位
    float textHeight;// 文本字符串的Canvas宽度，高度
    int textWidth;
    /**
     * Ox and Oy mirror mXCircle and mYCircle; both pairs are set together in onMeasure.
     */
    float Ox, Oy; // 圆心
    float Ax, Ay; // 开始角度的原始点
    /**
     * Equals the tick-ring radius, which is the length of the start vector and is used as a
     * divisor in calcAngle.
     */
    float OA; // Ox，Oy,  Ax, Ay得到的OA长度

    /**
     * Created anew for each thumb draw; it holds the rotation followed by the scaling of the thumb
     * bitmap.
     */
    Matrix mThumbMatrix;


    /* 保存圆环的宽高 */
    private float mWidth;
    private float mHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so getMeasuredWidth and getMeasuredHeight hold this
        // pass's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mXCircle = mWidth / 2;
        mYCircle = mHeight / 2;
        Ox = mWidth / 2;
        Oy = mHeight / 2;
        // Half the smaller side, so the ring fits a non-square view; for example, 600x800 gives
        // 300.
        mOutRadius = (mWidth > mHeight ? mHeight : mWidth) / 2;

        // Start point on the tick ring, cached for calcAngle and isUnderLine; it is refreshed only
        // here, so a later setmStartAngle or setmMargin reaches the touch mapping after the next
        // measure pass.
        Ax = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle);
        Ay = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle);
        OA = mOutRadius - mMargin;

        // Text bounds come from the current value and unit, so later values with more digits keep
        // these sizes until the next measure.
        mRectText = new Rect();
        if (unit == null) {
            unit = "";
        }
        String textMessage = mData + unit;
        mTextPaint.getTextBounds(textMessage, 0, textMessage.length(), mRectText);
        textWidth = mRectText.width();
        textHeight = mRectText.height();
        // With the defaults in the 600x800 example: 300 - 80 + 40 = 260.
        textCircleRidus = mOutRadius - mMargin + mTextMargin;
    }


    // 计算xx,yy在以b为圆心，r为半径，sAngle为角度的圆上的点的X坐标
    private float getXOnCircle(float b, float c, float r, float sAngle) {
        // Degrees are turned into radians; with y growing downward on the canvas, larger angles
        // move clockwise, so 0 points right and 90 points down.
        return (float) (b + r * Math.cos(sAngle * Math.PI / 180));
    }

    // 计算xx,yy在以c为圆心，r为半径，sAngle为角度的圆上的点的Y坐标
    private float getYOnCircle(float b, float c, float r, float sAngle) {
        // Same convention as getXOnCircle, with c as the centre y; b is not read here.
        return (float) (c + r * Math.sin(sAngle * Math.PI / 180));
    }

    // 计算xx,yy在以c为圆心，r为半径，sAngle为角度的圆上点的夹角
    private double calcAngle(float xx, float yy) {
        // The side test is stored in the isUnderLine field as well as used below.
        isUnderLine = isUnderLine(xx, yy);
        float x1 = Ax - Ox;
        float y1 = Ay - Oy;
        float x2 = xx - Ox;
        float y2 = yy - Oy;
        double x3 = Math.pow(xx - Ox, 2);
        double x4 = Math.pow(yy - Oy, 2);
        double x5 = Math.pow(xx - Ox, 2) + Math.pow(yy - Oy, 2);
        double x6 = Math.sqrt(x5);

        // Dot product of the start vector and the touch vector; divided by both lengths it is the
        // cosine of the angle between them.
        float z1 = x1 * x2 + y1 * y2;
        double z2 = OA * Math.sqrt(x3 + x4);
        double z = z1 / z2;
        Log.i(TAG, z1 + "," + OA + "," + x3 + ","+ x4 + "," + x6 + "," +z);
        // Rounding can push the quotient slightly past 1 or -1, where Math.acos returns NaN, so it
        // is clamped first.
        if (z > 1.0F) {
            z = 1.0F;
        }
        if (z < -1.0F) {
            z = -1.0F;
        }

        // acos alone gives 0 to pi on either side of the start ray, so past the half turn the
        // result is pi + acos(-z), which equals 2*pi - acos(z). The method therefore returns the
        // clockwise angle from the start ray in radians, from 0 up to 2*pi. With start 135, a
        // touch at 270 degrees gives 135 degrees, and a touch at 45 degrees, on the far side,
        // gives 360 - 90 = 270 degrees.
        if (isUnderLine)
            return (Math.PI + Math.acos(-z));
        else
            return Math.acos(z);
    }

    // 通过手指滑动的xx,yy坐标计算出当前的进度
    private void calcProgress(float xx, float yy) {
        double angle = calcAngle(xx, yy);

        Log.i(TAG, "angle:" + angle);
        // x1 / x2 is the angle in degrees divided by the sweep, that is, the fraction of the arc
        // covered.
        double x1 = 180 * angle;
        double x2 = mSweepAngle * Math.PI;
        double x3 = 1.0 * (mMax - mMin);
        // Example with min 20, max 90 and sweep 270: a 135 degree angle gives 70 * 0.5 = 35, plus
        // min, so 55.
        float temp = (float) (x3 * x1 / x2);

        Log.i(TAG, "temp：" + (temp + mMin));
        temp = temp + mMin;

        // Accepts results up to one percent of the span outside [min, max], here 19.3 to 90.7.
        // Angles in the gap after the sweep map past max (300 degrees gives about 97.8) and leave
        // mData unchanged. The int cast truncates toward zero.
        if (temp > mMin - (mMax - mMin)*0.01 && temp < mMax + (mMax - mMin)*0.01) {
            this.mData = (int) temp;
        }
        Log.i(TAG, "当前值：" + this.mData + "，当前角度：" + x1 / Math.PI);
    }

    boolean isUnderLine;

    /**
     * Sign of the 2D cross product of the touch vector and the start vector: positive when the
     * touch lies beyond the line through the centre and the start point, that is, more than a half
     * turn clockwise from the start ray. With start 135, a touch at 45 degrees gives a positive
     * value, and one at 270 gives a negative value. A point on the line counts as false.
     */
    private boolean isUnderLine(float xx, float yy) {
        float x1 = Ox;
        float y1 = Oy;
        float x2 = Ax;
        float y2 = Ay;
        float x3 = xx;
        float y3 = yy;

        float x3x1 = x3 - x1;
        float y3y1 = y3 - y1;
        float y2y1 = y2 - y1;
        float x2x1 = x2 - x1;
        float z = x3x1 * y2y1 - x2x1 * y3y1;
        boolean flag = z > 0;
        Log.i(TAG, "isUnderLine:" + flag);
        return flag;
    }

    // 第二步，初始化基本画笔
    private void initPaints() {

        // 外圈扇形画笔
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);

        // 开启渲染的画笔
        mOnPaint = new Paint();
        mOnPaint.setAntiAlias(true);

        // 刻度的画笔
        mOffPaint = new Paint();
        mOffPaint.setAntiAlias(true);

        // 绘制的区域
        mBackRecF = new RectF();

        // 渐变颜色对应的列表
        redArray = new ArrayList<Integer>();
        greenArray = new ArrayList<Integer>();
        blueArray = new ArrayList<Integer>();

        // 绘制的区域
        mThumbRecF = new RectF();


            // center text
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.parseColor(textColor));
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setTextSize(textSize);
            // Provisional value; onMeasure replaces it with the height of the measured text.
            textHeight = mTextPaint.measureText("0");
            mRectText = new Rect();

    }

    private float mXCircle;// 圆心x
    private float mYCircle;// 圆心y
    private float mOutRadius;// 外圆半径

    private RectF mThumbRecF;//

    /**
     * Returns the last accepted value, which setCurrData or a touch move or lift may have changed.
     */
    public int getCurrData() {
        return mData;
    }

    /**
     * Rebuilds the three channel lists from the comma-separated mOnColor so that, on success, they
     * hold size entries, one per tick position. Each color is read as '#' followed by two hex
     * digits each for red, green and blue at characters 1 to 6. Shorter strings throw
     * IndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    public void initPaintColor(int size) throws NullPointerException,
            IndexOutOfBoundsException {
        String[] rgb = mOnColor.split(",");
        int endColorValue;
        float diff;
        redArray.clear();
        greenArray.clear();
        blueArray.clear();
        // For a single color, start and end are the same, so every step is 0 and all size entries
        // repeat that color.
        if (rgb.length <= 1) {
            startColor = mOnColor;
            endColor = mOnColor;

            int strartRed = Integer.parseInt(startColor.substring(1, 3), 16);
            int startGreen = Integer.parseInt(startColor.substring(3, 5), 16);
            int startBlue = Integer.parseInt(startColor.substring(5, 7), 16);

            int endRed = Integer.parseInt(endColor.substring(1, 3), 16);
            int endGreen = Integer.parseInt(endColor.substring(3, 5), 16);
            int endBlue = Integer.parseInt(endColor.substring(5, 7), 16);

            int diffRed = (endRed - strartRed) / size;
            int diffGreen = (endGreen - startGreen) / size;
            int diffBlue = (endBlue - startBlue) / size;

            for (int i = 0; i < size; i++) {
                int iRed = (strartRed + (diffRed * i));
                int iGreen = (startGreen + (diffGreen * i));
                int iBlue = (startBlue + (diffBlue * i));
                if (iRed > 255) {
                    iRed = 255;
                }
                if (iGreen > 255) {
                    iGreen = 255;
                }
                if (iBlue > 255) {
                    iBlue = 255;
                }
                if (iRed < 0) {
                    iRed = 0;
                }
                if (iGreen < 0) {
                    iGreen = 0;
                }
                if (iBlue < 0) {
                    iBlue = 0;
                }
                redArray.add(iRed);
                greenArray.add(iGreen);
                blueArray.add(iBlue);
            }
        } else {

            String[] rgb1 = mOnColor.split(",");
            startColor = rgb1[0];
            diff = 0;
            endColorValue = 0;
            int tempSize = 0;
            // Weights apply only when there is one fewer weight than colors; otherwise tempSize
            // becomes 1 and each segment gets an equal share.
            if (((colorPercent.length + 1) != rgb1.length)) {

                tempSize = 1;
            }
            // 各段比例之和
            if (tempSize == 0) {
                // Sum of the weights, used to turn each weight into a fraction of size.
                for (int j = 0; j < colorPercent.length; j++) {
                    diff = diff + colorPercent[j];
                }
            }
            for (int i = 1; i < rgb1.length; i++) {

                endColor = rgb1[i];
                if (tempSize == 0) {
                    // Example: weights 1,3 over 90 ticks give (int)(0.25*90) = 22 for the first
                    // segment.
                    endColorValue = (int) (colorPercent[i - 1] / diff * size);
                } else {
                    // Equal split: with the default three colors and 90 ticks, each segment gets
                    // (int)(0.5*90) = 45.
                    endColorValue = (int) ((1 / (float) (rgb1.length - 1)) * size);
                }
                // The last segment takes whatever is left, so the lists end with exactly size
                // entries; in the weighted example the second segment gets 90 - 22 = 68, absorbing
                // the truncation.
                if (i == rgb1.length - 1) {
                    endColorValue = size - redArray.size();
                }

                int strat = Integer.parseInt(startColor.substring(1, 3), 16);
                int startg = Integer.parseInt(startColor.substring(3, 5), 16);
                int startb = Integer.parseInt(startColor.substring(5, 7), 16);

                int end = Integer.parseInt(endColor.substring(1, 3), 16);
                int endg = Integer.parseInt(endColor.substring(3, 5), 16);
                int endb = Integer.parseInt(endColor.substring(5, 7), 16);
                // The end of this segment becomes the start of the next, so each segment begins
                // exactly at its color stop.
                startColor = endColor;

                // Per-tick step rounded toward zero: going from 255 to 0 over 45 ticks gives
                // -255/45 = -5, so the segment's last tick is 255 - 5*44 = 35, and the next
                // segment starts at the stop value.
                int diffR = (end - strat) / endColorValue;
                int diffG = (endg - startg) / endColorValue;
                int diffB = (endb - startb) / endColorValue;

                for (int k = 0; k < endColorValue; k++) {
                    int R = (strat + (diffR * k));
                    int G = (startg + (diffG * k));
                    int B = (startb + (diffB * k));
                    if (R > 255) {
                        R = 255;
                    }
                    if (G > 255) {
                        G = 255;
                    }
                    if (B > 255) {
                        B = 255;
                    }
                    if (R < 0) {
                        R = 0;
                    }
                    if (G < 0) {
                        G = 0;
                    }
                    if (B < 0) {
                        B = 0;
                    }
                    redArray.add(R);
                    greenArray.add(G);
                    blueArray.add(B);
                }
            }
        }
    }

    /**
     * Counts the values start, start+step, and so on below end, which is the ceiling of (end -
     * start) / step, or 0 when the step is 0. drawProgress calls it with (2, sweep, perAngle),
     * matching its tick loop: (2, 270, 3) gives 89 remainder 1, so 90.
     */
    public int rgbArraySize(int start, int end, int endColorValue) {
        int result = 0;
        if (endColorValue != 0) {
            result = (end - start) / endColorValue;
            if (((end - start) % endColorValue) != 0) {
                result = result + 1;
            }
        }
        return result;
    }


    public boolean isShowBackground() {
        return showBackground;
    }

    // 绘制背景
    private void drawBackground(Canvas canvas) {

        // The bitmap is scaled to fill the whole view; without one, a solid rectangle in
        // mBackColor is painted.
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackRecF.set(0, 0, mWidth, mHeight);
        if (mBackBitmap != null) {
            canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
        } else {
            mBackPaint.setColor(mBackColor);
            canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
        }


    }

    // 绘制进度
    private void drawProgress(Canvas canvas) {

        mBackRecF.set(mOutArcWidth / 2 + mMargin,
                mOutArcWidth / 2 + mMargin,
                mWidth - mOutArcWidth / 2 - mMargin,
                mHeight - mOutArcWidth / 2 - mMargin);


        // Degrees of the sweep covered by the current value: with min 20, max 90, sweep 270 and
        // value 60, 40 * 270 / 70 = 154.28, truncated to 154.
        int offset = (int) Math.abs((mData - mMin) * mSweepAngle / (mMax - mMin));
        // Ticks start 2 degrees in from the start angle and repeat every mPerAngle degrees; with
        // 270 and 3 that gives 90 ticks, at 2, 5, ..., 269.
        int i = 2;

        float xA = 0;
        float yA = 0;
        // Each tick is first painted in the off color as a radial line from the ring radius inward
        // by mProgressWidth; the colored pass below paints over the ones up to the value.
        for (; i < mSweepAngle; i += mPerAngle) {
            xA = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);
            yA = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);

            float xs = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
                    - mProgressWidth, mStartAngle + i);
            float ys = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
                    - mProgressWidth, mStartAngle + i);

            mOffPaint.setStrokeWidth(mPerWidth);
            mOffPaint.setColor(Color.parseColor(mOffColor));
            canvas.drawLine(xA, yA, xs, ys, mOffPaint);
        }

        // 数值为最小值时，滑块位于起始角度
        if (mData == mMin) {
            // At the minimum value no colored tick is drawn below, so the thumb anchor is set to
            // the start point instead of the last off tick left by the loop above.
            xA = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle);
            yA = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle);
        }

        if (!showProgress) {
            return;
        }
        int k = 0;

        // Colors are rebuilt on every draw for the full number of tick positions; below a 3 degree
        // offset no colored tick is drawn, so the lists are not needed.
        if (offset > 2) {
            initPaintColor(rgbArraySize(2, mSweepAngle, mPerAngle));
        }

        // k walks the color lists in step with the ticks, so tick k gets entry k; because the
        // lists cover the whole sweep, k stays in range for values within [min, max]. xA and yA
        // end on the last colored tick, which anchors the thumb.
        for (i = 2; i < offset; i += mPerAngle, k++) {
            xA = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,
                    mStartAngle + i);
            yA = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,
                    mStartAngle + i);
            float xs = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
                    - mProgressWidth, mStartAngle + i);
            float ys = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin
                    - mProgressWidth, mStartAngle + i);
            mOnPaint.setARGB(255, redArray.get(k), greenArray.get(k), blueArray.get(k));
            mOnPaint.setStrokeWidth(mPerWidth);
            canvas.drawLine(xA, yA, xs, ys, mOnPaint);
        }

        //文本
        float xT = getXOnCircle(mXCircle, mYCircle, textCircleRidus, mStartAngle + offset);
        float yT = getYOnCircle(mXCircle, mYCircle, textCircleRidus, mStartAngle + offset);

        // The thumb's side sets the alignment: on the right half the left-aligned text starts at
        // the anchor, and on the left half it is shifted left by textWidth, so in both cases it
        // extends away from the ring. Below the centre, the baseline is moved down by part or all
        // of textHeight.
        if (xA > Ox) {
            if (yT > Oy) {
                canvas.drawText(mData + unit, xT, yT + textHeight / 2, mTextPaint);
            } else {
                canvas.drawText(mData + unit, xT, yT - textHeight / 2, mTextPaint);
            }
            // Without a thumb bitmap, only the text is drawn.
            if (mThumbBitmap == null) {
                mTextPaint.setColor(Color.parseColor(textColor));
                return;
            }
            // save and restore confine the translation to the thumb, so later drawing keeps the
            // original coordinates.
            canvas.save();
            mThumbMatrix = new Matrix();
            // The bitmap's top-left corner is placed on the outer tip of the current tick.
            canvas.translate(xA, yA);
            // The rotation follows the value angle shifted by -405 degrees; with start 135 and
            // offset 154 it is -116 degrees.
            mThumbMatrix.preRotate(mStartAngle + offset - 360 - 45);

            // Ratios from the bitmap's own size to thumbWidth and thumbHeight; postScale applies
            // them after the rotation, along the canvas axes.
            float widthScale = (float) thumbWidth / (float) mThumbBitmap.getWidth();
            float heightScale = (float) thumbHeight / (float) mThumbBitmap.getHeight();

            mThumbMatrix.postScale(widthScale, heightScale);
            canvas.drawBitmap(mThumbBitmap, mThumbMatrix, mOffPaint);
            canvas.restore();

            mTextPaint.setColor(Color.parseColor(textColor));
        } else {
            if (yT > Oy) {
                canvas.drawText(mData + unit, xT - textWidth, yT + textHeight, mTextPaint);
            } else {
                canvas.drawText(mData + unit, xT - textWidth, yT, mTextPaint);
            }
            if (mThumbBitmap == null) {
                mTextPaint.setColor(Color.parseColor(textColor));
                return;
            }
            canvas.save();
            mThumbMatrix = new Matrix();
            canvas.translate(xA, yA);
            mThumbMatrix.preRotate(mStartAngle + offset - 360 - 45);

            float widthScale = (float) thumbWidth / (float) mThumbBitmap.getWidth();
            float heightScale = (float) thumbHeight / (float) mThumbBitmap.getHeight();

            mThumbMatrix.postScale(widthScale, heightScale);
            canvas.drawBitmap(mThumbBitmap, mThumbMatrix, mOffPaint);
            canvas.restore();

            mTextPaint.setColor(Color.parseColor(textColor));
        }


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background goes first, so the ticks, text and thumb are drawn on top of it.
        if (showBackground) {
            drawBackground(canvas);
        }

        drawProgress(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchable == false) {
            return false;
        }
        // super.onTouchEvent still sees the event, so the view's own click handling runs too; its
        // return value is ignored.
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            // Only notifies; the value does not change until the finger moves or lifts. Returning
            // true is needed to keep receiving the rest of the gesture.
            case MotionEvent.ACTION_DOWN:
                // 这里告诉父View不要截取我的点击事件
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, mData);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // 这里告诉父View不要截取我的点击事件
                getParent().requestDisallowInterceptTouchEvent(true);
                // The value is recalculated from the absolute touch position, so moving to any
                // angle on the sweep jumps there; points in the gap outside the sweep leave it
                // unchanged.
                calcProgress(x, y);
                if (listener != null) {
                    listener.onProgressChanged(this, mData);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 这里告诉父View可以截取我的点击事件
                getParent().requestDisallowInterceptTouchEvent(false);
                calcProgress(x, y);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, mData);
                }
                break;
            // Other actions are consumed without recalculating, notifying or redrawing.
            default:
                return true;
        }

        // Reached only after a move or a lift, both of which may have changed mData.
        invalidate();// 调原生的方法

        return true;
    }

    /**
     * 刷新当前
     *
     */
    public void refreshView() {
        // Needed after setters that only store fields, such as colors, angles or limits, since
        // they do not redraw.
        invalidate();// 调原生的方法
    }

    /**
     * 设置空间的自定义背景图
     *
     */
    public void setDrawable(Drawable drawable) {
        // The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException; the
        // bitmap is drawn only while showBackground is true.
        mBackBitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    public void setmThumbBitmap(Drawable drawable) {
        // Same cast rule as setDrawable; the bitmap is drawn at thumbWidth by thumbHeight.
        mThumbBitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    public void setmOutArcWidth(float mOutArcWidth) {
        this.mOutArcWidth = mOutArcWidth;
    }

    public void setmProgressWidth(float mProgressWidth) {
        this.mProgressWidth = mProgressWidth;
    }

    public void setmStartAngle(int mStartAngle) {
        // Values outside -360..360 are silently ignored.
        if (mStartAngle > 360)
            return;
        if (mStartAngle < -360)
            return;
        this.mStartAngle = mStartAngle;
    }

    public void setmSweepAngle(int mSweepAngle) {
        // The sweep is accepted only in 0..360; other values are ignored.
        if (mSweepAngle > 360)
            return;
        if (mSweepAngle < 0)
            return;
        this.mSweepAngle = mSweepAngle;
    }

    public void setmMax(float mMax) {
        // Stored only; the current value is not re-checked against the new range, and nothing is
        // redrawn.
        this.mMax = mMax;
    }

    public void setmMin(float mMin) {
        this.mMin = mMin;
    }

    public void setmPerAngle(int mPerAngle) {
        this.mPerAngle = mPerAngle;
    }

    public void setmPerWidth(float mPerWidth) {
        this.mPerWidth = mPerWidth;
    }

    /**
     * 设置当前值
     *
     */
    public void setCurrData(int data) {
        // Out-of-range values are ignored, which keeps the previous value and skips the redraw.
        if (data < mMin || data > mMax)
            return;
        this.mData = data;

        invalidate();// 调原生的方法
    }

    /**
     * 设置OnColor，只有一个颜色则为单色，否则为颜色之间的过渡色，其中
     * 每一个颜色的格式为"#FFFFFF"，以“，”分隔即可
     *
     */
    public void setmOnColor(String mOnColor) {
        // Read on each draw by initPaintColor, so the new colors show on the next invalidate.
        this.mOnColor = mOnColor;
    }

    public void setColorPercent(String colorPercent) {

        // Each part goes through Float.parseFloat, which throws NumberFormatException on bad text;
        // with three colors, "1,3" gives the first gradient segment a quarter of the ticks.
        String[] percent = colorPercent.split(",");
        float[] colorPercents = new float[percent.length];
        for (int i = 0; i < percent.length; i++) {
            colorPercents[i] = Float.parseFloat(percent[i]);
        }
        this.colorPercent = colorPercents;
    }

    /**
     * Public and may be null; every callback site in onTouchEvent checks it first.
     */
    public OnCircleProgressChangeListener listener;

    /**
     * The start callback fires on ACTION_DOWN with the unchanged value; the changed callback fires
     * on each ACTION_MOVE and the stop callback on ACTION_UP, both after the value is
     * recalculated.
     */
    public interface OnCircleProgressChangeListener {
        public void onProgressChanged(CircleControlBarWithScale seekCircle, int progress);

        public void onStartTrackingTouch(CircleControlBarWithScale seekCircle, int progress);

        public void onStopTrackingTouch(CircleControlBarWithScale seekCircle, int progress);
    }

    public void setOnCircleProgressChangeListener(OnCircleProgressChangeListener onCircleProgressChangeListener) {
        this.listener = onCircleProgressChangeListener;
    }

    public void setmMargin(float mMargin) {
        this.mMargin = mMargin;
        // Applies the margin to mOutRadius at once; onMeasure later resets mOutRadius to half the
        // smaller side, and the drawing code subtracts mMargin at each use.
        mOutRadius = (mWidth > mHeight ? mHeight : mWidth) / 2;
        mOutRadius = mOutRadius - mMargin;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    public void setmOffColor(String mOffColor) {
        this.mOffColor = mOffColor;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        // Disabling also stops touch input and enabling restores it, overriding any earlier
        // setTouchable call.
        setTouchable(flag);
    }

    /**
     * 设置背景的RGB值
     *
     */
    public void setmBackColor(String mBackColor) {
        // Parsed at once with Color.parseColor, so an invalid string throws here rather than at
        // draw time.
        this.mBackColor = Color.parseColor(mBackColor);
    }

    public void setBkRGBColor(int R, int G, int B) {
        // Builds a fully opaque color from channel values in 0..255.
        this.mBackColor = Color.rgb(R, G, B);
    }

    public void setmOutArcColor(String mOutArcColor) {
        this.mOutArcColor = mOutArcColor;
    }

    public void setmTextMargin(float mTextMargin) {
        this.mTextMargin = mTextMargin;
    }

    public void setUnit(String unit) {
        // Nothing is remeasured here; textWidth, which places the text on the left half, is
        // refreshed only in onMeasure.
        this.unit = unit;
    }
}
