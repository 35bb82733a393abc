/*
 * Wraps a ChartCircle chart as a BaseView. The constructor builds the chart under this view's id,
 * setValue pushes each new reading straight to the chart, and show() applies the stored maxData
 * and value before one redraw.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.view.custom.ChartCircle;

public class ChartCircleView extends BaseView {
    private String maxData;

    public ChartCircleView(Context mContext) {
        super(mContext);
        view = new ChartCircle(mContext);
        view.setId(id);
    }

    /**
     * The base class gets the raw string first, and then Float.parseFloat reads it, so text that
     * is not a number throws after the base value has already changed.
     */
    public void setValue(String value,boolean first){
    	super.setValue(value,first);
    	ChartCircle circle = (ChartCircle) view;
    	circle.setCurrData(Float.parseFloat(value));
    	circle.refreshChart();
    }
    
    @Override
    public void show() {
        super.show();
        ChartCircle circle = (ChartCircle) view;
        // Fields left empty are skipped, so the chart keeps whatever maximum and data it already
        // had.
        if(!TextUtils.isEmpty(maxData)){
        	circle.setMaxData(Float.parseFloat(maxData));
        }
        if(!TextUtils.isEmpty(value)){
        	circle.setCurrData(Float.parseFloat(value));
        }
        circle.refreshChart();
    }
}
