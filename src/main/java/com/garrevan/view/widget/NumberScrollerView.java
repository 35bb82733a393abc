/*
 * Wraps a NumberScroller widget so that string attributes from a layout description configure it,
 * and so that its touch events run bound actions. Setters store the raw string in a field unless
 * called with scale set, and they push valid values straight to the scroller. show() then applies
 * the stored fields after init with the rounded size, ending with the progress and one redraw.
 * Progress reported by the scroller is written to operaValue, which getValue returns, just before
 * each matching listener's action runs.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Util;
import com.garrevan.view.custom.NumberScroller;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class NumberScrollerView extends BaseView {

	/**
	 * Raw attribute strings kept for show(); a null or empty field leaves the scroller's own
	 * default in place.
	 */
	private String pointer;
	private String focusColor;
	private String length;
	private String lineColor;
	private String lineWidth;
	private String lineHeight;
	private String pointerHeight;
	private String pointerWidth;
	private String focusSize;
	private String step1;
	private String step2;
	private String step3;
	private String isPointerVisible;
	private String isEnlarge;
	private String touchable;
	
	public NumberScrollerView(Context context) {
		super(context);
		// The widget is created in the constructor, so setters called before show() already have a
		// target, and it takes the id held by the base class.
		view = new NumberScroller(context);
		((NumberScroller)view).setId(id);
	}

	@Override
	public String getValue(){ return operaValue; }
	
	@Override
	public void setEnable(String value, boolean scale) {
		super.setEnable(value, scale);
		
		// Base handling runs first; only the exact strings "true" and "false" change touchability,
		// and any other non-empty text keeps the current state.
		if(!TextUtils.isEmpty(value)) {
			if("true".equals(value)) {
				((NumberScroller)view).setTouchable(true);
			} else if("false".equals(value)) {
				((NumberScroller)view).setTouchable(false);
			}
		}		
	}
	
	public void setEnlarge(String value, boolean scale){
		// With scale set the value is applied but not stored, so a later show() replays the last
		// unscaled value instead.
		if(!scale) {
			isEnlarge = value;
		}
		if(!TextUtils.isEmpty(value)) {
			if("true".equals(value)) {
				((NumberScroller)view).setEnlarge(true);
			} else if("false".equals(value)) {
				((NumberScroller)view).setEnlarge(false);
			}
			((NumberScroller)view).refreshView();
		}
	}
	
	@Override
	public void setEventListener(){
		
		((NumberScroller)view).setOnViewChangedListener(new NumberScroller.OnViewChangedListener() {

			@Override
			public void onProgressTrackingTouch(int progress) {
				
				// operaValue is only refreshed when at least one "move" listener exists, so
				// without one getValue keeps its previous result.
				if(listeners == null){
					return;
				}
				for(Listener ls: listeners){
					if(ls.getType().equals("move")){
						// The value is set before performAction so the action can read it through
						// getValue; progress 42 makes getValue return "42".
						operaValue = String.valueOf(progress);
						ActionUtil.performAction(xmlContainer, ls.getCondition());
					}
				}

			}

			@Override
			public void onStopTrackingTouch(int progress) {
				if(listeners == null){
					return;
				}
				for(Listener ls: listeners){
					// Release follows the same pattern, with only "up" listeners firing.
					if(ls.getType().equals("up")){
						operaValue = String.valueOf(progress);
						ActionUtil.performAction(xmlContainer,ls.getCondition());
					}
				}
				
			}
			
		});
	}
	
	public void setFocusColor(String value, boolean scale) {
		// Same storage rule as setEnlarge; an empty color is ignored and triggers no redraw.
		if(!scale) {
			focusColor = value;
		}
		if(!TextUtils.isEmpty(value)) {
			((NumberScroller)view).setFocusColor(value);
			((NumberScroller)view).refreshView();
		}
	}
	
	@Override
	public void setMax(String value, boolean scale) {
		super.setMax(value, scale);
		
		// A non-digit string still reaches the base class but leaves the scroller's bound
		// unchanged.
		if(Util.isDigit(value)) {
			((NumberScroller)view).setMax(Integer.parseInt(value));
		}
	}

	@Override
	public void setMin(String value, boolean scale) {
		super.setMin(value, scale);
		
		if(Util.isDigit(value)) {
			((NumberScroller)view).setMin(Integer.parseInt(value));
		}
	}

	public void setPointerVisible(String value, boolean scale){
		if(!scale) {
			isPointerVisible = value;
		}
		if(!TextUtils.isEmpty(value)) {
			if("true".equals(value)) {
				((NumberScroller)view).setPointerVisible(true);
			} else if("false".equals(value)) {
				((NumberScroller)view).setPointerVisible(false);
			}
			((NumberScroller)view).refreshView();
		}
	}

	@Override
	public void setValue(String value, boolean scale) {
		super.setValue(value, scale);

		if(Util.isDigit(value)) {
			((NumberScroller)view).setProgress(Integer.parseInt(value));
		}
	}

	@Override
	public void show() {
		super.show();

		NumberScroller scroller = (NumberScroller)view;
		// init runs first with the rounded width and height, and the setters below then adjust the
		// initialised scroller.
		scroller.init(Util.getRound(w), Util.getRound(height));
		// Unlike setMax and setMin, these parse without a digit check, so a non-numeric max or min
		// throws NumberFormatException here.
		if (!TextUtils.isEmpty(max)) {
			scroller.setMax(Integer.parseInt(max));
		}
		if (!TextUtils.isEmpty(min)) {
			scroller.setMin(Integer.parseInt(min));
		}

		if(!TextUtils.isEmpty(step1)){
			scroller.setVelocityStep1(Integer.parseInt(step1));
		}
		if(!TextUtils.isEmpty(step2)){
			scroller.setVelocityStep2(Integer.parseInt(step2));
		}
		if(!TextUtils.isEmpty(step3)){
			scroller.setVelocityStep3(Integer.parseInt(step3));
		}
		if(!TextUtils.isEmpty(length)){
			scroller.setLength(Integer.parseInt(length));
		}	
		if(size != TYPE.INVALID) {
			scroller.setTextSize((int)size);
		}
		if(!TextUtils.isEmpty(focusSize)) {
			// focusSize is scaled by the container to screen width, while size is passed on as it
			// stands, truncated to int.
			scroller.setTextFocusSize((int)xmlContainer.scaleWidth(focusSize));
		}
		if(!TextUtils.isEmpty(color)){
			scroller.setColor(color);
		}
		if(!TextUtils.isEmpty(focusColor)){
			scroller.setFocusColor(focusColor);
		}
		if(!TextUtils.isEmpty(lineColor)){
			scroller.setLineColor(lineColor);
		}
		
		if(!TextUtils.isEmpty(lineWidth)){
			scroller.setLineWidth(Integer.parseInt(lineWidth));
		}
		if(!TextUtils.isEmpty(lineHeight)){
			scroller.setLineHeight(Integer.parseInt(lineHeight));
		}

		if(!TextUtils.isEmpty(pointerWidth)){
			scroller.setPointerWidth(Float.parseFloat(pointerWidth));
		}
		if(!TextUtils.isEmpty(pointerHeight)){

		}
		if(!TextUtils.isEmpty(pointer)){
			scroller.setPointerImg(loadImg(pointer));
		}

		// enable与touchable的优先级 touchable > enable > default(true)
		if(!TextUtils.isEmpty(enable)) {
			if("true".equals(enable)) {
				scroller.setTouchable(true);
			} else if("false".equals(enable)) {
				scroller.setTouchable(false);
			}
		}
		if(!TextUtils.isEmpty(touchable)){
			if("true".equals(touchable)) {
				scroller.setTouchable(true);
			} else if("false".equals(touchable)) {
				scroller.setTouchable(false);
			}
		}
		if(!TextUtils.isEmpty(isPointerVisible)){
			if("true".equals(isPointerVisible)) {
				scroller.setPointerVisible(true);
			} else if("false".equals(isPointerVisible)) {
				scroller.setPointerVisible(false);
			}
		}
		if(!TextUtils.isEmpty(isEnlarge)){
			if("true".equals(isEnlarge)) {
				scroller.setEnlarge(true);
			} else if("false".equals(isEnlarge)) {
				scroller.setEnlarge(false);
			}
		}
		
		// Progress is applied after min and max; operaValue copies value even when it is empty, so
		// getValue can return null or "" until a touch event fires.
		if(!TextUtils.isEmpty(value)){
			scroller.setProgress(Integer.parseInt(value));
		}
		operaValue = value;

		// A single redraw at the end covers every setter above.
		scroller.refreshView();
	}
	
}
