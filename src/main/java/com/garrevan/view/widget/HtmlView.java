/*
 * Wraps a plain TextView as a widget. Each setter lets the base class store its value first and
 * then applies it to the TextView at once. show() reapplies the stored text, size, colour and
 * style, and turns the gravity keyword string into Gravity flags.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import com.garrevan.base.define.TYPE;

/**
 * Html控件
 * 
 */
public class HtmlView extends BaseView {

	public HtmlView(Context context) {
		super(context);
		view = new android.widget.TextView(context);
		view.setId(id);
	}

	@Override
	public void setColor(String color, boolean flag) {
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
		super.setColor(color, flag);
		((android.widget.TextView) view).setTextColor(Color.parseColor(color));
	}

	@Override
	public void setSize(String size, boolean flag) {
		// Uses this.size, the number the base class derived from the string, applied in pixels
		// rather than scaled units.
		super.setSize(size, flag);
		((android.widget.TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}

	@Override
	public void setStyle(String style, boolean flag) {
		super.setStyle(style, flag);
		TextPaint tp = ((android.widget.TextView) view).getPaint();
		// Only "bold" changes the paint, and no value turns fake bold off once it is set.
		if (style.equals("bold")) {
			tp.setFakeBoldText(true);
		}
	}

	@Override
	public void setText(String content, boolean flag) {
		super.setText(content, flag);
		((android.widget.TextView) view).setText(content);
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView html = (android.widget.TextView) view;
		html.setIncludeFontPadding(false);
		if (text != null) {
			html.setText(text);
		}

		// TYPE.INVALID marks a size that was never set, which leaves the TextView's own default.
		if (size != TYPE.INVALID) {
			html.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		if (color != null) {
			html.setTextColor(Color.parseColor(color));
		}

		if (style != null) {
			TextPaint tp = html.getPaint();
			if (style.equals("bold")) {
				tp.setFakeBoldText(true);
			}
		}

		if (gravity != null) {
			int g = 0;
			// "hcenter" and "vcenter" are removed first because they also contain "center". For
			// example, "hcenter|bottom" leaves "|bottom", so g starts at 0, then becomes
			// CENTER_HORIZONTAL and finally CENTER_HORIZONTAL|BOTTOM.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				g = Gravity.CENTER;
			}
			if (gravity.contains("hcenter")) {
				g = (g & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL;
			}
			if (gravity.contains("vcenter")) {
				g = (g & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
			}
			if (gravity.contains("bottom")) {
				g = (g & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.BOTTOM;
			}
			// Later checks replace earlier ones on the same axis, so "bottom top" gives TOP and
			// "hcenter left" gives LEFT.
			if (gravity.contains("top")) {
				g = (g & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP;
			}
			if (gravity.contains("left")) {
				g = (g & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.LEFT;
			}
			if (gravity.contains("right")) {
				g = (g & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
			}
			// A string with no known keyword leaves the TextView's existing gravity unchanged.
			if (g != 0) {
				html.setGravity(g);
			}
		}
	}
}
