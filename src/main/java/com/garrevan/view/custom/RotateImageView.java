/*
 * Spins the image drawable about the view's centre. A Timer started by setRotateSpeed calls
 * postInvalidate at a fixed interval, and each resulting onDraw draws the drawable at the current
 * angle, then adds 2 degrees. setSize sets the drawn bounds; until it is called they are
 * zero-sized. Detaching from the window cancels the timer.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garrevan.base.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 旋转的图片控件
 * 
 */
public class RotateImageView extends ImageView {

	/** 当前旋转的角度 */
	private float degree = 0;

	/** 旋转的速度定时器 */
	private Timer timer;

	/** 图片宽度 */
	private int width;
	/** 图片高度 */
	private int height;

	public RotateImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling stops the timer thread from invalidating a detached view.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			Log.e("RotateImage", "没有取到要旋转的图片，请检查xml配置");
			return;
		}

		int viewWidth = getRight() - getLeft();
		int viewHeight = getBottom() - getTop();
		int viewCenterX = viewWidth / 2;
		int viewCenterY = viewHeight / 2;

		// 绘制在居中位置
		drawable.setBounds(viewCenterX - width / 2, viewCenterY - height / 2, viewCenterX + width / 2, viewCenterY
				+ height / 2);
		canvas.save();
		canvas.rotate(degree, viewCenterX, viewCenterY);
		drawable.draw(canvas);
		canvas.restore();

		// Wraps after 360 is drawn: 358 becomes 360, then 360 becomes 0, so 0 and 360 both get a
		// frame.
		degree = (degree < 360) ? degree + 2 : 0;
	}

	/**
	 * 设置旋转的速度
	 * 
	 * @param speedLevel 刷新间隔（毫秒）
	 */
	public void setRotateSpeed(int speedLevel) {
		if (timer != null) {
			timer.cancel();
		}
		// 已取消的定时器不能再调度，需重新创建
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's thread, so postInvalidate is needed rather
				// than invalidate.
				postInvalidate();
			}
		}, 0, speedLevel);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
