/*
 * Stand-in for the achartengine 1.2 charting SDK (org.achartengine, not served by any registry).
 * Only the classes and members that com.garrevan.view.widget.ChartView calls; the view draws
 * plain bar and line charts from the dataset and renderer.
 */
package org.achartengine;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * There is no touch handling, so the renderer's pan and zoom settings have no effect here, whereas
 * the achartengine view pans and zooms on touch. It also draws no legend, Y-axis labels or axis
 * titles, all of which the library draws.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final boolean bar;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean bar) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.bar = bar;
    }

    /** 重新绘制（数据或坐标轴改变后） */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m.length > 1 ? m[1] : 0, top = m.length > 0 ? m[0] : 0;
        float right = getWidth() - (m.length > 3 ? m[3] : 0), bottom = getHeight() - (m.length > 2 ? m[2] : 0);
        canvas.drawColor(renderer.getMarginsColor());
        if (right <= left || bottom <= top) {
            return;
        }
        XYSeries[] all = dataset.getSeries();
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        double dxMin = Double.MAX_VALUE, dxMax = -Double.MAX_VALUE, dyMin = 0, dyMax = -Double.MAX_VALUE;
        for (XYSeries s : all) {
            for (int i = 0; i < s.getItemCount(); i++) {
                dxMin = Math.min(dxMin, s.getX(i));
                dxMax = Math.max(dxMax, s.getX(i));
                dyMin = Math.min(dyMin, s.getY(i));
                dyMax = Math.max(dyMax, s.getY(i));
            }
        }
        if (Double.isNaN(xMin)) xMin = dxMin == Double.MAX_VALUE ? 0 : dxMin - (bar ? 1 : 0);
        if (Double.isNaN(xMax)) xMax = dxMax == -Double.MAX_VALUE ? 1 : dxMax + (bar ? 1 : 0);
        if (Double.isNaN(yMin)) yMin = dyMin;
        if (Double.isNaN(yMax)) yMax = dyMax == -Double.MAX_VALUE ? 1 : dyMax;
        if (xMax == xMin) xMax = xMin + 1;
        if (yMax == yMin) yMax = yMin + 1;
        double sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        if (renderer.isShowGridY() || renderer.isShowGridX()) {
            paint.setColor(renderer.getGridColor());
            // Grid lines fall at fixed fifths of the plot area, four each way, not at the label
            // positions as in achartengine.
            for (int i = 1; i < 5; i++) {
                if (renderer.isShowGridX()) canvas.drawLine(left, top + (bottom - top) * i / 5, right, top + (bottom - top) * i / 5, paint);
                if (renderer.isShowGridY()) canvas.drawLine(left + (right - left) * i / 5, top, left + (right - left) * i / 5, bottom, paint);
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), (float) (left + (label.getKey() - xMin) * sx), bottom + paint.getTextSize(), paint);
        }
        if (renderer.getChartTitle() != null) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, paint.getTextSize(), paint);
        }

        int count = Math.max(1, all.length);
        for (int si = 0; si < all.length; si++) {
            XYSeries s = all[si];
            SimpleSeriesRenderer r = renderer.getSeriesRendererCount() > si ? renderer.getSeriesRendererAt(si) : new SimpleSeriesRenderer();
            paint.setColor(r.getColor());
            if (bar) {
                double slot = sx / (1 + renderer.getBarSpacing()) / count;
                for (int i = 0; i < s.getItemCount(); i++) {
                    float x0 = (float) (left + (s.getX(i) - xMin) * sx - slot * count / 2 + slot * si);
                    float y = (float) (bottom - (s.getY(i) - yMin) * sy);
                    canvas.drawRect(x0, Math.min(y, bottom), (float) (x0 + slot), Math.max(y, bottom), paint);
                    if (r.isDisplayChartValues()) {
                        canvas.drawText(String.valueOf(s.getY(i)), (float) (x0 + slot / 2), y - 2, paint);
                    }
                }
            } else {
                Path path = new Path();
                for (int i = 0; i < s.getItemCount(); i++) {
                    float x = (float) (left + (s.getX(i) - xMin) * sx);
                    float y = (float) (bottom - (s.getY(i) - yMin) * sy);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    canvas.drawCircle(x, y, 3, paint);
                }
                if (r instanceof XYSeriesRenderer && ((XYSeriesRenderer) r).isFillBelowLine() && s.getItemCount() > 0) {
                    Path fill = new Path(path);
                    fill.lineTo((float) (left + (s.getX(s.getItemCount() - 1) - xMin) * sx), bottom);
                    fill.lineTo((float) (left + (s.getX(0) - xMin) * sx), bottom);
                    fill.close();
                    paint.setColor(((XYSeriesRenderer) r).getFillBelowLineColor());
                    canvas.drawPath(fill, paint);
                    paint.setColor(r.getColor());
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r instanceof XYSeriesRenderer ? ((XYSeriesRenderer) r).getLineWidth() : 1);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }
}
