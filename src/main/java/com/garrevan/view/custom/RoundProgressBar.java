/*
 * Ring progress: a grey full circle under a red arc sweeping progress percent of 360 degrees from
 * startAngle; synchronized setters use postInvalidate, so worker threads may call them.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度（0..100），可在工作线程中更新；起始角递减形成旋转的加载圈
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;
	private int startAngle = -90;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	public synchronized void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		postInvalidate();
	}

	/** 起始角后退一步（每次 18 度） */
	public synchronized void startAngleReduce() {
		// Java's % keeps the sign, so from -90 the angle runs -108 down to -342, then -360 % 360
		// gives 0 and it continues at -18.
		startAngle = (startAngle - 18) % 360;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.parseColor("#E8374A"));
		// E.g. progress 25 sweeps 90 degrees; a 120 px square view gets a 10 px stroke and an oval
		// inset by 10 px on each side.
		canvas.drawArc(oval, startAngle, 360f * progress / 100, false, paint);
	}
}
