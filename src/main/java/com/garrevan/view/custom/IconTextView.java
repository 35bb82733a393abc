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
 * 底部标签的图标指示：图标按透明度叠加（选中 1.0，未选中 0.0 时显示普通图标）
 */
public class IconTextView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Bitmap icon;
	private float iconAlpha = 0f;

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		if (icon == null) {
			return;
		}
		int size = Math.min(getWidth(), getHeight());
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		paint.setAlpha((int) (255 * Math.max(0.4f, iconAlpha)));
		canvas.drawBitmap(icon, null, new Rect(left, top, left + size, top + size), paint);
	}
}
