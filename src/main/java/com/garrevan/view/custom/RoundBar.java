/*
 * Draws a circular progress ring as an Android view and lets the user drag a thumb around it to
 * set a value. Each draw recomputes the filled angle from the progress and the min/max range. It
 * then paints the grey full arc, the coloured progress wedge over it, the inner disc that hollows
 * both into a band, and finally the thumb bitmap on the band's middle. A touch move turns the
 * finger position into an angle, maps that angle back into the range, notifies the listener and
 * redraws. mWidth and mHeight stay zero until init is called, so before that the rings are centred
 * on the top-left corner.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RoundBar extends View {
	private float mWidth;
	private float mHeight;
	/***
	 * 内圆半径
	 */
	private float mInRadius = 200;
	/***
	 * 外圆半径
	 */
	private float mOutRadius = 250;
	private Paint mInPaint;
	private Paint mOutPaint;
	private Paint mProgressPaint;
	private RectF mInRectF;
	private RectF mOutRectF;
	/**
	 * 滑块的宽
	 */
	private float mThumbWidth = 50;
	/**
	 * 滑块的高
	 */
	private float mThumbHeight = 50;
	private RectF thumbRecf;
	private Bitmap thumbImg;

	/***
	 * 内圆背景颜色
	 */
	private String mBgColor = "#ffffff";
	/***
	 * 外圆底部颜色
	 */
	private int mBottomColor[] = {
			Color.parseColor("#dddddd"), 
			Color.parseColor("#dddddd") };
	/***
	 * 外圆进度颜色
	 */
	private int mProgressColor[] = {
			Color.parseColor("#e86551"), 
			Color.parseColor("#e86551") };
	/**
	 * 外圆起始角度，-90 表示从圆心上方开始
	 */
	private float mStartAngle = -90;
	/**
	 * 外圆角度 , 360表示圆形
	 */
	private float mSweepAngle = 360;
	/**
	 * 当前值对与的角度
	 */
	private float mCurrSweepAngle = 180;

	private OnRoundBarChangeListener roundBarListener;
	/**
	 * x轴上圆上点的坐标
	 */
	private float progressX;
	/**
	 * y轴上圆上点的坐标
	 */
	private float progressY;
	/**
	 * 最大值
	 */
	private float mMax = 100;

	/**
	 * 最小值
	 */
	private float mMin = 0;
	
	/**
	 * 当前进度值
	 */
	private float mProgress = 0;
	
	/**
	 * 是否可拖动
	 */
	private boolean isTouchable = true;

	/**
	 * Every callback gets the progress together with its sweep angle, computed the same way as in
	 * calData.
	 */
	public interface OnRoundBarChangeListener {
		void onProgressChanged(RoundBar bar, float progress, float sweepAngle);

		void onStartTrackingTouch(RoundBar bar, float progress, float sweepAngle);

		void onStopTrackingTouch(RoundBar bar, float progress, float sweepAngle);
	}

	/**
	 * Linear mapping: with min 0, max 100, progress 25 and sweep 360, the result is 90 degrees.
	 */
	private void calData() {
		mCurrSweepAngle = Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle;
	}

	/**
	 * Called after both arcs, so the filled disc covers their centres and leaves only the band
	 * between mInRadius and mOutRadius visible.
	 */
	private void drawInCircle(Canvas canvas) {
		mInRectF.set(mWidth / 2 - mInRadius, // left
				mHeight / 2 - mInRadius, // top
				mWidth / 2 + mInRadius, // right
				mHeight / 2 + mInRadius); // bottom
		mInPaint.setColor(Color.parseColor(mBgColor));
		canvas.drawCircle(mWidth / 2, mHeight / 2, mInRadius, mInPaint);
	}

	private void drawOutCircle(Canvas canvas) {
		mOutRectF.set(mWidth / 2 - mOutRadius, mHeight / 2 - mOutRadius, mWidth / 2 + mOutRadius, mHeight / 2 + mOutRadius);
		// The gradient is centred at the canvas origin; the default colour pair is one colour,
		// which gives a flat fill.
		SweepGradient mSweepGradient = new SweepGradient(0, 0, mBottomColor, null);
		mOutPaint.setShader(mSweepGradient);
		// 画圆弧
		canvas.drawArc(mOutRectF, mStartAngle, mSweepAngle, true, mOutPaint);
	}

	/**
	 * Drawn over the grey arc from the same start angle but only mCurrSweepAngle long, so the
	 * uncovered part shows as the remaining track.
	 */
	private void drawProgress(Canvas canvas) {
		mOutRectF.set(mWidth / 2 - mOutRadius, mHeight / 2 - mOutRadius, mWidth / 2 + mOutRadius, mHeight / 2 + mOutRadius);
		SweepGradient mSweepGradient = new SweepGradient(0, 0, mProgressColor, null);
		mProgressPaint.setShader(mSweepGradient);
		// 画圆弧
		canvas.drawArc(mOutRectF, mStartAngle, mCurrSweepAngle, true, mProgressPaint);
	}

	private void drawThumb(Canvas canvas) {
		if (thumbImg != null) {
			// The thumb sits on the middle radius of the band: inner 200 and outer 250 give 225.
			// An angle of -90 + 180 = 90 lands straight below the centre, because screen y grows
			// downward.
			progressX = getXOnCircle(mWidth / 2, mHeight / 2, mInRadius + (mOutRadius - mInRadius) / 2, (mStartAngle + mCurrSweepAngle) % 360);
			progressY = getYOnCircle(mWidth / 2, mHeight / 2, mInRadius + (mOutRadius - mInRadius) / 2, (mStartAngle + mCurrSweepAngle) % 360);
			thumbRecf.set(progressX - mThumbWidth / 2, progressY - mThumbHeight / 2, 
					progressX + mThumbWidth / 2, progressY + mThumbHeight / 2);
			// A null source rect scales the whole bitmap into thumbRecf.
			canvas.drawBitmap(thumbImg, null, thumbRecf, null);
		}
	}

	/**
	 * Returns 0 to 360 degrees clockwise from the positive x axis in screen coordinates, the same
	 * convention drawArc uses. A point straight above the centre (dx 0, dy -50) takes the last
	 * branch: 360 - atan(50/0) = 360 - 90 = 270.
	 */
	private float getAngleByXY(float centerX, float centerY, float x, float y) {
		float ret = 0;
		if (x - centerX >= 0 && y - centerY >= 0) {
			ret = (float) (Math.atan((float) ((float) (y - centerY) / (float) (x - centerX))) * 180 / Math.PI);
		}
		if (x - centerX < 0 && y - centerY >= 0) {
			ret = (float) (180 - Math.atan((float) ((float) (y - centerY) / (float) (centerX - x))) * 180 / Math.PI);
		}
		if (x - centerX < 0 && y - centerY < 0) {
			ret = (float) (180 + Math.atan((float) ((float) (y - centerY) / (float) (x - centerX))) * 180 / Math.PI);
		}
		if (x - centerX >= 0 && y - centerY < 0) {
			ret = (float) (360 - Math.atan((float) ((float) (centerY - y) / (float) (x - centerX))) * 180 / Math.PI);
		}
		return ret;
	}

	private float getXOnCircle(float centerX, float centerY, float radius, float angle) {
		return (float) (centerX + radius * Math.cos(angle * Math.PI / 180));
	}

	private float getYOnCircle(float centerX, float centerY, float radius, float angle) {
		return (float) (centerY + radius * Math.sin(angle * Math.PI / 180));
	}

	private void initObj() {
		mInPaint = new Paint();
		mInPaint.setAntiAlias(true);
		mOutPaint = new Paint();
		mOutPaint.setAntiAlias(true);
		mProgressPaint = new Paint();
		mProgressPaint.setAntiAlias(true);
		mInRectF = new RectF();
		mOutRectF = new RectF();
		thumbRecf = new RectF();
	}

	/**
	 * Inclusive ring hit test based on the straight-line distance from the centre.
	 */
	private boolean isTouchOnCircle(float centerX, float centerY, float x, float y, float minRadius, float maxRadius) {
		double distance = Math.sqrt(Math.pow((x - centerX), 2) + Math.pow((y - centerY), 2));
		return distance >= minRadius && distance <= maxRadius;
	}

	public RoundBar(Context context) {
		this(context, null);
	}

	public RoundBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here, so the paints and rects are created once and reused on
	 * every draw.
	 */
	public RoundBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initObj();
	}

	public float getProgress() {
		return mProgress;
	}

	/**
	 * The outer radius is half the shorter side: 400x600 gives 200. mInRadius is left unchanged,
	 * so setRadiusMargin has to follow this call to set the band width.
	 */
	public void init(float w, float h) {
		mWidth = w;
		mHeight = h;
		mOutRadius = (mWidth > mHeight ? mHeight : mWidth) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters, because each later layer covers the earlier ones.
		calData();
		drawOutCircle(canvas);
		drawProgress(canvas);
		drawInCircle(canvas);
		drawThumb(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTouchable == false) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();

		// x , y 是否在圆圈内
		boolean isOnCircle = isTouchOnCircle(mWidth / 2, mHeight / 2, x, y, mInRadius / 3, mOutRadius + 10);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (roundBarListener != null) {
				roundBarListener.onStartTrackingTouch(this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (isOnCircle) {
				float prog = getAngleByXY(mWidth / 2, mHeight / 2, x, y); // 根据当前触摸的x, y 值计算当前的进度所在的角度, 角度是360度系统
				// Java's % keeps the sign, so -90 stays -90 here and is shifted to 270 below,
				// which allows comparison with the touch angle.
				float startAngle = mStartAngle % 360;
				if (startAngle < 0) {
					startAngle += 360;
					// Rejects touches in the gap of a partial sweep. Start 270 with sweep 270 ends
					// at 180, so a touch at 200 returns false. With a sweep of 360 the end equals
					// the start and nothing is rejected.
					if (prog < startAngle && prog > (startAngle + mSweepAngle) % 360) {
						return false;
					}
				} else {
					if (prog < startAngle && prog > (startAngle + mSweepAngle) % 360) {
						return false;
					}
				}

				// Measures the touch relative to the start and unwraps past 360. With start -90
				// (270) and a touch at 0, prog becomes 360, and (360 - 270) / 360 * 100 gives
				// progress 25.
				if (mStartAngle < 0) { // 起始角度为负值
					if ((mStartAngle % 360 + 360) % 360 > prog - 360) {
						prog += 360;
					}
					mProgress = Math.abs(((prog - (mStartAngle % 360 + 360)) % 360) / mSweepAngle * (mMax - mMin)) + mMin;
				} else {
					// Start 0 with a touch at 90 needs no unwrapping: 90 / 360 * 100 gives 25.
					if (mStartAngle % 360 > prog) {
						prog += 360;
					}
					mProgress = Math.abs(((prog - mStartAngle) % 360) / mSweepAngle * (mMax - mMin)) + mMin;
				}
				if (roundBarListener != null) {
					roundBarListener.onProgressChanged(this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
				}
				// The redraw lets calData turn the new progress into the arc length.
				invalidate();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			break;

		case MotionEvent.ACTION_UP:
			if (roundBarListener != null) {
				roundBarListener.onStopTrackingTouch(this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
			}
			break;

		}
		// Returning true keeps later events of the same gesture coming to this view.
		return true;
	}

	/**
	 * Only setProgress redraws by itself; after the other setters, call this to show the change.
	 */
	public void refreshView() {
		invalidate();
	}

	public void setOnRoundBarChangeListener(OnRoundBarChangeListener listener) {
		roundBarListener = listener;
	}

	/**
	 * Values outside min..max are ignored, and no listener is called.
	 */
	public void setProgress(float progress) {
		if(progress >= mMin && progress <= mMax) {
			this.mProgress = progress;
			invalidate();
		}
	}

	/**
	 * 内圆和外圆的环宽
	 */
	public void setRadiusMargin(float margin) {
		// Derived from the current outer radius, so call this after init and setmThumbSize: outer
		// 200 with margin 30 gives inner 170.
		mInRadius = mOutRadius - margin;
	}
	
	public void setThumbImg(Drawable drawable) {
		if (drawable == null)
			return;
		// Only a BitmapDrawable passes this cast.
		thumbImg = ((BitmapDrawable) drawable).getBitmap();
	}
	
	public void setTouchable(boolean isTouchable) {
		this.isTouchable = isTouchable;
	}

	public void setmBgColor(String mBgColor) {
		this.mBgColor = mBgColor;
	}

	public void setmBottomColor(int[] mBottomColor) {
		this.mBottomColor = mBottomColor;
	}

	/**
	 * onDraw recomputes this value from the progress through calData, so a value set here is
	 * overwritten on the next draw.
	 */
	public void setmCurrSweepAngle(float mCurrSweepAngle) {
		this.mCurrSweepAngle = mCurrSweepAngle;
	}

	public void setmMax(float mMax) {
		this.mMax = mMax;
	}

	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

	public void setmProgressColor(int[] mProgressColor) {
		this.mProgressColor = mProgressColor;
	}

	public void setmStartAngle(float mStartAngle) {
		this.mStartAngle = mStartAngle;
	}

	public void setmSweepAngle(float mSweepAngle) {
		this.mSweepAngle = mSweepAngle;
	}

	/**
	 * Shrinks both radii by half the larger thumb side so the thumb stays inside the view. Outer
	 * 200 and inner 170 with a 50x40 thumb become 175 and 145, and every further call subtracts
	 * again.
	 */
	public void setmThumbSize(float mThumbWidth, float mThumbHeight) {
		this.mThumbWidth = mThumbWidth;
		this.mThumbHeight = mThumbHeight;
		if (mThumbWidth > mThumbHeight) {
			mOutRadius -= mThumbWidth / 2;
			mInRadius -= mThumbWidth / 2;
		} else {
			mOutRadius -= mThumbHeight / 2;
			mInRadius -= mThumbHeight / 2;
		}
	}
}
