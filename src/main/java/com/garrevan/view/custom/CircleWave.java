/*
 * Draws a round progress gauge whose filled part is two translucent waves sliding in opposite
 * directions, clipped to a circle and ringed by a stroked border. The caller sizes it with init,
 * then calls refreshView, which lays out the wave points, builds both paths and starts a Timer.
 * Every 50 ms the timer task shifts the points, rebuilds the paths while holding the wavePath lock
 * and posts a redraw; onDraw takes the same lock to paint them. setProgress stops the timer and
 * empties the points, so refreshView must run again before waves reappear.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak") 

public class CircleWave extends View {
	private Context context;
	private Path wavePath;
	/**
	 * Points of the first wave in path order: even indices are curve ends on the level line, odd
	 * indices are control points alternately below and above it.
	 */
	private List<Point> mPointsList;
	private float mWidth, mHeight;
	private float mWaveHeight = 15;
	/**
	 * Y of the water surface; larger values mean less fill, since y grows downward.
	 */
	private float levelLine;
	/**
	 * Pixels moved per 50 ms tick; zero or less replaces the waves with a flat fill.
	 */
	public float speed1 = 6;
	public float speed2 = 6;

	/**
	 * One full wavelength, spanning four point steps; onMeasure and init overwrite it with 5/6 of
	 * the width.
	 */
	private float mWaveWidth = 350;
	private Paint paint;
	private Paint borderPaint;
	private Bitmap progressBitmap;
	private RectF rectF;

	private float borderMargin = 10;

	private String borderColor = "#3f7e96";

	private String color = "#e5c02c";

	/**
	 * progress is kept within [min, max] by setProgress; the defaults fill half the height.
	 */
	private int max = 100;

	private int min = 0;

	private int progress = 50;

	private Timer timer;

	/**
	 * A non-null task means the animation is running; start relies on this to avoid scheduling
	 * twice.
	 */
	private MyTimerTask task;

	/**
	 * Accumulated shift since the last reset, compared against mWaveWidth to wrap each wave.
	 */
	private float mMoveLen1;
	private float mMoveLen2;
	/**
	 * X of the bottom corner that closes each path; the first path uses the negated value.
	 */
	private float leftSide1;
	private float leftSide2;
	
	/**
	 * Filled only by init, so the clip follows the size passed there, not the measured size.
	 */
	private Path circlePath;
	
	private List<Point> mPointsList2;
	private Path wavePath2;
	
	public CircleWave(Context context) {
		this(context, null);
	}

	public CircleWave(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public CircleWave(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;		
		initObj();
	}
	

	private void clipCanvas(Canvas canvas) {
		canvas.clipPath(circlePath);
	}

	private void drawBorder(Canvas canvas) {
		// The stroke is centred on this radius, so with width 200 and margin 10 it spans 91 to
		// 101; the circle clip cuts it at 100, leaving 9 px visible.
		canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - borderMargin / 2 + 1, borderPaint);
	}
	private void drawProgress(Canvas canvas) {
		// A bitmap set through setDrawable takes priority over the waves and is stretched to the
		// full view.
		if (progressBitmap != null) {
			drawProgressImg(canvas);
		}
		else {
			if (speed1 <= 0 || speed2 <= 0) {	
				canvas.drawRect(0, levelLine, mWidth, mHeight, paint);
				canvas.drawRect(0, levelLine, mWidth, mHeight, paint);
				return;
			}

			// 178 of 255 keeps both waves translucent, so their overlap shows darker.
			paint.setAlpha(178);

			// The lists are empty after setProgress until refreshView runs, so nothing is drawn in
			// between.
			if (null != mPointsList && mPointsList.size() > 0) {
				canvas.drawPath(wavePath, paint);				
			}
			if (null != mPointsList2 && mPointsList2.size() > 0) {
				canvas.drawPath(wavePath2, paint);				
			}	
		}
	}	
	
	private void drawProgressImg(Canvas canvas) {
		rectF.set(0, 0, mWidth, mHeight);
		canvas.drawBitmap(progressBitmap, null, rectF, paint);
	}

	private float getScreenDensity(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(dm);
			return dm.density;

		} catch (Exception e) {
		}
		// Any failure reading the display metrics falls back to this constant.
		return DisplayMetrics.DENSITY_DEFAULT;
	}

	private void initObj() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(color));
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderMargin);
		borderPaint.setColor(Color.parseColor(borderColor));



		rectF = new RectF();
		circlePath = new Path();
		wavePath = new Path();
		wavePath2 = new Path();
		timer = new Timer();
		
		mPointsList = new ArrayList<Point>();
		mPointsList2 = new ArrayList<Point>();
		
		// Renders through a software layer, where clipPath with the circle path is supported on
		// every API level.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the Timer thread so it no longer posts redraws to a detached view.
		end();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		clipCanvas(canvas);
		// Same lock the timer task holds while rebuilding the paths, so a half-built path is never
		// drawn.
		synchronized (wavePath) {
			drawProgress(canvas);
		}
		drawBorder(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Replaces any value from setmWaveWidth made before layout.
		mWaveWidth = mWidth * 5 / 6;
	}
	public void refreshView() {
		end();
		try {
			// The pause equals the timer period; Timer.cancel does not interrupt a run already in
			// progress, so that run can finish before the lists are cleared.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		mPointsList.clear();
		mPointsList2.clear();
		
		// With height 300, progress 50 in 0..100 and wave height 15: 300 - 150 + 7.5 = 157.5.
		float top1 = mHeight - mHeight*(progress-min)/(max-min) + mWaveHeight/2;
		float top2 = mHeight - mHeight*(progress-min)/(max-min) + mWaveHeight/2;
		levelLine = top1;
		leftSide1 = mWaveWidth;
		leftSide2 = -mWaveWidth;
		
		//Math.round(四舍五入)
		int n = (int) Math.round(mWidth / mWaveWidth + 0.5); // 波形个数
		
		// With width 360, mWaveWidth is 300, n = round(1.2 + 0.5) = 2, so 13 points are made.
		for (int i = 0; i < (n * 4 + 5); i++) {
			float top = 0;
			float top2_1 = 0;
			// Every four points form one wavelength: level, trough control (+height), level, crest
			// control (-height).
			switch (i % 4) {
				case 0: // 左1
				case 2: // 右1
					top = top1;
					top2_1 = top2;
					break;
				case 1: // 左2
					top = top1 + mWaveHeight;
					top2_1 = top2 + mWaveHeight;
					break;
				case 3: // 右2
					top = top1 - mWaveHeight;
					top2_1 = top2 - mWaveHeight;
					break;
			}
			// First wave starts one wavelength to the right (300, 375, 450, ...); the second
			// starts one to the left (-300, -225, ...).
			float startX = mWaveWidth + i * mWaveWidth/4;
			float startX2 = (float) i * mWaveWidth / 4 - mWaveWidth;
			mPointsList.add(new Point(startX, top));
			mPointsList2.add(new Point(startX2, top2_1));
		}
		
		if (null != mPointsList && mPointsList.size() > 0) {
			wavePath.reset();
			// Starts at x0 - mWaveWidth, so the first curve stretches from the left edge to point
			// 2.
			wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth,
					mPointsList.get(0).getY());

			int i = 0;
			// Each quadTo uses point i+1 as control and i+2 as end; with 13 points i stops at 12,
			// the last point.
			for (i = 0; i < mPointsList.size() - 2; i = i + 2) {
				wavePath.quadTo(mPointsList.get(i + 1).getX(),
						mPointsList.get(i + 1).getY(), mPointsList.get(i + 2)
								.getX(), mPointsList.get(i + 2).getY());
			}
			// Drops to the bottom and back along it, so the wave closes into a filled region below
			// the curve.
			wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
			wavePath.lineTo(-leftSide1, mHeight);
			
			wavePath.close();
		}
		
		if (null != mPointsList2 && mPointsList2.size() > 0) {
			wavePath2.reset();
			wavePath2.moveTo(mPointsList2.get(0).getX(),
					mPointsList2.get(0).getY());

			int i = 0;
			for (i = 0; i < mPointsList2.size() - 2; i = i + 2) {
				wavePath2.quadTo(mPointsList2.get(i + 1).getX(),
						mPointsList2.get(i + 1).getY(), mPointsList2.get(i + 2)
								.getX(), mPointsList2.get(i + 2).getY());
			}
			wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
			wavePath2.lineTo(leftSide2, mHeight);
			
			wavePath2.close();
		}
		
	
		invalidate();
		start();
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
		borderPaint.setColor(Color.parseColor(borderColor));
	}

	public void setBorderMargin(float borderMargin) {
		this.borderMargin = borderMargin;
		borderPaint.setStrokeWidth(borderMargin);
	}

	public void setColor(String color) {
		this.color = color;
		paint.setColor(Color.parseColor(color));
	}

	public void setDrawable(Drawable circleImg) {
		// Any drawable that is not a BitmapDrawable throws ClassCastException here.
		this.progressBitmap = ((BitmapDrawable) circleImg).getBitmap();
	}
	/**
	 * 设置进度的最大值
	 * @param max
	 */
	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * 设置进度的最小值
	 * @param min
	 */
	public void setMin(int min) {
		this.min = min;
	}
	
	/**
	 * 当前高度
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Out-of-range values are ignored; min and max themselves are accepted.
		if ((progress> max) || (progress<min)) {
			return;
		}
		// Stops the animation and empties the points; the new level takes effect only at the next
		// refreshView.
		end();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		mPointsList.clear();
		mPointsList2.clear();
		this.progress = progress;
	}

	/**
	 * 设置水速
	 * @param speed
	 */
	public void setSpeed(int speed) {
		
		// 将dp转化为px，用于控制不同分辨率上移动速度基本一致
		speed1 = dipToPx(context, speed);
		// dipToPx rounds by adding 0.5: speed 3 at density 2.0 gives 6, while speed 0 gives 0 and
		// switches to the flat fill.
		speed2 = dipToPx(context, speed);
	}

	/**
	 * 设置波纹高度
	 * 
	 * @param mWaveHeight
	 */
	public void setmWaveHeight(float mWaveHeight) {
		// Takes effect on running waves at the next tick, since the task reapplies this height to
		// every point.
		this.mWaveHeight = mWaveHeight;
	}

	/**
	 * 设置波纹宽度
	 * 
	 * @param mWaveWidth
	 */
	public void setmWaveWidth(float mWaveWidth) {
		this.mWaveWidth = mWaveWidth;
	}
	
	/**
	 * Does nothing if a task already runs; a Timer cancelled by end is replaced, since a cancelled
	 * Timer cannot schedule again.
	 */
	private void start()	{
		if (task != null)	{
			return;
		}
		
		task = new MyTimerTask();
		if (timer == null)	{
			timer = new Timer();
		}
		// First run is immediate, then one every 50 ms.
		timer.schedule(task, 0, 50);
	}
	
	public void end()	{
		if (timer != null)	{
			timer.cancel();
			timer = null;
		}
		
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	/**
	 * Runs on the Timer thread, not the UI thread, which is why it redraws with postInvalidate.
	 */
	class MyTimerTask extends TimerTask {
		public MyTimerTask()	{
			
		}
		@Override
		public void run()	{
			mMoveLen1 = mMoveLen1 - speed1;
			leftSide1 = leftSide1 - speed1;
			mMoveLen2 = mMoveLen2 + speed2;
			leftSide2 = leftSide2 + speed2;
			
			// 移动所有波形的点
			for (int i = 0; i < Math.min(mPointsList.size(), mPointsList2.size()); i++) {
				mPointsList.get(i).setX(
						mPointsList.get(i).getX() - speed1);
				
				mPointsList2.get(i).setX(
						mPointsList2.get(i).getX() + speed2);
				
				// Rewrites every Y from the current levelLine and mWaveHeight in the same
				// four-step pattern as refreshView.
				switch (i % 4) {
					case 0: // 左侧第一个点
						mPointsList.get(i).setY(levelLine);
						mPointsList2.get(i).setY(levelLine);
						break;
					case 1: 
						mPointsList.get(i).setY(levelLine + mWaveHeight);
						mPointsList2.get(i).setY(levelLine + mWaveHeight);				
						break;
					case 2: 
						mPointsList.get(i).setY(levelLine);
						mPointsList2.get(i).setY(levelLine);
						break;
					case 3: // 右一个点
						mPointsList.get(i).setY(levelLine - mWaveHeight);
						mPointsList2.get(i).setY(levelLine - mWaveHeight);
						break;
				}
			}
		
			// 波纹移动满一个波长后还原到初始位置
			if (mMoveLen1 < -mWaveWidth) {
				// With speed 6 and wavelength 300, the first wave wraps after 51 ticks (-306 <
				// -300); the second wraps after 50, since it uses >=.
				mMoveLen1 = 0;	
				// Moves the points back by one wavelength and restores leftSide1, so the wave
				// continues without a visible jump.
				resetPoints1();
			}
			
			if (mMoveLen2 >= mWaveWidth) {
				mMoveLen2 = 0;	
				resetPoints2();
			}					
			
			// Held while both paths are rebuilt so onDraw never reads them mid-rebuild.
			synchronized (wavePath) {
			if (null != mPointsList && mPointsList.size() > 0) {
				wavePath.reset();
				wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth,
						mPointsList.get(0).getY());

				int i = 0;
				for (i = 0; i < mPointsList.size() - 2; i = i + 2) {
					wavePath.quadTo(mPointsList.get(i + 1).getX(),
							mPointsList.get(i + 1).getY(), mPointsList.get(i + 2)
									.getX(), mPointsList.get(i + 2).getY());
				}
				wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
				wavePath.lineTo(-leftSide1, mHeight);
				
				wavePath.close();
			}
			
			if (null != mPointsList2 && mPointsList2.size() > 0) {
				wavePath2.reset();
				wavePath2.moveTo(mPointsList2.get(0).getX(),
						mPointsList2.get(0).getY());

				int i = 0;
				for (i = 0; i < mPointsList2.size() - 2; i = i + 2) {
					wavePath2.quadTo(mPointsList2.get(i + 1).getX(),
							mPointsList2.get(i + 1).getY(), mPointsList2.get(i + 2)
									.getX(), mPointsList2.get(i + 2).getY());
				}
				wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
				wavePath2.lineTo(leftSide2, mHeight);
				
				wavePath2.close();
			}
			}
			
		
			postInvalidate();
		}
	}

	/**
	 * Mutable so the timer task can shift points in place instead of rebuilding the lists.
	 */
	class Point {
		private float x;
		private float y;

		public Point(float x, float y){
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public void setX(float x) {
			this.x = x;
		}

		public void setY(float y) {
			this.y = y;
		}
	}

	/**
	 * dp转为px(根据屏幕分辨率 density)
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	private int dipToPx(Context context, int dp) {
		// Density 1.5 and 3 dp give 4.5 + 0.5 = 5 px after truncation.
		return (int) (dp * getScreenDensity(context) + 0.5f);
	}
	
	private void resetPoints1()
	{
		System.gc();
		leftSide1 = mWaveWidth;
		for (int i = 0; i < mPointsList.size(); i++) {
			// After a reset the first wave's points start at x = 0, in quarter-wavelength steps.
			mPointsList.get(i).setX(i * mWaveWidth/4);
		}
	}
	
	private void resetPoints2()
	{
		leftSide2 = -mWaveWidth;
		for (int i = 0; i < mPointsList2.size(); i++) {
			// Puts the second wave's points back where refreshView first placed them.
			mPointsList2.get(i).setX(i * mWaveWidth/4 - mWaveWidth);
		}
	}
	
	public int getMax() {
		return max;
	}
	
	public int getMin() {
		return min;
	}
	public float getmWaveHeight() {
		return mWaveHeight;
	}

	public float getmWaveWidth() {
		return mWaveWidth;
	}	
	
	/**
	 * 设置尺寸并创建圆形裁剪区域的Path对象
	 */
	public void init(float width, float height) {	
		// Sets the size used until onMeasure replaces it.
		mWidth = width;
		mHeight = height;
		mWaveWidth = mWidth * 5 / 6;
		circlePath.reset();
		// Centred circle whose radius is half the width, so the clip is round only when height
		// matches width.
		circlePath.addCircle(mWidth / 2F, mHeight / 2F, (float) (mWidth/2F), Path.Direction.CW);
		circlePath.close();
	}
}
