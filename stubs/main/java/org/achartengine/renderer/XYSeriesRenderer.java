/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;
    private boolean fillBelowLine;
    private int fillBelowLineColor;
    private float lineWidth = 1;

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public void setFillBelowLine(boolean fill) {
        this.fillBelowLine = fill;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLineColor(int color) {
        this.fillBelowLineColor = color;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
