/*
 * Wraps a HolderBar, mapping the widget's image, range, color, value and bubble settings onto it
 * and redrawing after each change.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.view.custom.HolderBar;

public class HolderbarView extends BaseView {
	private String showBubble;
	private String bubbleImg;
	
	public HolderbarView(Context context) {
		super(context);
		view = new HolderBar(context);
		view.setId(id);
	}
	
	@Override
	public void setColor(String c, boolean flag) {
		// The base class gets a null color, so the color is applied to the bar itself instead.
		super.setColor(null, flag);
		HolderBar holderbar = (HolderBar) view;
		holderbar.setColor(c);
		holderbar.refreshView();
	}
	
	@Override
	public void setValue(String v, boolean flag) {
		super.setValue(v, flag);
		// Empty values still reach the base class but leave the bar's data unchanged; non-empty
		// ones must parse as floats.
		if (!TextUtils.isEmpty(v)) {
			HolderBar holderbar = (HolderBar) view;
			holderbar.setCurrData(Float.parseFloat(v));
			holderbar.refreshView();
		}
	}
	
	
	@Override
	public void show() {
		// The background image is withheld while the base class shows, then restored and set on
		// the bar as its drawable.
		String bk = this.bkImg;
		this.bkImg = null;
		super.show();
		this.bkImg = bk;

		HolderBar holderbar = (HolderBar) view;
		Drawable d;
		if (!TextUtils.isEmpty(this.bkImg)) {
			d = loadImg(this.bkImg);
			if (d != null) {
				holderbar.setDrawable(d);
			}
		}

		if (!TextUtils.isEmpty(bubbleImg)) {
			d = loadImg(bubbleImg);
			if (d != null) {
				holderbar.setBubbleDrawable(d);
			}
		}

		if (!TextUtils.isEmpty(max)) {
			holderbar.setMax(Float.parseFloat(max));
		}

		if (!TextUtils.isEmpty(min)) {
			holderbar.setMin((Float.parseFloat(min)));
		}

		if (!TextUtils.isEmpty(color)) {
			holderbar.setColor(color);
		}

		if (!TextUtils.isEmpty(value)) {
			holderbar.setCurrData(Float.parseFloat(value));
		}

		// Boolean.parseBoolean returns true only for "true" in any letter case, so any other text
		// turns the bubble off.
		if (!TextUtils.isEmpty(showBubble)) {
			holderbar.setShowBubble(Boolean.parseBoolean(showBubble));
		}

		holderbar.refreshView();
	}
}
