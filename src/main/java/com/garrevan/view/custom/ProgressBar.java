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
 * 圆弧进度条：起止角之间的圆弧与指针，可拖动（opera）；circleNum 记录多圈时的圈数
 */
public class ProgressBar extends View {

	public interface OnProgressChangeListener {
		void onProgressChanged(ProgressBar progressBar, int progress, boolean fromUser);

		void onStartTrackingTouch(ProgressBar progressBar);

		void onStopTrackingTouch(ProgressBar progressBar);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private Device device;
	private Drawable pointer;
	private boolean showPointer = true;
	private boolean opera = false;
	private int bkColor = Color.LTGRAY;
	private int progressColor = Color.parseColor("#E8374A");
	private int stroke = 10;
	private int startAngle = 135;
	private int endAngle = 45;
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private int circleNum = 0;
	private OnProgressChangeListener listener;

	public ProgressBar(Context context) {
		super(context);
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void init(int w, int h, int stroke, String pointerName, String showPointer) {
		if (stroke > 0) {
			this.stroke = stroke;
		}
		if (pointerName != null && device != null) {
			pointer = FileUtil.loadImgFromCache(device, pointerName);
		}
		if (showPointer != null) {
			this.showPointer = Boolean.parseBoolean(showPointer);
		}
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

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setCircleNum(int num) {
		circleNum = num;
	}

	public int getCircleNum() {
		return circleNum;
	}

	public void setBkImg(String color) {
		bkColor = Color.parseColor(color);
		invalidate();
	}

	public void setShowPointer(boolean show) {
		showPointer = show;
		invalidate();
	}

	public void setOnProgressChangeListener(OnProgressChangeListener l) {
		listener = l;
	}

	private float sweep() {
		int s = endAngle - startAngle;
		return s <= 0 ? s + 360 : s;
	}

	private float progressAngle() {
		float ratio = max > min ? (float) (Math.max(min, Math.min(max, progress)) - min) / (max - min) : 0;
		return startAngle + sweep() * ratio;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = stroke / 2f + (pointer != null ? pointer.getIntrinsicWidth() / 2f : 0);
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(bkColor);
		canvas.drawArc(oval, startAngle, sweep(), false, paint);
		paint.setColor(progressColor);
		canvas.drawArc(oval, startAngle, progressAngle() - startAngle, false, paint);
		if (showPointer && pointer != null) {
			double a = Math.toRadians(progressAngle());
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
		if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
			listener.onStartTrackingTouch(this);
		}
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		float rel = (float) ((angle - startAngle) % 360 + 360) % 360;
		if (rel <= sweep()) {
			progress = min + Math.round(rel / sweep() * (max - min));
			invalidate();
			if (listener != null) {
				listener.onProgressChanged(this, progress, true);
			}
		}
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& listener != null) {
			listener.onStopTrackingTouch(this);
		}
		return true;
	}
}
