/*
 * Draws a ring-shaped progress chart: a filled outer circle, a wedge clockwise from the top
 * covering the progress angle, then a smaller inner circle painted over the center so only a band
 * of the wedge shows, with text in the middle. onMeasure derives the center and inner radius from
 * the measured size, and onDraw reads them. Set the maximum before the current value, since
 * setCurrData turns the value into an angle using the maximum held at that moment, then call
 * refreshChart to redraw.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.Log;

/**
 * 这个类可以画出弧形的进度条，中间是空心的形状为圆形，但是内圆比较小，也就是外圆和内圆能看出圆环的效果。
 */
public class ChartCircle extends View {
	
	/**
	 * 画外圆的画笔
	 */
	private Paint mOutCirclePaint;
	/**
	 * 画弧形的画笔
	 */
	private Paint mArcPaint;
	/**
	 * 画内圆的画笔
	 */
	private Paint mInCirclePaint;
	/**
	 * 画外圆的颜色
	 */
	private String mOutCircleColor = "#B0C4DE";
	/**
	 * 环的长度（即内外圆的半径差）
	 */
	private float mLengthCircle = 40;
	/**
	 * 画弧形的颜色
	 */
	private String mArcColor = "#CD5C5C";
	/**
     * 角度
     */
    private float mSweepAngle = 150;
    /**
     * 画内圆的颜色
     */
    private String mInCircleColor = "#D3D3D3";
    /**
     * 内圆的半径
     */
    private float mInCircleRadius = 300;
    /**
     * 弧形范围 
     */
    private RectF arcRecf;
    
    /**
     * Paint and color for the centered text, which shows maxData.
     */
    private Paint textPaint;
    private String mTextColor = "#CD5C5C";
    
    /**
     * 圆心x坐标
     */
    private float xCircle;
    /**
     * 圆心y坐标
     */
    private float yCircle;
    
    /**
     * 最大值
     */
    private float maxData = 100;
    

	public ChartCircle(Context context) {
		this(context, null);
	}

	public ChartCircle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		Log.i("ChartCircle", "initPaints");
		mOutCirclePaint = new Paint();
		mOutCirclePaint.setAntiAlias(true);
		
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        arcRecf = new RectF();
        
        mInCirclePaint = new Paint();
        mInCirclePaint.setAntiAlias(true);
        
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.CENTER);
	}


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("ChartCircle", "onDraw");
        // Colors are parsed from their strings on every draw, so changing a color field takes
        // effect on the next redraw.
        mOutCirclePaint.setColor(Color.parseColor(mOutCircleColor));
        mArcPaint.setColor(Color.parseColor(mArcColor));
        mInCirclePaint.setColor(Color.parseColor(mInCircleColor));
        textPaint.setColor(Color.parseColor(mTextColor));
        //画外圆
        canvas.drawCircle(xCircle, yCircle, mInCircleRadius + mLengthCircle, mOutCirclePaint);
        // The arc bounds equal the outer circle; with useCenter true the arc is a pie wedge, and
        // the inner circle drawn next hides its middle, leaving only the ring band.
        arcRecf.set(xCircle - mInCircleRadius - mLengthCircle, yCircle - mInCircleRadius - mLengthCircle, xCircle + mInCircleRadius + mLengthCircle, yCircle + mInCircleRadius + mLengthCircle);
        canvas.drawArc(arcRecf, -90, mSweepAngle, true, mArcPaint);
        //画内圆
        canvas.drawCircle(xCircle, yCircle, mInCircleRadius, mInCirclePaint);
        // The text is drawn at the center point as its baseline, so it sits slightly above the
        // true center.
        canvas.drawText("" + maxData, xCircle, yCircle, textPaint);
    }
	
	@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.i("ChartCircle", "onLayout");
	}
	
	private float mWidth;
	private float mHeight;
	@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.i("ChartCircle", "onMeasure");
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		xCircle = mWidth / 2;
		yCircle = mHeight / 2;
		// Inner radius is a third of the shorter side, e.g. 600x900 gives 200, so the outer circle
		// has radius 240.
		mInCircleRadius = ((mWidth > mHeight) ? mHeight : mWidth) / 3;
	}
	
	/**
	 * The setters only change fields, so this redraw is needed for them to show.
	 */
	public void refreshChart() {
		invalidate();
	}
	
	public void setCurrData(float currData) {
		// e.g. currData 25 with maxData 100 gives a 90 degree sweep; values are not clamped.
		mSweepAngle = currData * 360 / maxData;
	}
	
	public void setMaxData(float data) {
		// Zero or negative maxima are ignored, keeping the division in setCurrData defined and
		// positive.
		if (data <= 0) {
			return;
		}
		maxData = data;
	}
}
