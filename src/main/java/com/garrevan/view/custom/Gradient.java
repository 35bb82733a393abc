/*
 * Horizontal colour band with a white circle marker at a percentage of the width. The band fills
 * the middle half of the height with a LinearGradient built on each draw. setValue stores the
 * target value; when animate is true and the duration is positive, a ValueAnimator moves the
 * displayed value from where it currently is to the target, and otherwise the marker jumps
 * straight there.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * 渐变色条，标记当前值（0..100）；有时长时标记在该时长内移到新值
 */
public class Gradient extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] colors = new int[] { Color.BLUE, Color.RED };
	private float[] positions = null;
	private float value = 0;
	/**
	 * The value currently drawn; it differs from value only while an animation runs.
	 */
	private float shown = 0;
	private long duration = 0;

	public Gradient(Context context) {
		super(context);
	}

	public void setColors(String csv) {
		if (csv == null) {
			return;
		}
		String[] s = csv.split(",");
		// At least two colours are kept, because LinearGradient needs two; a single "#FF0000" is
		// repeated as two reds.
		int[] c = new int[Math.max(2, s.length)];
		for (int i = 0; i < c.length; i++) {
			// Extra slots take the last parsed colour.
			c[i] = Color.parseColor(s[Math.min(i, s.length - 1)].trim());
		}
		colors = c;
		invalidate();
	}

	public void setValues(String locations) {
		if (locations == null) {
			positions = null;
			return;
		}
		String[] s = locations.split(",");
		// Used only when there are as many stops as colours; otherwise onDraw spreads the colours
		// evenly.
		positions = new float[s.length];
		for (int i = 0; i < s.length; i++) {
			positions[i] = Float.parseFloat(s[i].trim());
		}
	}

	public void setHasDuration(String time) {
		try {
			// Seconds to milliseconds: "1.5" gives 1500; null or text that is not a number gives
			// 0, which disables animation.
			duration = time == null ? 0 : (long) (Float.parseFloat(time) * 1000);
		} catch (NumberFormatException e) {
			duration = 0;
		}
	}

	public void setValue(float value, String time, boolean animate) {
		this.value = value;
		// A null time keeps the duration set earlier.
		if (time != null) {
			setHasDuration(time);
		}
		if (animate && duration > 0) {
			android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(shown, value);
			anim.setDuration(duration);
			anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(android.animation.ValueAnimator a) {
					shown = (Float) a.getAnimatedValue();
					invalidate();
				}
			});
			anim.start();
		} else {
			shown = value;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float[] pos = positions != null && positions.length == colors.length ? positions : null;
		paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, pos, Shader.TileMode.CLAMP));
		canvas.drawRect(0, h / 4, getWidth(), h * 3 / 4, paint);
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		// Clamped to 0..100: with width 400 and shown 25, x = 100. The radius is half the height,
		// so the circle spans the full height.
		float x = getWidth() * Math.max(0, Math.min(100, shown)) / 100f;
		canvas.drawCircle(x, h / 2, h / 2, paint);
	}
}
