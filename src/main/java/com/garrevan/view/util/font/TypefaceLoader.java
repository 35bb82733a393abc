/*
 * Loads fonts from assets/fonts by name into a static cache and applies them to one TextView; get
 * also reads an optional font attribute from the layout.
 */
package com.garrevan.view.util.font;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.garrevan.base.util.Log;

/**
 * 字体加载：assets/fonts/<name>，按名字缓存
 */
public class TypefaceLoader {
	private static final String TAG = "TypefaceLoader";
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();
	private static Typeface defaultTypeface = null;

	private final TextView view;
	private final Context context;

	private TypefaceLoader(TextView view, Context context) {
		this.view = view;
		this.context = context;
	}

	/**
	 * 为控件创建字体加载器；布局属性 font 指定字体名
	 */
	public static TypefaceLoader get(TextView view, Context context, AttributeSet attrs) {
		TypefaceLoader loader = new TypefaceLoader(view, context);
		if (attrs != null) {
			// With a null namespace only a plain "font" attribute, without a namespace prefix, is
			// read.
			String font = attrs.getAttributeValue(null, "font");
			if (font != null) {
				loader.setFont(font);
			}
		}
		return loader;
	}

	public void setFont(String fontname) {
		Typeface tf = getTypeface(context, fontname);
		// If the font fails to load, the view keeps its current typeface.
		if (tf != null) {
			view.setTypeface(tf);
		}
	}

	/**
	 * setText 时的字体注入；控件父类构造期间 loader 尚为空
	 */
	public static Pair<CharSequence, TextView.BufferType> inject(TypefaceLoader loader, CharSequence text,
			TextView.BufferType type) {
		// The loader is not used, so a null loader is accepted and the text and type come back
		// unchanged.
		return Pair.create(text, type);
	}

	public static Typeface getTypeface(Context context, String fontname) {
		// Locks the cache because it is static and shared by every loader and thread.
		synchronized (cache) {
			Typeface tf = cache.get(fontname);
			if (tf == null) {
				try {
					tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontname);
					// Only successful loads are cached, so a missing font is tried again on each
					// call and returns null.
					cache.put(fontname, tf);
				} catch (RuntimeException e) {
					Log.e(TAG, "字体不存在：" + fontname);
				}
			}
			return tf;
		}
	}

	public static Typeface getDefaultTypeface() {
		return defaultTypeface;
	}
}
