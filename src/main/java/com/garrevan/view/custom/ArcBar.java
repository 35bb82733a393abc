/*
 * Shared base for arc-shaped sliders. onDraw draws a background arc from startAngle over sweep(),
 * a progress arc over the part given by the clamped progress, and an optional pointer drawable at
 * the progress angle. When opera is set and the view is enabled, onTouchEvent turns the touch
 * angle into a value between min and max and passes it to the subclass through startTracking,
 * track and stopTracking. Angles follow Canvas, measured in degrees clockwise from the three
 * o'clock position.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;

/**
 * 圆弧拖动条的公共部分：起止角之间的背景弧、进度弧与指针，可拖动（opera）
 */
abstract class ArcBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/**
	 * Needed only to load the pointer image; setDevice must come before load or no pointer is
	 * loaded.
	 */
	private Device device;
	private Drawable pointer;
	protected boolean showPointer = true;
	private boolean opera = false;
	private int bkColor = Color.LTGRAY;
	private int progressColor = Color.parseColor("#E8374A");
	private int stroke = 10;
	private int startAngle;
	private int endAngle;
	protected int min = 0;
	protected int max = 100;
	protected int progress = 0;

	ArcBar(Context context, int startAngle, int endAngle) {
		super(context);
		this.startAngle = startAngle;
		this.endAngle = endAngle;
	}

	/** 拖动开始 */
	protected abstract void startTracking();

	/** 拖到进度 p */
	protected abstract void track(int p);

	/** 拖动结束 */
	protected abstract void stopTracking();

	public void setDevice(Device device) {
		this.device = device;
	}

	/** 线宽与指针图片（取自设备资源） */
	protected void load(int stroke, String pointerName) {
		// A stroke of zero or less keeps the current width.
		if (stroke > 0) {
			this.stroke = stroke;
		}
		if (pointerName != null && device != null) {
			pointer = FileUtil.loadImgFromCache(device, pointerName);
		}
	}

	public void setBkImg(String color) {
		bkColor = Color.parseColor(color);
		invalidate();
	}

	public void setOpera(boolean opera) {
		this.opera = opera;
	}

	public void setStartAngle(int angle) {
		startAngle = angle;
		invalidate();
	}

	public void setEndAngle(int angle) {
		endAngle = angle;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setShowPointer(boolean show) {
		showPointer = show;
		invalidate();
	}

	/**
	 * Wraps to a positive span: start 135 and end 45 give -90 + 360 = 270; equal angles give a
	 * full 360.
	 */
	private float sweep() {
		int s = endAngle - startAngle;
		return s <= 0 ? s + 360 : s;
	}

	private float progressAngle() {
		// Progress is clamped first: with 0..100, 150 counts as 100 and -5 as 0; if max is not
		// above min, the ratio is 0.
		float ratio = max > min ? (float) (Math.max(min, Math.min(max, progress)) - min) / (max - min) : 0;
		return startAngle + sweep() * ratio;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insets the oval by half the stroke plus half the pointer width, so neither the stroke
		// nor the pointer is clipped at the edges.
		float half = stroke / 2f + (pointer != null ? pointer.getIntrinsicWidth() / 2f : 0);
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(bkColor);
		canvas.drawArc(oval, startAngle, sweep(), false, paint);
		paint.setColor(progressColor);
		// The sweep of the progress arc is the progress angle minus the start angle, so it grows
		// from the same start as the background arc.
		canvas.drawArc(oval, startAngle, progressAngle() - startAngle, false, paint);
		if (showPointer && pointer != null) {
			double a = Math.toRadians(progressAngle());
			// The pointer is centred on the oval edge at the progress angle.
			int cx = (int) (oval.centerX() + oval.width() / 2 * Math.cos(a));
			int cy = (int) (oval.centerY() + oval.height() / 2 * Math.sin(a));
			int pw = pointer.getIntrinsicWidth() / 2, ph = pointer.getIntrinsicHeight() / 2;
			pointer.setBounds(cx - pw, cy - ph, cx + pw, cy + ph);
			pointer.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!opera || !isEnabled()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startTracking();
		}
		// atan2 on the offset from the view centre gives degrees in -180..180, which matches the
		// Canvas convention because y grows downward.
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		// Angle from the start, normalised to 0..360: with start 135 and a touch at 90, (-45 % 360
		// + 360) % 360 = 315.
		float rel = (float) ((angle - startAngle) % 360 + 360) % 360;
		// Touches in the gap outside the arc are consumed but do not move the value: with sweep
		// 270, a relative angle of 315 is ignored.
		if (rel <= sweep()) {
			// Example: relative angle 135 over sweep 270 with range 0..100 gives 0 + round(0.5 *
			// 100) = 50.
			track(min + Math.round(rel / sweep() * (max - min)));
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopTracking();
		}
		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}
}
