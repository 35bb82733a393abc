/*
 * Wraps the custom rotating image view. show() sizes it, loads the image, sets the rotation speed,
 * clickability and optional FIT_XY scaling, while setImg swaps the drawable directly.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.ImageView;

import com.garrevan.base.util.Util;

public class RotateImageView extends BaseView {
	private String speed = "10";
	private String clickable = "true";
	private String fit;
	public RotateImageView(Context context) {
		super(context);
		view = new com.garrevan.view.custom.RotateImageView(context);
	}
	
	@Override
	public void setImg(String value, boolean isAction) {
		super.setImg(value, isAction);
		if (value != null) {
			((com.garrevan.view.custom.RotateImageView) view).setImageDrawable(loadImg(value));
		}
	}
	
	@Override
	public void show() {
		super.show();
		com.garrevan.view.custom.RotateImageView rotateImageView = (com.garrevan.view.custom.RotateImageView) view;
		rotateImageView.setSize(Util.getRound(w), Util.getRound(height));
		if (img != null) {
			rotateImageView.setImageDrawable(loadImg(img));
		}
		// Speed defaults to "10"; a non-integer string throws NumberFormatException here.
		rotateImageView.setRotateSpeed(Integer.parseInt(speed));
		if (clickable != null) {
			// Only "true" makes the view clickable; any other value turns it off.
			rotateImageView.setClickable(clickable.equals("true"));
		}
		// Only "xy" changes the scale type.
		if (fit != null && fit.equals("xy")) {
			rotateImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

}
