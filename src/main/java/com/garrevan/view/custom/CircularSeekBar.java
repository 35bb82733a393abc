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
 * 多圈圆形拖动条：在起止角之间拖动指针，越过终点进入下一圈（turns 从 1 开始）
 */
public class CircularSeekBar extends View {

	public interface OnCircularSeekBarChangeListener {
		void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser, int turns);

		void onStartTrackingTouch(CircularSeekBar seekBar);

		void onStopTrackingTouch(CircularSeekBar seekBar, int progress, boolean fromUser, int turns);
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
	private int startAngle = 0;
	private int endAngle = 360;
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private int turns = 1;
	private OnCircularSeekBarChangeListener listener;

	public CircularSeekBar(Context context) {
		super(context);
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void init(int w, int h, int stroke, String pointerName) {
		if (stroke > 0) {
			this.stroke = stroke;
		}
		if (pointerName != null && device != null) {
			pointer = FileUtil.loadImgFromCache(device, pointerName);
		}
		invalidate();
	}

	public void setBkImg(String color) {
		bkColor = Color.parseColor(color);
		invalidate();
	}

	public void setOpera(boolean opera) {
		this.opera = opera;
	}

	public void setOnCircularSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
		this.listener = l;
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setShowPointer(boolean show) {
		this.showPointer = show;
		invalidate();
	}

	public void setStartAngle(int angle) {
		this.startAngle = angle;
		invalidate();
	}

	public void setEndAngle(int angle) {
		this.endAngle = angle;
		invalidate();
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
			int p = min + Math.round(rel / sweep() * (max - min));
			if (progress > max - (max - min) / 4 && p < min + (max - min) / 4) {
				turns++;
			} else if (progress < min + (max - min) / 4 && p > max - (max - min) / 4 && turns > 1) {
				turns--;
			}
			progress = p;
			invalidate();
			if (listener != null) {
				listener.onProgressChanged(this, progress, true, turns);
			}
		}
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& listener != null) {
			listener.onStopTrackingTouch(this, progress, true, turns);
		}
		return true;
	}
}
