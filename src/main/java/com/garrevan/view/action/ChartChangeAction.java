/*
 * Extends ChangeAction for chart views. The shared attribute changes run first; then the resolved
 * target is treated as a ChartView, and its axis, labels, line or bar data, source url and reset
 * flag are updated in that order.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ChartView;

public class ChartChangeAction extends ChangeAction {

	// 曲线图
	private String yAxisMax; // y 轴刻度最大值
	private String xTextLabels;// x轴文本标签
	private String xValues;
	private String yValues;
	// 柱状图
	private String values;
	private String updating = "false";
	private String reset = "false";
	private String updateOld = "false";

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		boolean result = super.perform(container, context, args);
		// If the ChangeAction part fails, this reports true and skips the chart part.
		if (!result) {
			return true;
		}
		ChartView chart = (ChartView) targetView;
		// Stops with false when the chart has no renderer.
		if (chart.getmRenderer() == null) {
			return false;
		}
		if (updating != null) {
			chart.setUpdating(Boolean.parseBoolean(updating));
		}
		if (yAxisMax != null) {
			double yMax = Double.parseDouble(getRealValue(container, yAxisMax, decimal, round));
			// 如果是连续更新曲线图，大于当前y轴刻度最大值时才更新y轴刻度值
			if (!Boolean.parseBoolean(updating) || yMax > chart.getYAxisMax()) {
				// While updating is true the axis only grows: with a current maximum of 50, a new
				// 40 is ignored and 60 is applied. With updating false, any value is set.
				chart.setYAxisMax(yMax);
			}
		}
		if (xTextLabels != null) {
			chart.setXtextLabels(getRealValue(container, xTextLabels, decimal, round));
		}
		if ("line".equals(chart.getType())) {
			if (xValues != null && yValues != null) {
				chart.updateLineChart(getRealValue(container, xValues, decimal, round), getRealValue(container, yValues, decimal, round),
						Boolean.parseBoolean(updateOld));
			}
		} else if ("bar".equals(chart.getType())) {
			if (values != null) {
				// Bar values are passed as written, without getRealValue.
				chart.updateBarChart(values);
			}
		}
		if (url != null) {
			chart.setUrl(url);
			chart.refresh();
		}
		// Reset runs last, after any new data has been set.
		if (Boolean.parseBoolean(reset)) {
			chart.reset();
		}
		return true;
	}
}
