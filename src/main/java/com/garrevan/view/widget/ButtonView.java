/*
 * Button widget: the constructor creates a MyButton with the shared id, and the overridden setters
 * push text, colour, size and background onto the button as they are set. show() runs the base
 * setup, then reapplies the text evaluated through ParserUtil.calcExpress, the pixel text size,
 * the colour, clickability and gravity.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Util;
import com.garrevan.view.custom.MyButton;
import com.garrevan.view.util.ParserUtil;

public class ButtonView extends BaseView {
	
	/**
	 * A String, so setAttribute can fill it through the subclass field lookup.
	 */
	private String clickable = "true";
	
	public ButtonView(Context context) {
		super(context);
		view = new MyButton(context, null);
		view.setId(id);
	}
	
	@Override
	public void setColor(String color, boolean parse) {
		super.setColor(color, parse);
		((Button) view).setTextColor(Color.parseColor(color));
	}

	@Override
	public void setImg(String img, boolean parse) {
		// The image becomes the button background, including the comma form for pressed states.
		this.setBkImg(img, parse);
	}
	
	@Override
	public void setSize(String v, boolean parse) {
		// The base class stores size scaled with scaleWidth for show(), while the immediate text
		// size here uses scaleHeight.
		super.setSize(v, parse);
		((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, xmlContainer.scaleHeight(v));
	}

	@Override
	public void setText(String text, boolean parse) {
		text = Util.getParserString(text);
		super.setText(text, parse);
		((Button) view).setText(text);
	}

	@Override
	public void show() {
		super.show();
		Button btn = (Button) view;
		if (text != null) {
			btn.setText(ParserUtil.calcExpress(xmlContainer, text, 0, null));
		}
		
		if (size != TYPE.INVALID) {
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		
		if (color != null) {
			btn.setTextColor(Color.parseColor(color));
		}
		
		if (clickable.equals("true")) {
			btn.setClickable(true);
		} else {
			btn.setClickable(false);
		}
		
		if (gravity != null) {
			// Plain "center" is detected only after removing hcenter and vcenter. Each flag is
			// OR-ed onto the current gravity: "hcenter|top" adds CENTER_HORIZONTAL and TOP.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				btn.setGravity(btn.getGravity() | Gravity.CENTER);
			}
			
			if (gravity.contains("hcenter")) {
				btn.setGravity(btn.getGravity() | Gravity.CENTER_HORIZONTAL);
			}
			
			if (gravity.contains("vcenter")) {
				btn.setGravity(btn.getGravity() | Gravity.CENTER_VERTICAL);
			}
			
			if (gravity.contains("bottom")) {
				btn.setGravity(btn.getGravity() | Gravity.BOTTOM);
			}
			
			if (gravity.contains("top")) {
				btn.setGravity(btn.getGravity() | Gravity.TOP);
			}
			
			if (gravity.contains("left")) {
				btn.setGravity(btn.getGravity() | Gravity.LEFT);
			}
			
			if (gravity.contains("right")) {
				btn.setGravity(btn.getGravity() | Gravity.RIGHT);
			}
		}
	}

	@Override
	public View updateView(View v) {
		// A null view is replaced with a plain Button before the base class rebinds it and runs
		// show().
		if (v == null) {
			v = new Button(context);
		}
		return super.updateView(v);
	}
}
