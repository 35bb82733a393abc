/*
 * Tab indicator that draws a square icon with adjustable opacity above an optional label. The
 * label comes from the raw android:text attribute of the XML and is drawn centred at the bottom in
 * 12sp grey. The icon is scaled into the largest centred square left above the label.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 底部标签的图标指示：图标按透明度叠加（选中 1.0，未选中 0.0 时显示普通图标），图标下写标签文字（android:text）
 */
public class IconTextView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Bitmap icon;
	private float iconAlpha = 0f;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The label is read once at construction and cannot change later.
		text = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setColor(0xFF999999);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setIconAlpha(float alpha) {
		this.iconAlpha = alpha;
		invalidate();
	}

	public void setIcon(int resId) {
		setIcon(BitmapFactory.decodeResource(getResources(), resId));
	}

	public void setIcon(Bitmap bitmap) {
		this.icon = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Height reserved for the label; zero when there is no text.
		int textHeight = text == null ? 0 : (int) textPaint.getFontSpacing();
		if (text != null) {
			// The baseline sits one descent above the bottom edge, so descenders stay inside the
			// view.
			canvas.drawText(text, getWidth() / 2f, getHeight() - textPaint.descent(), textPaint);
		}
		if (icon == null) {
			return;
		}
		// Example: a 100x120 view with 20px font spacing gives a 100px square at left 0 and top 0.
		int size = Math.min(getWidth(), getHeight() - textHeight);
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - textHeight - size) / 2;
		// Opacity never drops below 0.4: alpha 0 draws at 102/255 and alpha 1 at 255.
		paint.setAlpha((int) (255 * Math.max(0.4f, iconAlpha)));
		canvas.drawBitmap(icon, null, new Rect(left, top, left + size, top + size), paint);
	}
}
