/*
 * Connects string attributes to the custom flashing view. setValue turns the flashing on or off,
 * and show() passes the comma-separated colors, per-step time and alpha before refreshing.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

public class FlashView extends BaseView{
	private String mColorArray;
	private String mPerTime;
	private String mAlph;

	public FlashView(Context context) {
		super(context);
		view = new com.garrevan.view.custom.FlashView(context);
		view.setId(id);
	}
	
	@Override
	public void setValue(String value, boolean from) {
		super.setValue(value, from);
		// An empty value leaves the view unchanged; anything other than "true" turns flashing off.
		if(!TextUtils.isEmpty(value)){
			((com.garrevan.view.custom.FlashView)view).setShow(Boolean.parseBoolean(value));
			((com.garrevan.view.custom.FlashView)view).refreshView();
		}
	}
	
	@Override
	public void show() {
		super.show();
		// "#FF0000,#00FF00", for example, gives two colors.
		if(!TextUtils.isEmpty(mColorArray)){
			((com.garrevan.view.custom.FlashView)view).setmColorArray(mColorArray.split(","));
		}
		if(!TextUtils.isEmpty(mPerTime)){
			((com.garrevan.view.custom.FlashView)view).setmPerTime(Integer.parseInt(mPerTime));
		}
		if(!TextUtils.isEmpty(mAlph)){
			((com.garrevan.view.custom.FlashView)view).setmAlph(Integer.parseInt(mAlph));
		}
		((com.garrevan.view.custom.FlashView)view).refreshView();
	}

}
