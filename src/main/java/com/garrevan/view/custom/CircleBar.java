/*
 * Draws a gauge made of an optional background, an outer arc, and a ring of short radial ticks
 * across the sweep, with the ticks up to the current value recoloured along a gradient. onMeasure
 * sets the centre and radius from the measured size, and onDraw then paints in that order. Ticks
 * sit every mPerAngle degrees, starting 2 degrees into the sweep. drawProgress rebuilds the
 * gradient lists with one colour per lit tick before reading them by index. Setters only store
 * values, and refreshView schedules the redraw.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 仪表盘效果
 * 支持进度条百分比展示
 * 支持扇形开度设置
 * 支持进度颜色渐变
 * 支持进度背景图
 */
public class CircleBar extends View {

	private float mXCircle; // 圆心x坐标
	private float mYCircle; // 圆心y坐标
	private float mOutRadius; //圆环半径
	private float mWidth; //控件宽度
	private float mHeight; //控件高度
	private float mMargin = 20;//外环与进度条的距离
	private float mProgressWidth = 20;//进度的宽度
	private float mOutArcWidth = 5;//外环的宽度
	
	private String mOnColor = "#fbfbf9";
	private String mOffColor = "#dab741";
	/**
	 * Stored already parsed, unlike the string colours, which are parsed on every draw.
	 */
	private int mBackColor = Color.parseColor("#cda917");
	private String mOutArcColor = "#bcc85e";
	/**
	 * Canvas angles put 0 at east and grow clockwise, since y grows downward; a start of 135 with
	 * a sweep of 270 ends at 405, which is 45, leaving the gap at the bottom.
	 */
	private int mStartAngle = 135;
	private int mSweepAngle = 270;
	private int mPerAngle = 3;//每个刻度间隔的角度
	private float mPerWidth = 3f;//每个刻度宽度
	private float mMax = 100;
	private float mMin = 0;
	private float mData = 0;  //数值
	private boolean showProgress = true;
	private boolean showBackground = false;
	
	private Paint mBackPaint; //背景底色绘图画笔
	private Paint mOnPaint;
	private Paint mOffPaint;
	
	private Bitmap mBackBitmap;
	/**
	 * Scratch rectangle shared by drawBackground and drawArc; each sets it before use.
	 */
	private RectF mBackRecF;
	
	private String startColor="#00ff00";
	private String endColor="#ff0000";
	/**
	 * Per-tick gradient channels, rebuilt by initPaintColor and indexed by tick number in
	 * drawProgress.
	 */
	private List<Integer> redArray;
    private List<Integer> greenArray;
    private List<Integer> blueArray;
	
	public CircleBar(Context context) {
		this(context, null);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}
	
	/**
	 * 绘制背景
	 */
	private void drawBackground(Canvas canvas){
		mBackPaint.setStyle(Paint.Style.FILL);
		// The bitmap is scaled to fill the whole view; without a bitmap the background colour is
		// used.
		mBackRecF.set(0, 0, mWidth, mHeight);
		if(mBackBitmap != null){
			canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
		}else{
			mBackPaint.setColor(mBackColor);
			canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
		}
	}
	/**
	 * 绘制环形
	 */
	private void drawArc(Canvas canvas){
		// The arc uses the view's full rectangle, so a non-square view gives an oval. The
		// rectangle is inset by the stroke width, which keeps the whole stroke inside the view.
		mBackRecF.set(mOutArcWidth, mOutArcWidth, mWidth-mOutArcWidth, mHeight-mOutArcWidth);
		mBackPaint.setColor(Color.parseColor(mOutArcColor));
		mBackPaint.setStyle(Paint.Style.STROKE);
		mBackPaint.setStrokeWidth(mOutArcWidth);
		canvas.drawArc(mBackRecF, mStartAngle, mSweepAngle, false, mBackPaint);
	}

	/**
	 * 绘制进度
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas){
		// Degrees of the sweep covered by the value; with mMin 0, mMax 100, a 270 sweep and a
		// value of 50, this is 135.
		int mPerOnCount = (int) Math.abs((mData - mMin) * mSweepAngle / (mMax - mMin));    //获取到弧线应该显示的份数
		
		/**
		 * 背景
		 */
		for (int i = 2; i < mSweepAngle; i+=mPerAngle) {
			// Every tick across the sweep is first drawn in the off colour, and lit ticks later
			// draw over the same angles. Each tick runs radially from mMargin inside the radius,
			// inward by mProgressWidth.
			float onStartX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);
			float onStartY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);
			float onStopX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth, mStartAngle + i);
			float onStopY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin -mProgressWidth, mStartAngle + i);
			mOffPaint.setStrokeWidth(mPerWidth);
			mOffPaint.setColor(Color.parseColor(mOffColor));
			canvas.drawLine(onStartX, onStartY, onStopX, onStopY, mOffPaint);
		}
		
		// With progress hidden, only the off-colour ticks remain.
		if(!showProgress){
			return;
		}
		
		// The lit loop runs for i = 2, 2 + mPerAngle, … below mPerOnCount, which is exactly
		// rgbArraySize(2, mPerOnCount, mPerAngle) ticks, so there is one colour per tick. At 2 or
		// below the loop does not run. For 135 degrees and a 3-degree step that is 45 colours.
		if(mPerOnCount > 2){
			//颜色渐变类，只在需要改变渐变颜色的时候调用
			initPaintColor(rgbArraySize(2, mPerOnCount, mPerAngle));
		}
		
		int colorIndex = 0;
		/**
		 * 已开启
		 */
		for (int i = 2; i < mPerOnCount; i+=mPerAngle) {
			float onStartX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);
			float onStartY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin, mStartAngle + i);
			float onStopX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth, mStartAngle + i);
			float onStopY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin -mProgressWidth, mStartAngle + i);
			// colorIndex moves from the start colour at the first lit tick toward the end colour.
			mOnPaint.setARGB(255, redArray.get(colorIndex), greenArray.get(colorIndex), blueArray.get(colorIndex));
			mOnPaint.setStrokeWidth(mPerWidth);
			canvas.drawLine(onStartX, onStartY, onStopX, onStopY, mOnPaint);
			colorIndex ++;
		}
	}
	

	
	/**
	 * Creates the paints, the scratch rectangle and the gradient lists once, so drawing allocates
	 * none of them.
	 */
	private void initPaints() {
		mBackPaint = new Paint();
		mBackPaint.setAntiAlias(true);
		
		mOnPaint = new Paint();
		mOnPaint.setAntiAlias(true);
		
		mOffPaint = new Paint();
		mOffPaint.setAntiAlias(true);
		
		mBackRecF = new RectF();
		
		redArray=new ArrayList<Integer>();
        greenArray=new ArrayList<Integer>();
        blueArray=new ArrayList<Integer>();
	}
	
	/**
	 * 根据圆心坐标、半径、角度获取圆上任意一点横坐标
	 * @param x 圆心点x坐标
	 * @param y 圆心点y坐标
	 * @param r 半径
	 * @param AngleInDegree 任意一个角度（正东为0度）
	 * @return 圆上任意一点横坐标
	 */
	private float getXOnCircle(float x, float y, float r, float AngleInDegree) {
		// Degrees are converted to radians and r × cos is added to the centre to get x;
		// getYOnCircle adds r × sin, so with y pointing down, larger angles turn clockwise.
		double rad = AngleInDegree * Math.PI / 180.0;
		return (float) (x + r * Math.cos(rad));
	}

	/**
	 * 根据圆心坐标、半径、角度获取圆上任意一点纵坐标
	 * @param x 圆心点x坐标
	 * @param y 圆心点y坐标
	 * @param r 半径
	 * @param AngleInDegree 任意一个角度（正东为0度）
	 * @return 圆上任意一点纵坐标
	 */
	private float getYOnCircle(float x, float y, float r, float AngleInDegree) {
		double rad = AngleInDegree * Math.PI / 180.0;
		return (float) (y + r * Math.sin(rad));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(showBackground){
			// The background is painted first so the arc and ticks draw over it.
			drawBackground(canvas);
		}
		
		drawArc(canvas);
		drawProgress(canvas);
	}

	/**
	 * 控件被其容器布局时调用
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		mXCircle = mWidth / 2;
		mYCircle = mHeight / 2;
		// The centre is the middle of the measured box and the radius is half its shorter side; a
		// 400 × 300 view gives centre (200, 150) and radius 150.
		mOutRadius = (mWidth > mHeight) ? mHeight/2 : mWidth/2;
	}
	
	public void refreshView(){
		invalidate();
	}
	
	/**
	 * Counts the steps of perArgb from fromData up to, but not including, maxData, rounding up:
	 * (135 − 2) / 3 is 44 remainder 1, giving 45. A zero step gives 0.
	 */
	public int rgbArraySize(int fromData, int maxData, int perArgb){
		int size=0;
        if(perArgb!=0){
            int maxminus=maxData-fromData;
            size=maxminus/perArgb;
            if(maxminus%perArgb!=0){
                size=size+1;
            }
        }
        
        return size;
	}
	
	/**
	 * 根据进度颜色初始化开始颜色、结束颜色及分段渐变颜色
	 * @param numberOfSection 分段颜色数量
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 */
	public void initPaintColor(int numberOfSection) throws NullPointerException, IndexOutOfBoundsException {
	    // A value containing a comma supplies the start and end colours from its first two parts;
	    // otherwise both are the same, and the ticks share one colour.
	    if (mOnColor.split(",").length<=1) {
	        startColor=mOnColor;
            endColor=mOnColor;
        }else {
			   String[] colorStrings = mOnColor.split(",");
			   startColor = colorStrings[0];
			   endColor = colorStrings[1];
		}
		redArray.clear();
		greenArray.clear();
		blueArray.clear();
		
		// Each colour must be in #RRGGBB form; the channel pairs are read as hex.
		int startR = Integer.parseInt(startColor.substring(1, 3), 16);
		int startG = Integer.parseInt(startColor.substring(3, 5), 16);
		int startB = Integer.parseInt(startColor.substring(5, 7), 16);
		int endR = Integer.parseInt(endColor.substring(1, 3), 16);
		int endG = Integer.parseInt(endColor.substring(3, 5), 16);
		int endB = Integer.parseInt(endColor.substring(5, 7), 16);
		// The per-tick step of each channel uses integer division, so the gradient can stop short
		// of the end colour: a channel going from 0 to 255 over 45 ticks steps by 5 and reaches
		// 220 at the last tick.
		int spaceR = (endR - startR) / numberOfSection;
		int spaceG = (endG - startG) / numberOfSection;
		int spaceB = (endB - startB) / numberOfSection;
		for (int i = 0; i < numberOfSection; i++) {
			int R = spaceR * i + startR;
		    int G = spaceG * i + startG;             
		    int B = spaceB * i + startB;
		    if (R > 255)
		            R = 255;
		    if (G > 255)
		            G = 255;
		    if (B > 255)
		            B = 255;
		    if (R < 0)
		            R = 0;
		    if (G < 0)
		            G = 0;
		    if (B < 0)
		            B = 0;
		    redArray.add(R);
		    greenArray.add(G);
		    blueArray.add(B);
		}
	}

	/**
	 * 设置大背景颜色
	 */
	public void setmBackColor(String mBkColor) {
		this.mBackColor = Color.parseColor(mBkColor);
	}

	/**
	 * 设置大背景颜色
	 */
	public void setBkRGBColor(int red, int green, int blue) {
		this.mBackColor = Color.rgb(red, green, blue);
	}
	
	public void setDrawable(Drawable drawable){
		// Only a BitmapDrawable is accepted, and the cast fails for any other type; the bitmap is
		// drawn only when showBackground is set.
		BitmapDrawable drawable1 = (BitmapDrawable) drawable;
		this.mBackBitmap = drawable1.getBitmap();
	}
	
	/**
	 * 设置是否显示进度，如果为false只显示刻度底色
	 * 
	 * @param showProgress
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * 设置是否显示背景图,默认为false。未传入图片时，以背景色代替。
	 * 
	 * @param showBackground
	 */
	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}
	
	public boolean isShowBackground() {
		return showBackground;
	}

	/**
	 * 设置进度宽度（变化区域）
	 * 
	 * @param mProgressWidth
	 */
	public void setmProgressWidth(float mProgressWidth) {
		this.mProgressWidth = mProgressWidth;
	}

	/**
	 * 设置外环宽度
	 * 
	 * @param mOutArcWidth
	 */
	public void setmOutArcWidth(float mOutArcWidth) {
		this.mOutArcWidth = mOutArcWidth;
	}

	/**
	 * 设置进度开始颜色和结束颜色，以逗号分隔，只取前两个颜色 不支持声明颜色透明度
	 * 
	 * @param mOnColor
	 */
	public void setmOnColor(String mOnColor) {
		this.mOnColor = mOnColor;
	}

	/**
	 * 设置进度条尾部颜色（未变化区域）
	 * 
	 * @param mOffColor
	 */
	public void setmOffColor(String mOffColor) {
		this.mOffColor = mOffColor;
	}

	/**
	 * 设置外环颜色
	 * 
	 * @param mOutArcColor
	 */
	public void setmOutArcColor(String mOutArcColor) {
		this.mOutArcColor = mOutArcColor;
	}

	/**
	 * 设置绘制扇形的起始角度，为Canvas.drawArc时的参数 正东为0度，顺时针旋转
	 * 
	 * @param mStartAngle
	 */
	public void setmStartAngle(int mStartAngle) {
		// Angles outside −360 to 360 are ignored and the previous value is kept.
		if(mStartAngle>360||mStartAngle<-360)
			return;
		this.mStartAngle = mStartAngle;
	}

	/**
	 * 设置绘制扇形的角度范围，为Canvas.drawArc时的参数 正东为0度，顺时针旋转
	 * 
	 * @param mSweepAngle
	 */
	public void setmSweepAngle(int mSweepAngle) {
		// Sweeps outside 0 to 360 are ignored and the previous value is kept.
		if(mSweepAngle>360||mSweepAngle<0)
			return;
		this.mSweepAngle = mSweepAngle;
	}

	/**
	 * 每个刻度旋转角度
	 * 
	 * @param mPerAngle
	 */
	public void setmPerAngle(int mPerAngle) {
		this.mPerAngle = mPerAngle;
	}

	/**
	 * 设置绘制进度半径间距
	 * 
	 * @param mMargin
	 */
	public void setmMargin(float mMargin) {
		this.mMargin = mMargin;
		// Recomputes the radius from the last measured size; the margin itself is applied when the
		// ticks are drawn.
		mOutRadius = (mWidth > mHeight) ? mHeight/2 : mWidth/2;
	}

	/**
	 * 设置每个刻度的宽度
	 * @param mMarkWidth
	 */
	public void setmPerWidth(float mMarkWidth) {
		this.mPerWidth = mMarkWidth;
	}

	/** 设置当前进度大小 **/
	public void setCurrData(float result) {
		// Values outside mMin to mMax are ignored and the previous value is kept, so the bounds
		// need to be set before the value.
		if (result < mMin)
			return;
		if (result > mMax)
			return;
		this.mData = result;
	}

	/** 设置最大进度 **/
	public void setmMax(float mMax) {
		this.mMax = mMax;
	}

	/** 设置最小进度 **/
	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

}
