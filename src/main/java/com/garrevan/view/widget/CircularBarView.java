/*
 * Adapts a CircularSeekBar to BaseView string attributes. show() passes the device, rounded size,
 * stroke and pointer to init, and then applies the opera flag, angles, range and progress.
 * setEventListener attaches a change listener for "down", "up" and "move" listener types. While
 * the user drags, value becomes the progress plus one max for each completed turn, and getValue
 * returns that as text.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.CircularSeekBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class CircularBarView extends BaseView {
    private String pointer = null;
    private String startAngle = null;
    private String endAngle = null;
    private String opera = null;

    public CircularBarView(Context mContext) {
        super(mContext);
        view = new CircularSeekBar(mContext);
        view.setId(id);
    }
    
    /**
     * String.valueOf on a null value returns the text "null" rather than throwing.
     */
    public String getValue(){
    	return String.valueOf(value);
    }
    
    /**
     * The literal "null" removes the background, "#" colours go to the bar's own setter, and
     * anything else becomes the view background from loadImg.
     */
    @Override
    public void setBkImg(String bk,boolean first) {
    	if(bk.equals("null")){
    		Util.setBackgroundCompatible(view, null);
    		return;
    	}else if (bk.startsWith("#"))
    	{
    		((CircularSeekBar)view).setBkImg(bk);
       		return;
    	}

    	Util.setBackgroundCompatible(view, loadImg(bk));
    }

    @Override
    public void setEnable(String enable, boolean first) {
        // Any string other than exactly "true" disables the bar.
        super.setEnable(enable, first);
    	((CircularSeekBar)view).setEnabled( enable.equals("true"));
    }   
    
    @Override
    protected void setEventListener(final Listener listener){
    	// Listener types other than down, up and move leave the bar untouched. A matching type
    	// also turns on the bar's opera mode.
    	if(listener.getType().equals("down")||listener.getType().equals("up")||listener.getType().equals("move")){
    		((CircularSeekBar)view).setOpera(true);
    		((CircularSeekBar)view).setOnCircularSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() { 
    			@Override
    	        public void onProgressChanged(CircularSeekBar seekBar, 
    	                int progress, boolean fromUser, int turns) {
    				if(listener.getType().equals("move")){
    					// Completed turns add whole multiples of max. With max "100", progress 30
    					// on turn 2 gives 30 + (2-1)*100 = 130, and on turn 1 the value equals
    					// progress.
    					value = String.valueOf(progress+(turns-1)*Integer.parseInt(max));
        				ActionUtil.performAction(xmlContainer, listener.getCondition());
    				}
    	        }
    	     
    	        @Override
    	        public void onStartTrackingTouch(CircularSeekBar seekBar) {
    				if(listener.getType().equals("down")){
        				ActionUtil.performAction(xmlContainer, listener.getCondition());
    				}
    	        }
    	        
    	        @Override
    	        public void onStopTrackingTouch(CircularSeekBar seekBar, 
    	                int progress, boolean fromUser, int turns) {
    				if(listener.getType().equals("up")){
    					value = String.valueOf(progress+(turns-1)*Integer.parseInt(max));
        				ActionUtil.performAction(xmlContainer, listener.getCondition());
    				}
    	        }    
    	    }); 
    	}
    }
    
    /**
     * The stored value is applied again after the new max, so the bar shows it against the updated
     * range.
     */
    public void setMax(String max,boolean first){
    	super.setMax(max,first);
    	CircularSeekBar bar = ((CircularSeekBar)view);
    	bar.setMax(Integer.parseInt(max));
    	if(value!=null)
    		bar.setProgress(Integer.parseInt(value));
    }
    
    public void setMin(String min,boolean first){
    	super.setMin(min,first);
    	CircularSeekBar bar = ((CircularSeekBar)view);
    	bar.setMin(Integer.parseInt(min));
    	if(value!=null)
    		bar.setProgress(Integer.parseInt(value));
    }

    /**
     * This changes the bar directly without touching the pointer field, which is what show()
     * passes to init.
     */
    public void setShowPointer(boolean pointer){
    	((CircularSeekBar)view).setShowPointer(pointer);
    }

    public void setValue(String value,boolean first) {
        super.setValue(value,first);
        ((CircularSeekBar)view).setProgress(Integer.parseInt(value));
    }

    /**
     * opera is false when the field is null. Otherwise any text except "false" turns it on, so
     * "no" or "0" also enable it.
     */
    public void show() {
        super.show();
        CircularSeekBar bar = ((CircularSeekBar)view);
        bar.setDevice(xmlContainer.getDevice());
        bar.init(Util.getRound(w),Util.getRound(height),Util.getRound(stroke),pointer);
        bar.setOpera(opera==null ? false : !opera.equals("false"));
        if(startAngle!=null)
        	bar.setStartAngle(Integer.parseInt(startAngle));
        if(endAngle!=null)
        	bar.setEndAngle(Integer.parseInt(endAngle));
        // Min and max are applied before progress, matching the order used in setMax and setMin.
        if(min!=null)
        	bar.setMin(Integer.parseInt(min));
        if(max!=null)
        	bar.setMax(Integer.parseInt(max));
        if(value!=null)
        	bar.setProgress(Integer.parseInt(value));
    }
}
