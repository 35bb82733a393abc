/*
 * Wraps a Gradient view and pushes its colors, point locations and numeric value into it,
 * redrawing the value whenever the colors change.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.view.custom.Gradient;
import com.garrevan.view.util.ParserUtil;

/**
 * 渐变控件
 * 
 */
public class GradientView extends BaseView {

	private String locations;//点的位置
	private String colors;//点的颜色
	private String time;//动画间隔时间

	public GradientView(Context context) {
		super(context);
		view = new Gradient(context);
		view.setId(id);
	}
	
	/**
	 * Keeps the new colors and re-applies the current value, so the gradient is redrawn with them.
	 */
	public void setColors(String hexData,boolean flag) {
		colors = hexData;
		((Gradient)view).setColors(colors);
		setValue(value, flag);
	}

	public void setReset(String value) {
		((Gradient)view).setHasDuration(value);
	}
	
	@Override
	public void setValue(String v, boolean flag) {
		// A widget whose visiable is "gone" is forced to zero, and the field keeps that zero for
		// later calls.
		value = v;
		if (visiable != null && visiable.equals("gone")) {
			value = "0";
		}
		// The resolved text must parse as a float, or parseFloat throws.
		String explained = ParserUtil.explainVariable(xmlContainer, value);
		Gradient grad = (Gradient) view;
		grad.setColors(colors);
		grad.setValue(Float.parseFloat(explained), time, flag);
	}
	
	@Override
	public void show() {
		Gradient grad = (Gradient) view;
		if(colors != null){
			grad.setColors(colors);
		}
		grad.setValues(locations);
		setValue(value,false);
		super.show();
	}
}
