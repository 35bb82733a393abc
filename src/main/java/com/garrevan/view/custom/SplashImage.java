/*
 * Animates a bitmap as a vertical strip that sweeps right across the view and then back. start()
 * schedules a Timer task every 50 ms, and each tick posts a message to updateHandler. The handler
 * moves moveLen by speed, reverses and rotates the bitmap 180 degrees once past the right edge,
 * and on return stops the timer and reports to the listener. onDraw places the bitmap in a
 * full-height rectangle pointerWidth wide whose right edge is moveLen.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class SplashImage extends View {

	private float mHeight;
	private float mWidth;
	private OnSplashChangeListener listener;

	private float pointerWidth = 50;
	private float pointerHeight = 150;
	private float speed = 40;
	private Paint paint;
	private MyTimerTask task;
	private Timer timer;
	/**
	 * X coordinate of the strip's right edge, changed by speed on each tick.
	 */
	private float moveLen;
	private RectF rectF;
	private Bitmap bitmap;

	public SplashImage(Context context) {
		this(context, null);
	}

	public SplashImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplashImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initObj();
	}

	/**
	 * Rotation is about the bitmap centre, so a 180-degree turn keeps the same width and height.
	 */
	private Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);

		return Bitmap
				.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	private void drawProgress(Canvas canvas) {
		if (bitmap != null) {
			// With moveLen 100 and pointerWidth 50 the bitmap is stretched into x 50 to 100,
			// spanning the full height.
			rectF.set(moveLen - pointerWidth, 0, moveLen, mHeight);
			canvas.drawBitmap(bitmap, null, rectF, paint);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so it is nulled here and start() creates a fresh
	 * one.
	 */
	private void end() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private void initObj() {
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		rectF = new RectF();
		timer = new Timer();
	}

	/**
	 * Timer ticks arrive on the Timer's background thread; this Handler belongs to the thread that
	 * built the view, so moveLen and invalidate() are updated there.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			moveLen = isForward ? (moveLen + speed) : (moveLen - speed);
			// 越过右边界后掉头，图片旋转180度
			if (moveLen > mWidth + pointerWidth) {
				isForward = false;
				if (bitmap != null) {
					bitmap = adjustPhotoRotation(bitmap, 180);
				}
			}
			
			// With speed 40 the return pass goes 0, -40, -80, -120; only -120 is below -80, so the
			// run stops there.
			if (moveLen < -speed * 2) {
				moveLen = 0;
				isForward = true;
				end();
				if (listener != null) {
					listener.onStopTrackingTouch(SplashImage.this, true);
				}
			}
			invalidate();
		}
	};
	boolean isForward = true;

	private void start() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		task = new MyTimerTask(updateHandler);
		if (timer == null) {
			timer = new Timer();
		}
		// Starting at -speed makes the first tick, which runs at once, land on 0, so the strip
		// enters from off the left edge.
		moveLen = -speed;
		isForward = true;
		timer.schedule(task, 0, 50);
	}

	public float getPointerHeight() {
		return pointerHeight;
	}

	public float getPointerWidth() {
		return pointerWidth;
	}

	/**
	 * onMeasure overwrites these values on every measure pass.
	 */
	public void init(float mWidth, float mHeight) {
		this.mWidth = mWidth;
		this.mHeight = mHeight;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		end();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	public void refreshView() {
		invalidate();
		start();
	}

	public void setDrawable(Drawable drawable) {
		if (drawable != null) {
			// A non-BitmapDrawable makes this cast throw; null leaves the current bitmap
			// unchanged.
			BitmapDrawable d = (BitmapDrawable) drawable;
			bitmap = d.getBitmap();
		}
	}

	public void setPointerHeight(float pointerHeight) {
		this.pointerHeight = pointerHeight;
	}

	public void setPointerWidth(float pointerWidth) {
		this.pointerWidth = pointerWidth;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setSplashListener(OnSplashChangeListener listener) {
		this.listener = listener;
	}

	class MyTimerTask extends TimerTask {
		Handler handler;

		public MyTimerTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			handler.sendMessage(handler.obtainMessage());
		}
	}

	/**
	 * This view only calls onStopTrackingTouch, passing true when a sweep finishes.
	 */
	public static abstract interface OnSplashChangeListener {
		public abstract void onProgressTrackingTouch(SplashImage seekBar,
				int progress);

		public abstract void onStopTrackingTouch(SplashImage seekBar,
				boolean result);
	}
}
