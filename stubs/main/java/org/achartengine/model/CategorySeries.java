/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<Double>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public void add(double value) {
        values.add(value);
    }

    public XYSeries toXYSeries() {
        XYSeries xy = new XYSeries(title);
        for (int i = 0; i < values.size(); i++) {
            xy.add(i + 1, values.get(i));
        }
        return xy;
    }
}
