/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries s) {
        series.add(s);
    }

    public synchronized void removeSeries(int index) {
        series.remove(index);
    }

    public synchronized void removeSeries(XYSeries s) {
        series.remove(s);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized XYSeries[] getSeries() {
        return series.toArray(new XYSeries[0]);
    }
}
