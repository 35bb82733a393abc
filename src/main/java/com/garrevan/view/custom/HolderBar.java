/*
 * Horizontal bar filled from the left in proportion to currData between min and max. With the
 * bubble on, the top half holds a bubble drawable and the value text above the end of the fill,
 * and the bar uses the bottom half. The setters do not redraw; refreshView posts an invalidate so
 * that the changes show.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 水平容量条：按 min..max 填充当前值，可显示气泡（数值）
 */
public class HolderBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.parseColor("#E8374A");
	private float min = 0;
	private float max = 100;
	private float currData = 0;
	private Drawable drawable;
	private Drawable bubbleDrawable;
	private boolean showBubble = false;

	public HolderBar(Context context) {
		super(context);
	}

	public void setColor(String c) {
		if (c != null) {
			color = Color.parseColor(c);
		}
	}

	public void setCurrData(float data) {
		currData = data;
	}

	public void setDrawable(Drawable d) {
		drawable = d;
	}

	public void setBubbleDrawable(Drawable d) {
		bubbleDrawable = d;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setMin(float min) {
		this.min = min;
	}

	public void setShowBubble(boolean show) {
		showBubble = show;
	}

	public void refreshView() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int barTop = showBubble ? h / 2 : 0;
		if (drawable != null) {
			drawable.setBounds(0, barTop, w, h);
			drawable.draw(canvas);
		}
		// Clamped fill ratio: min 0, max 200, currData 50 give 0.25; values outside the range
		// clamp to 0 or 1, and a max that is not above min draws no fill.
		float ratio = max > min ? Math.max(0, Math.min(1, (currData - min) / (max - min))) : 0;
		paint.setColor(color);
		canvas.drawRect(0, barTop, w * ratio, h, paint);
		if (showBubble) {
			// The bubble is as wide as the bubble area is tall and is centred on the end of the
			// fill.
			int bw = h / 2;
			int x = (int) (w * ratio) - bw / 2;
			if (bubbleDrawable != null) {
				bubbleDrawable.setBounds(x, 0, x + bw, barTop);
				bubbleDrawable.draw(canvas);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(barTop / 2f);
			paint.setColor(Color.BLACK);
			// Whole values print without a decimal part: 5.0 shows as "5" and 5.5 as "5.5".
			String text = currData == (int) currData ? String.valueOf((int) currData) : String.valueOf(currData);
			canvas.drawText(text, x + bw / 2f, barTop * 2 / 3f, paint);
		}
	}
}
