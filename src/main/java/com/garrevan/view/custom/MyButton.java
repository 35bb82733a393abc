/*
 * Button whose typeface is managed by a TypefaceLoader built from its context and XML attributes;
 * setFont passes the font name on to that loader.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.garrevan.view.util.font.TypefaceLoader;
import com.garrevan.view.util.font.Typefaceable;

/**
 * 支持自定义字体的 Button
 */
public class MyButton extends Button implements Typefaceable {
	private TypefaceLoader typefaceLoader;

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		typefaceLoader = TypefaceLoader.get(this, context, attrs);
	}

	@Override
	public void setFont(String fontname) {
		typefaceLoader.setFont(fontname);
	}
}
