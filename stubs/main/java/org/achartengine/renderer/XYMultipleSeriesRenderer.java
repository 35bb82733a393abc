/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import android.graphics.Color;
import android.graphics.Paint;

public class XYMultipleSeriesRenderer {
    final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    String chartTitle = "";
    float chartTitleTextSize = 15;
    float axisTitleTextSize = 12;
    float labelsTextSize = 10;
    /**
     * Titles, label counts and alignments, labelsColor, the legend flags and the pan and zoom
     * settings are stored but never read by GraphicalView, which has no getter for them. So they
     * change nothing on screen, unlike in achartengine.
     */
    String xTitle = "";
    String yTitle = "";
    int[] margins = new int[] { 20, 30, 10, 20 };
    int marginsColor = Color.TRANSPARENT;
    double xMin = Double.NaN;
    double xMax = Double.NaN;
    double yMin = Double.NaN;
    double yMax = Double.NaN;
    double barSpacing = 0;
    boolean showGridX;
    boolean showGridY;
    boolean showAxes = true;
    boolean showLegend = true;
    int gridColor = Color.argb(75, 200, 200, 200);
    int axesColor = Color.LTGRAY;
    int labelsColor = Color.LTGRAY;
    int xLabelsColor = Color.LTGRAY;
    int yLabelsColor = Color.LTGRAY;
    int xLabels = 5;
    int yLabels = 5;
    Paint.Align xLabelsAlign = Paint.Align.CENTER;
    Paint.Align yLabelsAlign = Paint.Align.CENTER;
    boolean panX = true, panY = true, zoomX = true, zoomY = true, fitLegend;
    double[] panLimits;
    float zoomRate = 1.5f;

    public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }
    public void setChartTitle(String title) { chartTitle = title; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setXTitle(String title) { xTitle = title; }
    public void setYTitle(String title) { yTitle = title; }
    public void setMargins(int[] m) { margins = m; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setShowGrid(boolean show) { showGridX = show; showGridY = show; }
    public void setShowGridX(boolean show) { showGridX = show; }
    public void setShowGridY(boolean show) { showGridY = show; }
    public void setGridColor(int color) { gridColor = color; }
    public void setXLabels(int n) { xLabels = n; }
    public void setYLabels(int n) { yLabels = n; }
    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public synchronized void clearXTextLabels() { xTextLabels.clear(); }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    /**
     * The scale argument is ignored and a single Y label color is kept, whereas achartengine keeps
     * a color for each Y scale.
     */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    public void setZoomRate(float rate) { zoomRate = rate; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }

    public int getSeriesRendererCount() { return renderers.size(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }
    public int[] getMargins() { return margins; }
    public int getMarginsColor() { return marginsColor; }
    public String getChartTitle() { return chartTitle; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public int getAxesColor() { return axesColor; }
    public int getXLabelsColor() { return xLabelsColor; }
    public int getGridColor() { return gridColor; }
    public boolean isShowAxes() { return showAxes; }
    public boolean isShowGridX() { return showGridX; }
    public boolean isShowGridY() { return showGridY; }
    public double getBarSpacing() { return barSpacing; }
    public synchronized TreeMap<Double, String> getXTextLabels() { return new TreeMap<Double, String>(xTextLabels); }
}
