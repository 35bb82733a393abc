/*
 * Adapts a CircleWave fill indicator to BaseView string attributes. show() sizes the wave from the
 * rounded width and height, applies range, colour, speed, border, progress and background from
 * non-empty fields, and then redraws. The setters pass later updates straight to the wave, and
 * each numeric setter parses its string only when Util.isDigit accepts it. getValue returns
 * operaValue, which show() sets from value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.CircleWave;

public class CircleWaveView extends BaseView {

    private String speed;
    private String borderWidth;
    private String borderColor;

    public String getValue() {
        return operaValue;
    }
    public CircleWaveView(Context mContext) {
        super(mContext);
        view = new CircleWave(mContext);
        view.setId(id);
    }

    /**
     * Only the wave is changed here, not the borderColor field, so show() reapplies whatever the
     * field held before.
     */
    public void setBorderColor(String borderColor, boolean first) {
    	if(!TextUtils.isEmpty(borderColor)){
    		((CircleWave) view).setBorderColor(borderColor);
    	}
    }

	public void setColor(String color, boolean first) {
		super.setColor(color, first);
    	if(!TextUtils.isEmpty(color)){
    		((CircleWave) view).setColor(color);
    	}
	}
	
	/**
	 * The base class always gets the string, but the wave is updated only when Util.isDigit
	 * accepts it, so rejected text leaves the wave's old max in place.
	 */
	public void setMax(String max,boolean first){
		super.setMax(max,first);
		if(Util.isDigit(max))
			((CircleWave) view).setMax(Integer.parseInt(max));
	}
	
    public void setMin(String min,boolean first){
    	super.setMin(min,first);
		if(Util.isDigit(min))
			((CircleWave) view).setMin(Integer.parseInt(min));
    }

    /**
     * Nothing happens on the first call. Later calls both store the speed and apply it scaled by
     * scaleWidth, the same way sizes are scaled.
     */
    public void setSpeed(String speed, boolean first) {
        if(!first) {
            this.speed = speed;
            ((CircleWave) view).setSpeed((int) xmlContainer.scaleWidth(speed));
        }
    }

    /**
     * Progress reaches the wave only for text that Util.isDigit accepts, and only then is the wave
     * redrawn.
     */
    public void setValue(String value,boolean first) {
        super.setValue(value,first);
        if(Util.isDigit(value)) {
            ((CircleWave) view).setProgress(Integer.parseInt(value));
            ((CircleWave) view).refreshView();
        }
    }

    public void show() {
        super.show();
        CircleWave wave = (CircleWave) view;
        // The wave is initialised from the rounded width and height before any other attribute is
        // applied.
        wave.init(Util.getRound(w), Util.getRound(height));
        if(!TextUtils.isEmpty(max))
            wave.setMax(Integer.parseInt(max));
        if(!TextUtils.isEmpty(min))
            wave.setMin(Integer.parseInt(min));
        if(!TextUtils.isEmpty(color))
            wave.setColor(color);
        if(!TextUtils.isEmpty(speed))
            wave.setSpeed((int)xmlContainer.scaleWidth(speed));
        if (!TextUtils.isEmpty(borderWidth))
            wave.setBorderMargin((int)xmlContainer.scaleWidth(borderWidth));
        if (!TextUtils.isEmpty(borderColor))
            wave.setBorderColor(borderColor);
        if(!TextUtils.isEmpty(value))
            wave.setProgress(Integer.parseInt(value));
        if(!TextUtils.isEmpty(bkImg)){
            wave.setDrawable(loadImg(bkImg));
        }
        // This seeds operaValue with the displayed value, so getValue() returns it until something
        // else updates it.
        operaValue = value;
        wave.refreshView();
    }
}
