/*
 * Wraps the custom RoundBar dial. show() copies stored attributes into it, covering background,
 * comma-separated color lists, range, thumb image and size, angles, ring width, touchability and
 * progress, then refreshes it. Each touch callback stores the truncated progress in operaValue,
 * which getValue returns, right before running a matching listener's condition, so the action sees
 * the new value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.RoundBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class RoundBarView extends BaseView {
	private String bottomColor,outRadius,inRadius,startAngle,sweepAngle,pointer,pointerWidth,pointerHeight,touchable;
	
	public RoundBarView(Context context) {
		super(context);
		view = new RoundBar(context);
		view.setId(id);
	}

	@Override
	public String getValue() {
		// The bar is not read here; operaValue comes only from show and the touch callbacks.
		return operaValue;
	}
	
	@Override
	public void setEnable(String value, boolean isAction) {
		super.setEnable(value, isAction);
		// Empty values and anything other than "true" or "false" leave touchability unchanged.
		if(TextUtils.isEmpty(value)){
			return;
		}
		if("true".equals(value)){
			((RoundBar) view).setTouchable(true);
		}else if("false".equals(value)){
			((RoundBar) view).setTouchable(false);
		}
	}
	
	@Override
	public void setEventListener() {
		((RoundBar) view).setOnRoundBarChangeListener(new RoundBar.OnRoundBarChangeListener() {
			@Override
			public void onStartTrackingTouch(RoundBar roundBar, float process, float rotate) {
				if(listeners == null) {
					return ;
				}
				for (Listener listener : listeners) {
					// Touch start fires "down", "move" and "change" listeners; touch stop fires
					// "up", "move" and "change"; progress changes fire "move" and "change", so a
					// "change" listener runs on all three.
					if(listener.getType().equals("down") || listener.getType().equals("move") || listener.getType().equals("change")){
						// Progress is truncated, so 37.8 becomes "37".
						operaValue = String.valueOf((int) process);
						ActionUtil.performAction(xmlContainer, listener.getCondition());
					}
				}
			}
			@Override
			public void onStopTrackingTouch(RoundBar roundBar, float process, float rotate) {
				if(listeners == null) {
					return ;
				}
				for (Listener listener : listeners) {
					if(listener.getType().equals("up") || listener.getType().equals("move") || listener.getType().equals("change")){
						operaValue = String.valueOf((int) process);
						ActionUtil.performAction(xmlContainer, listener.getCondition());
					}
				}
			}
			@Override
			public void onProgressChanged(RoundBar roundBar, float process, float rotate) {
				if(listeners == null) {
					return ;
				}
				for (Listener listener : listeners) {
					if(listener.getType().equals("move") || listener.getType().equals("change")){
						operaValue = String.valueOf((int) process);
						ActionUtil.performAction(xmlContainer, listener.getCondition());
					}
				}
			}
		});
	}
	
	@Override
	public void setMax(String value, boolean isAction) {
		super.setMax(value, isAction);
		// Values that fail Util.isDigit are still passed to the base but never reach the bar.
		if (Util.isDigit(value)) {
			((RoundBar) view).setmMax(Float.parseFloat(value));
		}
	}
	@Override
	public void setMin(String value, boolean isAction) {
		super.setMin(value, isAction);
		if (Util.isDigit(value)) {
			((RoundBar) view).setmMin(Float.parseFloat(value));
		}
	}
	@Override
	public void setValue(String value, boolean isAction) {
		super.setValue(value, isAction);
		if (Util.isDigit(value)) {
			((RoundBar) view).setProgress(Float.parseFloat(value));
		}
	}
	
	@Override
	public void show() {
		super.show();
		RoundBar roundBar = (RoundBar) view;
		roundBar.init(Util.getRound(w), Util.getRound(height));
		if (!TextUtils.isEmpty(bkImg)) {
			roundBar.setmBgColor(bkImg);
		}
		if (!TextUtils.isEmpty(bottomColor)) {
			// A single color is duplicated into a two-element array, so "#ff0000" yields two equal
			// ints; two or more colors give one int each; Color.parseColor throws
			// IllegalArgumentException on an unknown color.
			String[] arrs = bottomColor.split(",");
			int[] dd = null;
			if (arrs.length == 1) {
				dd = new int[] { Color.parseColor(arrs[0]),Color.parseColor(arrs[0])};
			} else if (arrs.length >= 2) {
				dd = new int[arrs.length];
				for (int i = 0; i < arrs.length; i++) {
					dd[i] = Color.parseColor(arrs[i]);
				}
			}
			roundBar.setmBottomColor(dd);
		}
		// The color attribute is parsed the same way for the progress arc.
		if (!TextUtils.isEmpty(color)) {
			String[] arrs = color.split(",");
			int[] dd = null;
			if (arrs.length == 1) {
				dd = new int[] { Color.parseColor(arrs[0]),Color.parseColor(arrs[0])};
			} else if (arrs.length >= 2) {
				dd = new int[arrs.length];
				for (int i = 0; i < arrs.length; i++) {
					dd[i] = Color.parseColor(arrs[i]);
				}
			}
			roundBar.setmProgressColor(dd);
		}
		if (!TextUtils.isEmpty(max)) {
			roundBar.setmMax(Float.parseFloat(max));
		}
		if (!TextUtils.isEmpty(min)) {
			roundBar.setmMin(Float.parseFloat(min));
		}
		if (!TextUtils.isEmpty(pointer)) {
			roundBar.setThumbImg(loadImg(pointer));
		}
		if (!TextUtils.isEmpty(startAngle)) {
			roundBar.setmStartAngle(Float.parseFloat(startAngle));
		}
		if (!TextUtils.isEmpty(sweepAngle)) {
			roundBar.setmSweepAngle(Float.parseFloat(sweepAngle));
		}
		if (!TextUtils.isEmpty(inRadius) && !TextUtils.isEmpty(outRadius)) {
			// Ring width is outer minus inner radius, so 100 and 80 give 20; it is set only when
			// both are present.
			roundBar.setRadiusMargin(Float.parseFloat(outRadius) - Float.parseFloat(inRadius));
		}
		if (!TextUtils.isEmpty(pointerWidth) && !TextUtils.isEmpty(pointerHeight)) {
			roundBar.setmThumbSize(Float.parseFloat(pointerWidth), Float.parseFloat(pointerHeight));
		}
		if (!TextUtils.isEmpty(enable)) {
			if("true".equals(enable)){
				roundBar.setTouchable(true);
			}else if("false".equals(enable)){
				roundBar.setTouchable(false);
			}
		}
		// touchable is applied after enable, so when both are set touchable decides.
		if (!TextUtils.isEmpty(touchable)) {
			if("true".equals(touchable)){
				roundBar.setTouchable(true);
			}else if("false".equals(touchable)){
				roundBar.setTouchable(false);
			}
		}
		if (!TextUtils.isEmpty(value)) {
			roundBar.setProgress(Float.parseFloat(value));
		}
		// operaValue is overwritten even when value is empty, so getValue can then return null or
		// "".
		operaValue = value;
		// The refresh comes last so every setting above is drawn at once.
		roundBar.refreshView();
	}

}
