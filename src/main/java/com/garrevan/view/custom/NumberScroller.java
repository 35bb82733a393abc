/*
 * Ruler that shows integers around progress, with the focused value in the middle. A horizontal
 * drag adds up pixel movement, and each full cell width crossed moves progress by one step
 * opposite to the drag and notifies the listener. On release, a fast fling adds step1, step2 or
 * step3 more steps depending on speed. setProgress keeps progress within min..max. Most setters do
 * not redraw; refreshView posts an invalidate.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * 数字刻度尺：min..max 的刻度横向滚动，中间为当前值（可放大、高亮、显示指针）；
 * 快速滑动按速度档（step1/2/3）一次跨越多格
 */
public class NumberScroller extends View {

	public interface OnViewChangedListener {
		void onProgressTrackingTouch(int progress);

		void onStopTrackingTouch(int progress);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private boolean touchable = true;
	private boolean enlarge = true;
	private boolean pointerVisible = true;
	private int color = Color.GRAY;
	private int focusColor = Color.parseColor("#E8374A");
	private int lineColor = Color.LTGRAY;
	private int lineWidth = 2;
	private int lineHeight = 20;
	private int textSize = 30;
	private int textFocusSize = 45;
	/**
	 * Number of cells across the view width; setLength keeps it at least 1.
	 */
	private int length = 5;
	private int step1 = 1, step2 = 2, step3 = 5;
	private float pointerWidth = 20;
	private Drawable pointerImg;
	private float lastX;
	/**
	 * Drag offset in pixels not yet turned into steps; after each move it stays under one cell in
	 * size.
	 */
	private float moved;
	private VelocityTracker tracker;
	private OnViewChangedListener listener;

	public NumberScroller(Context context) {
		super(context);
	}

	public void init(int w, int h) {
		if (w > 0 && h > 0) {
			setMinimumWidth(w);
			setMinimumHeight(h);
		}
	}

	public void setMax(int max) { this.max = max; }
	public void setMin(int min) { this.min = min; }
	/**
	 * Clamps on each call, but setMin and setMax do not clamp again, so setting the range after
	 * progress can leave it outside.
	 */
	public void setProgress(int progress) { this.progress = Math.max(min, Math.min(max, progress)); invalidate(); }
	public void setTouchable(boolean touchable) { this.touchable = touchable; }
	public void setEnlarge(boolean enlarge) { this.enlarge = enlarge; }
	public void setPointerVisible(boolean visible) { this.pointerVisible = visible; }
	public void setFocusColor(String c) { focusColor = Color.parseColor(c); }
	public void setColor(String c) { color = Color.parseColor(c); }
	public void setLineColor(String c) { lineColor = Color.parseColor(c); }
	public void setLineWidth(int w) { lineWidth = w; }
	public void setLineHeight(int h) { lineHeight = h; }
	public void setTextSize(int size) { textSize = size; }
	public void setTextFocusSize(int size) { textFocusSize = size; }
	public void setLength(int length) { this.length = Math.max(1, length); }
	public void setVelocityStep1(int s) { step1 = s; }
	public void setVelocityStep2(int s) { step2 = s; }
	public void setVelocityStep3(int s) { step3 = s; }
	public void setPointerWidth(float w) { pointerWidth = w; }
	public void setPointerImg(Drawable d) { pointerImg = d; }
	public void setOnViewChangedListener(OnViewChangedListener l) { listener = l; }

	public void refreshView() {
		postInvalidate();
	}

	/**
	 * Example: width 500 and length 5 give 100px per cell.
	 */
	private float cell() {
		return (float) getWidth() / length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cell = cell();
		// Draws one extra value on each side so ticks that slide in during a drag are shown:
		// length 5 gives half 3, or 7 values.
		int half = length / 2 + 1;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int v = progress - half; v <= progress + half; v++) {
			if (v < min || v > max) {
				continue;
			}
			// Example: cx 250, cell 100, the value after progress, moved -30 gives x = 250 + 100 -
			// 30 = 320.
			float x = cx + (v - progress) * cell + moved;
			paint.setColor(lineColor);
			paint.setStrokeWidth(lineWidth);
			canvas.drawLine(x, getHeight() - lineHeight, x, getHeight(), paint);
			boolean focus = v == progress;
			paint.setColor(focus ? focusColor : color);
			paint.setTextSize(focus && enlarge ? textFocusSize : textSize);
			canvas.drawText(String.valueOf(v), x, getHeight() / 2f, paint);
		}
		if (pointerVisible && pointerImg != null) {
			pointerImg.setBounds((int) (cx - pointerWidth / 2), 0, (int) (cx + pointerWidth / 2), getHeight());
			pointerImg.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			return false;
		}
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			moved = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			moved += event.getX() - lastX;
			lastX = event.getX();
			// At least 1px, because with a zero width the loop condition would always hold and the
			// loop would never end.
			float cell = Math.max(1, cell());
			while (Math.abs(moved) >= cell) {
				// Dragging right brings smaller values to the centre, so progress goes down: cell
				// 100 and moved 250 give two steps down, leaving 50. At a bound, setProgress
				// clamps but the offset is still used up.
				int step = moved > 0 ? -1 : 1;
				moved += step * cell;
				setProgress(progress + step);
				if (listener != null) {
					listener.onProgressTrackingTouch(progress);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second.
			tracker.computeCurrentVelocity(1000);
			float v = Math.abs(tracker.getXVelocity());
			// Example: 2500 px/s is above 2000 but not above 3000, so it adds step2 steps; 1000
			// px/s or less adds none.
			int extra = v > 3000 ? step3 : v > 2000 ? step2 : v > 1000 ? step1 : 0;
			if (extra > 0) {
				// A rightward fling (positive velocity) lowers the value, the same direction as a
				// drag.
				setProgress(progress + (tracker.getXVelocity() > 0 ? -extra : extra));
			}
			tracker.recycle();
			// Cleared after recycling so the next gesture obtains a new tracker.
			tracker = null;
			moved = 0;
			invalidate();
			if (listener != null) {
				listener.onStopTrackingTouch(progress);
			}
			break;
		}
		// Consumes every event while touchable, so the whole gesture comes to this view.
		return true;
	}
}
