/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
