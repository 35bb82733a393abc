/*
 * A progress bar that draws one line of text centred over itself. The constructor reads text, font
 * name, color and size from XML attributes, and initText builds the Paint from them. onDraw draws
 * the text on top of the bar, and setText replaces it, either directly or as a percentage of
 * getMax, then redraws.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garrevan.view.ResourceIds;
import com.garrevan.view.util.font.TypefaceLoader;

@SuppressLint("NewApi")
public class TextProgressBar extends android.widget.ProgressBar{

	/**
	 * Defaults for absent attributes: white, and 15 sp in pixels; field initialisers run after the
	 * superclass constructor returns, so getResources is available to sp2px.
	 */
	private final int DEFAULT_TEXT_COLOR = Color.rgb(255, 255, 255);
	private final float DEFAULT_TEXT_SIZE = sp2px(15);
	private Paint mPaint;
	
	private String text;
	private int textColor;
	private float textSize;
	private String fontFace;

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray tArray = context.obtainStyledAttributes(attrs, ResourceIds.styleable.TextProgressBar, 0, 0);
		try {
			text = tArray.getString(ResourceIds.styleable.TextProgressBar_text);
			fontFace = tArray.getString(ResourceIds.styleable.TextProgressBar_font);
			textColor = tArray.getColor(ResourceIds.styleable.TextProgressBar_text_color, DEFAULT_TEXT_COLOR);
			textSize = tArray.getDimension(ResourceIds.styleable.TextProgressBar_text_size, DEFAULT_TEXT_SIZE);
		}finally {
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			tArray.recycle();
		}
		initText(context);
	}

	private void initText(Context context) {
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setColor(textColor);
		this.mPaint.setTextSize(textSize);
		// An absent text attribute becomes empty so onDraw can measure it.
		if (text == null) {
			text = "";
		}
		if (fontFace != null) {
			this.mPaint.setTypeface(TypefaceLoader.getTypeface(context, fontFace));
		} else {
			// Without a font attribute, the loader's default is used if it has one; otherwise the
			// Paint keeps its own typeface.
			Typeface defaultTypeface = TypefaceLoader.getDefaultTypeface();
			if (defaultTypeface == null) {
				return;
			}
			this.mPaint.setTypeface(defaultTypeface);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres by the text's bounds, not its baseline: on a 200x40 bar with bounds centred at
		// (30,-8) the text is drawn at (70,28).
		int px = getWidth()/2 - bounds.centerX();
		int py = getHeight()/2 - bounds.centerY();
		canvas.drawText(text , px , py , mPaint);
	}

	public void setText(int progress) {
		// E.g. progress 37 with max 150 gives 24.66, truncated to "24%".
		text = String.valueOf((int) (1f * progress / (float) getMax() * 100)) + "%";
		invalidate();
	}
	
	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public float sp2px(float sp) {
		// scaledDensity makes the size follow the user's font scale.
		return sp * getResources().getDisplayMetrics().scaledDensity;
	}
}
