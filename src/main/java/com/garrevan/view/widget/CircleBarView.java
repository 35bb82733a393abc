/*
 * Adapts a CircleBar arc gauge to BaseView attributes that are held as strings. show() runs the
 * base show with bkImg cleared for a moment. It then copies each non-empty field onto the bar,
 * scaling sizes through xmlContainer.scaleWidth and parsing angles and range, and ends with a
 * single refreshView. The setters used after that change the bar directly and refresh it each
 * time, so later updates take effect without calling show() again.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.Log;
import com.garrevan.view.custom.CircleBar;

public class CircleBarView extends BaseView {
    private String margin;
    private String offColor;
    private String onColor;
    private String perWidth;
    private String perAngle;
    private String sweepAngle;
    private String startAngle;
    private String progressWidth;
    private String outArcWidth;
    private String outArcColor;
    private String showProgress;

    public CircleBarView(Context mContext) {
        super(mContext);
        view = new CircleBar(mContext);
        view.setId(id);
    }
    
    /**
     * Text that starts with "#" is passed on as a colour string, and anything else is loaded as an
     * image. Unlike show(), this path does not check the loaded drawable and does not call
     * setShowBackground.
     */
    @Override
	public void setBkImg(String bkImg, boolean first) {
    	if(!TextUtils.isEmpty(bkImg)){
	    	CircleBar bar = (CircleBar) view;
			if(bkImg.startsWith("#")) {
				bar.setmBackColor(bkImg);
			}else {
				Drawable d = loadImg(bkImg);
				bar.setDrawable(d);
			}
			bar.refreshView();
    	}
	}
    
    public void setBkRGBColor(int r,int g,int b){
    	CircleBar bar = (CircleBar) view;
    	bar.setBkRGBColor(r,g,b);
    	bar.refreshView();
    }
    
    /**
     * The field is stored only when first is false, so what show() reapplies comes from a later
     * update. The bar itself is recoloured and redrawn in both cases.
     */
    public void setOnColor(String color,boolean first){
    	if(!first){
    		this.onColor = color;
    	}
    	if(!TextUtils.isEmpty(color)){
			((CircleBar)view).setmOnColor(color);
			((CircleBar)view).refreshView();
    	}
    }
    
    /**
     * Only the exact strings "true" and "false" change the flag, and any other non-empty text just
     * causes a redraw. show() instead uses Boolean.parseBoolean, so "TRUE" turns progress on there
     * but is ignored here.
     */
    public void setShowProgress(String is,boolean first){
    	if(!first){
			showProgress = is;
    	}
    	if (!TextUtils.isEmpty(is)) {
    		if("true".equals(is)){
    			((CircleBar)view).setShowProgress(true);
    		}else if("false".equals(is)){
    			((CircleBar)view).setShowProgress(false);
    		}
    		((CircleBar)view).refreshView();
		}
    }
    
    /**
     * Text that is not a number is logged instead of thrown. The bar is still refreshed and keeps
     * its previous data, while the base class has already stored the new string.
     */
    public void setValue(String value,boolean first){
    	super.setValue(value,first);
    	if(!TextUtils.isEmpty(value)){
			CircleBar bar = (CircleBar) view;
			try {
				if (!TextUtils.isEmpty(value)) {
					bar.setCurrData(Float.parseFloat(value));
				}
			} catch (NumberFormatException e) {
				Log.e ("CircleBarView", "setValue error:" + e.getMessage());
			}
			bar.refreshView();
    	}
    }

    @Override
    public void show() {
    	// The saved copy is put back right after super.show(), so the colour-or-image branch below
    	// is what applies this background.
    	String bkImgTem = bkImg;
    	bkImg = null;// 用于第一次时不给父类设置背景bkImg，要不覆盖掉自己的设置
        super.show();
		bkImg = bkImgTem;
        CircleBar bar = (CircleBar) view;
		if(!TextUtils.isEmpty(bkImg)){
			if(bkImg.startsWith("#")) {
				bar.setmBackColor(bkImg);
				bar.setShowBackground(true);
			}else {
				Drawable d = loadImg(bkImg);
				if(d!=null){
					bar.setDrawable(d);
					bar.setShowBackground(true);
				}
			}
		}
        // Size attributes are scaled and then truncated to int, so a scaled width of 12.7 becomes
        // 12.
        if(!TextUtils.isEmpty(margin)){
        	bar.setmMargin((int) xmlContainer.scaleWidth(margin));
        }
        if(!TextUtils.isEmpty(progressWidth)){
        	bar.setmProgressWidth((int) xmlContainer.scaleWidth(progressWidth));
        }
        if(!TextUtils.isEmpty(onColor)){
        	bar.setmOnColor(onColor);
        }
        if(!TextUtils.isEmpty(offColor)){
        	bar.setmOffColor(offColor);
        }
        // Angles, max and min are parsed with no try/catch, so a malformed attribute throws out of
        // show() before refreshView runs.
        if(!TextUtils.isEmpty(perAngle)){
        	bar.setmPerAngle(Integer.parseInt(perAngle));
        }
        if(!TextUtils.isEmpty(max)){
        	bar.setmMax(Float.parseFloat(max));
        }
        if(!TextUtils.isEmpty(min)){
        	bar.setmMin(Float.parseFloat(min));
        }
        if(!TextUtils.isEmpty(value)){
        	bar.setCurrData(Float.parseFloat(value));
        }
       
        if (!TextUtils.isEmpty(startAngle)) {
            bar.setmStartAngle(Integer.parseInt(startAngle));
        }
        if (!TextUtils.isEmpty(sweepAngle)) {
            bar.setmSweepAngle(Integer.parseInt(sweepAngle));
        }
        if (!TextUtils.isEmpty(perWidth)) {
            bar.setmPerWidth((int)xmlContainer.scaleWidth(perWidth));
        }
        if (!TextUtils.isEmpty(outArcWidth)) {
            bar.setmOutArcWidth((int)xmlContainer.scaleWidth(outArcWidth));
        }
        if (!TextUtils.isEmpty(outArcColor)) {
            bar.setmOutArcColor(outArcColor);
        }
        if (!TextUtils.isEmpty(showProgress)) {
            bar.setShowProgress(Boolean.parseBoolean(showProgress));
        }
        // All the settings above are applied without a redraw in between, and this single refresh
        // draws the result.
        bar.refreshView();
    }
}
