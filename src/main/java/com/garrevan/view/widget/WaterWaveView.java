/*
 * Drives a WaterWave custom view from string attributes held on this BaseView element. Each setter
 * passes its attribute to the WaterWave once the text passes its check. show() reapplies
 * everything in one pass: it sizes the wave from the rounded w and height, then applies bounds,
 * wave size, colour, the image and its count, and progress, and finally calls refreshView. The
 * image name and the count are stored separately, and neither is applied until both are set.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.WaterWave;

public class WaterWaveView extends BaseView { 

    private String waveWidth;
    private String waveHeight;
    private String pupple;
    private String puppleNum;

    public WaterWaveView(Context context) {
        super(context);
        this.view = new WaterWave(context);
        view.setId(this.id);
    }

    /**
     * Returns operaValue, which show() sets from value.
     */
    public String getValue() { 
        return this.operaValue; 
    }

    public void setColor(String color, boolean isDyna) {
        super.setColor(color, isDyna);
        if (!TextUtils.isEmpty(color)) {
            ((WaterWave)view).setColor(color);
        }
    }

    public void setMax(String max, boolean isDyna) {
        super.setMax(max, isDyna);
        // The isDigit check keeps non-numeric text away from the wave, though BaseView still
        // receives it.
        if (Util.isDigit(max)) {
            ((WaterWave)view).setMax(Integer.parseInt(max));
        }
    }

    public void setMin(String min, boolean isDyna) {
        super.setMin(min, isDyna);
        if (Util.isDigit(min)) {
            ((WaterWave)view).setMin(Integer.parseInt(min));
        }
    }
    
    /**
     * With isDyna false the name is stored for show(). In either case the passed name is applied
     * only when a count is already stored, and init with the current size runs before the image
     * changes.
     */
    public void setPupple(String pupple, boolean isDyna) {
        if (!isDyna) {
            this.pupple = pupple;
        }
        
        if (!TextUtils.isEmpty(pupple) && !TextUtils.isEmpty(puppleNum)) {
            Drawable pupp = loadImg(pupple);
            
            ((WaterWave)view).init(Util.getRound(w), Util.getRound(height));
            ((WaterWave)view).changePupple(pupp);
        }
    }

    public void setPuppleNum(String puppleNum, boolean isDyna) {
        if (!isDyna) {
            this.puppleNum = puppleNum;
        }
        
        // Both fields must be non-empty here, so the inner check always succeeds and the parsed
        // count goes to setPuppleList together with the stored image.
        if (!TextUtils.isEmpty(this.puppleNum) && !TextUtils.isEmpty(pupple)) {
            int num = 0;
            if (!TextUtils.isEmpty(this.puppleNum)) {
                num = Integer.parseInt(this.puppleNum);
            }
            
            Drawable pupp = loadImg(pupple);
            
            ((WaterWave)view).init(Util.getRound(w), Util.getRound(height));
            ((WaterWave)view).setPuppleList(pupp, num);
        }
    }

    public void setValue(String value, boolean isDyna) {
        super.setValue(value, isDyna);
        if (Util.isDigit(value)) {
            ((WaterWave)view).setProgress(Integer.parseInt(value));
        }
    }

    public void show() {
        super.show();
        WaterWave waterWave  = (WaterWave) view;
        
        // init runs first, so every setting below applies to a wave sized from the rounded w and
        // height.
        waterWave.init(Util.getRound(w), Util.getRound(height));
        
        // These parses have no isDigit check, so a stored max, min, count or value that is not a
        // number throws NumberFormatException here.
        if (!TextUtils.isEmpty(max)) {
            waterWave.setMax(Integer.parseInt(this.max));
        }
        if (!TextUtils.isEmpty(min)) {
            waterWave.setMin(Integer.parseInt(this.min));
        }
        if (!TextUtils.isEmpty(waveWidth)) {
            waterWave.setmWaveWidth((int)xmlContainer.scaleWidth(waveWidth));
        }
        if (!TextUtils.isEmpty(waveHeight)) {
            waterWave.setmWaveHeight((int)xmlContainer.scaleWidth(waveHeight));
        }
        if (!TextUtils.isEmpty(color)) {
            waterWave.setColor(color);
        }
        
        if (!TextUtils.isEmpty(pupple)) {
            // If an image is set but no count is stored, one copy is passed.
            int num = 1;
            if (!TextUtils.isEmpty(puppleNum)) {
                num = Integer.parseInt(puppleNum);
            }
            Drawable pupp = loadImg(pupple);
            waterWave.setPuppleList(pupp, num);
        }
        
        if (!TextUtils.isEmpty(value)) {
            waterWave.setProgress(Integer.parseInt(value));
        }
        // operaValue is copied from value even when value is empty.
        this.operaValue = value;
        waterWave.refreshView();
    }

}
