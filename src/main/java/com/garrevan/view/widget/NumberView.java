/*
 * Drives a NumberPicker from string attributes. Either min, max and step, or the comma list in
 * dispArray, become an array of display labels, and the picker itself always works on indices 0 to
 * labels-1. setValue and show map a numeric value to an index as (value - min) / step, clamped to
 * the array. Value changes update operaValue and run "change" actions, while the scroll listener
 * hides the centre EditText during scrolling and runs "up" actions shortly after it stops. show()
 * also restyles the wheel by replacing the picker's private paint and divider fields through
 * reflection.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.font.TypefaceLoader;

import java.lang.reflect.Field;

public class NumberView extends BaseView implements NumberPicker.OnScrollListener {

	private final static String TAG = "NumberView";

	private String fontFace;
	private String textColor;
	private String dividerColor = null;
	/**
	 * centerSize and centerColor style the centre EditText in show(); a non-null centerSize also
	 * lets that EditText be shown again after scrolling.
	 */
	private String centerSize = "30";
	private String centerColor = "#E8374A";
	/**
	 * Read with Boolean.parseBoolean, so any text other than "true" in any letter case turns off
	 * the leading zero for values below 10.
	 */
	private String fixZero = "true";


	/**
	 * dispArray is the optional comma list of labels; dispValues holds the labels currently on the
	 * picker and is null until first computed.
	 */
	private String dispArray;
	private String[] dispValues;
	
	/**
	 * Set by the scroll listener so that onValueChange does not re-show the centre EditText during
	 * a fling or drag.
	 */
	private boolean isScrolling;

	public NumberView(Context context) {
		super(context);
		view = new NumberPicker(context);
		((NumberPicker)view).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		((NumberPicker)view).setId(id);

		// 解决空常量maxvalue及minvalue默认为0问题
		min = "0";
		max = "100";
		step = "1";
	}

	private boolean calcDispValues(NumberPicker numPicker){
		// Cleared first, so on a validation failure dispValues stays null and the picker keeps its
		// previous labels.
		dispValues = null;

		if (TextUtils.isEmpty(dispArray)) {
			int iStep = Integer.valueOf(step);
			int iMax = Integer.valueOf(max);
			int iMin = Integer.valueOf(min);

			if(iMax < iMin){
				Log.e(TAG, "NumberView:最大值不能小于最小值");
				return false;
			}

			if (iStep <= 0) {
				Log.e(TAG, "NumberView步长不能小于或等于0" + step);
				return false;
			}

			// The label count rounds up when the range is not a multiple of step: min 0, max 10,
			// step 3 gives 10/3+1 = 4, plus 1 for the remainder = 5. With fixZero the labels are
			// 00, 03, 06, 09, and then 12 exceeds max and becomes "10".
			int iMaxNum = (iMax-iMin)/iStep+1;
			if(((iMax -iMin)%iStep)!=0)
			{
				iMaxNum++;
			}
			dispValues = new String[iMaxNum];

			for (int i = 0; i < iMaxNum; i++) {
				int value = iStep * i + iMin;
				if(value>iMax)
				{
					dispValues[i] = max;
				}
				else
					if ((value < 10) && Boolean.parseBoolean(fixZero)) {
						dispValues[i] = "0" + String.valueOf(value);
					} else {
						dispValues[i] = String.valueOf(value);
					}
			}
		} else {
			dispValues = dispArray.split(",");
			for (int i = 0; i < dispValues.length; i++) {
				// Labels starting with @ are replaced by the device's localized text; min is then
				// forced to "0" so later (value - min) / step computations start at index 0.
				if (dispValues[i].startsWith("@")) {
					dispValues[i] = DeviceResources.getLocalizedText(xmlContainer.getDevice(),dispValues[i]);
				}
			}
			min = "0";
		}

		// The labels are cleared, the range is set to 0..length-1, and only then are the new
		// labels assigned.
		numPicker.setDisplayedValues(null); //避免越界问题
		numPicker.setMinValue(0);
		numPicker.setMaxValue(dispValues.length -1);
		numPicker.setDisplayedValues(dispValues);
		return true;
	}

	/**
	 * Sets the first declared field with the given name on the object's own class through
	 * reflection; superclass fields are not searched, a missing name does nothing, and errors are
	 * printed and ignored.
	 */
	private void resetProperty(Object tai,String reflectionName,Object newValue){
		//获取类的所有字段
		Field[] filList = tai.getClass().getDeclaredFields();
		for(Field f : filList){
			if(f.getName().equals(reflectionName)){
				f.setAccessible(true);
				try {
					f.set(tai,newValue);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	@Override
	public String getValue(){
		// Falls back to min when nothing has been chosen yet, and stores it so later calls return
		// the same value.
		if(TextUtils.isEmpty(operaValue)){
			operaValue = min;
		}
		return operaValue;
	}


	@Override
	public void onScrollStateChange(final NumberPicker view, final int scrollState) {
		// Only the first EditText child, the picker's centre text, is handled; the loop breaks
		// after it.
		for (int i= 0; i < view.getChildCount(); i++) {
			final View child = view.getChildAt(i);
			if (child instanceof EditText) {
				final EditText editText = (EditText)child;
				if(scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE){
					// When scrolling goes idle the centre text is shown again, and each "up"
					// action is posted 100 ms later on a new Handler bound to the calling thread's
					// looper.
					isScrolling = false;
					if(centerSize != null){
						editText.setVisibility(View.VISIBLE);
					}
					if(listeners == null){
						return;
					}
					for(final Listener ls: listeners){
						if(ls.getType().equals("up")){
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									ActionUtil.performAction(xmlContainer, ls.getCondition());
								}

							}, 100);
						}
					}
				} else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_FLING || scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					isScrolling = true;
					editText.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
	
	public void refresh() {
		calcDispValues((NumberPicker)view);
	}

	@Override
	public void setEventListener() {
		((NumberPicker)view).setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for(int i=0;i<picker.getChildCount();i++){
					View child = picker.getChildAt(i);
					if(child instanceof EditText){
						// The centre EditText is shown again on a value change only when no scroll
						// is in progress.
						if(!isScrolling && centerSize != null){
							child.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				if(!TextUtils.isEmpty(dispArray)) {
					operaValue = String.valueOf(newVal);
				} else {
					operaValue = String.valueOf(dispValues[newVal]);
				}

				if(listeners == null){
					return;
				}
				// Only "change" listeners run, after operaValue is updated so that their actions
				// read the new value.
				for(Listener ls: listeners){
					if(!ls.getType().equals("change")){
						continue;
					}
					ActionUtil.performAction(xmlContainer, ls.getCondition());
				}
			}

		});
	}
	
	/**
	 * These overrides only defer to the base class; new bounds or a new step take effect at the
	 * next calcDispValues call, through refresh(), show(), or setValue while no labels exist yet.
	 */
	@Override
	public void setMax(String value, boolean scalable) {
		super.setMax(value, scalable);
	}
	
	@Override
	public void setMin(String value, boolean scalable) {
		super.setMin(value, scalable);
	}

	@Override
	public void setStep(String value, boolean scalable) {
		super.setStep(value, scalable);
	}

	
	@Override
	public void setValue(String value, boolean scalable) {
		// An empty value is treated as min.
		if(TextUtils.isEmpty(value)){
			value = min;
		}

		super.setValue(value, scalable);

		if(!Util.isDigit(value)) {
			Log.e(TAG, "NumberView的值必须为数字" + value);
			return;
		}

		NumberPicker picker = (NumberPicker)view;

		int iStep = Integer.parseInt(step);
		int iValue = (int)Double.parseDouble(value);
		// A value off a step boundary is only logged; the division below truncates it, so with
		// step 5, min 0 and value 12 the picker selects index 2, label "10".
		if(iValue%iStep!=0)
		{
			Log.e(TAG,"无效的NumberView值"+value);
		}
		// Labels are computed on demand if show() has not run yet.
		if(dispValues == null) {
			if(!calcDispValues(picker)) return;
		}
		// Index is (value - min) / step clamped to 0..labels-1: with min 20 and step 10, value 50
		// gives 3, and value 5 gives -1, which is clamped to 0.
		picker.setValue(Math.min(Math.max((int)(iValue-Integer.parseInt(min))/iStep,0), dispValues.length-1));
	}

	@Override
	public void show() {
		super.show();

		NumberPicker picker = (NumberPicker)view;
		// The view registers itself so that onScrollStateChange can hide and re-show the centre
		// text.
		picker.setOnScrollListener(this);

		Log.i(TAG,"Step="+step+" min="+min+" max="+max);

		// Invalid min, max or step skips the rest of show(), including the styling.
		if(!calcDispValues(picker)) return;
		if(TextUtils.isEmpty(value)){
			value = min;
			picker.setValue(0);
		}
		// Values holding { or @ are resolved through the container; an unresolved or unchanged
		// result falls back to min, as does a non-numeric value below.
		if (value.contains("{") || value.contains("@")){
			String resValue = ParserUtil.explainVariable(xmlContainer, value);
			if(resValue == null || resValue.equals(value)){
				value = min;
			} else {
				value = resValue;
			}
		}
		if(!Util.isNumeric(value))
		{
			Log.e("NumberView","value值错误："+value);
			value = min;
		}
		operaValue = value;
		// Same clamped index mapping as in setValue.
		picker.setValue(Math.min(Math.max((int)(Integer.parseInt(value)-Integer.parseInt(min))/Integer.parseInt(step),0),dispValues.length-1));
		if(!TextUtils.isEmpty(textColor) || !TextUtils.isEmpty(centerSize) || !TextUtils.isEmpty(fontFace)){
			Paint tai = new Paint();
			tai.setAntiAlias(true);
			tai.setTextAlign(Paint.Align.CENTER);
			if(size != TYPE.INVALID) {
				tai.setTextSize(size);
			}
			if(!TextUtils.isEmpty(textColor)){
				tai.setColor(Color.parseColor(textColor));
			}
			Typeface tf = null;
			if(!TextUtils.isEmpty(fontFace)) {
				tf = TypefaceLoader.getTypeface(context, fontFace);
				tai.setTypeface(tf);
			} else {
				tf = TypefaceLoader.getDefaultTypeface(); // 使用默认字体
				if(tf != null) {
					tai.setTypeface(tf);
				}
			}
			// The paint is written into the picker's mSelectorWheelPaint field; if no field has
			// that name on the picker's own class, nothing changes.
			resetProperty(picker,"mSelectorWheelPaint", tai);
			for(int i = 0; i < picker.getChildCount(); i++){
				View child = picker.getChildAt(i);
				if(child instanceof EditText ){
					EditText editText = (EditText)child;
					editText.setFocusable(true);
					editText.setGravity(Gravity.CENTER);
					// The centre text uses centerSize scaled to screen width and centerColor,
					// which Color.parseColor must accept.
					editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,xmlContainer.scaleWidth(centerSize));
					editText.setTextColor(Color.parseColor(centerColor));
					tf = null;
					if(!TextUtils.isEmpty(fontFace)) {
						tf = TypefaceLoader.getTypeface(context, fontFace);
					} else {
						tf = TypefaceLoader.getDefaultTypeface(); // 使用默认字体
					}
					if(tf != null) {
						editText.setTypeface(tf);
					}
					break;
				}
			}
		}
		if(dividerColor != null) {
			// A dividerColor starting with # becomes a solid ColorDrawable, and anything else is
			// loaded as an image; the result replaces mSelectionDivider.
			Drawable mSelectionDivider = dividerColor.startsWith("#") ? new ColorDrawable(Color.parseColor(dividerColor)) : loadImg(dividerColor);
			resetProperty(picker,"mSelectionDivider",mSelectionDivider);
		}
		return;
	}
	
	@Override
	public View updateView(View v) {
		// A new NumberPicker is created when no view is passed in, before the base class takes
		// over.
		if(v == null) {
			v = new NumberPicker(context);
		}
		return super.updateView(v);
	}

}
