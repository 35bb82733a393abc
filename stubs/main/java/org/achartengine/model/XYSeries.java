/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Points keep insertion order here, even for a repeated x, unlike achartengine, which keeps
     * them sorted by x.
     */
    public synchronized void add(double x, double y) {
        points.add(new double[] { x, y });
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
