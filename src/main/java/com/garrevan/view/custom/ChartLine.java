/*
 * Draws a chart of per-date maximum and minimum values on a grid. Callers pass the X labels to
 * setCoordinateX, then the data map to addDataMap, which rescans the map to set the Y range, and
 * then call refreshChart. Each onDraw paints the title, then drawBase caches the view size and
 * step spacing, then the axes, then the max and min polylines, and finally the max-value bars.
 * Data entries are looked up by each label's date, so labels with no entry are skipped. The line
 * and bar passes write screen coordinates back onto each ChartTrend.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.Log;
import com.garrevan.view.domain.ChartTrend;
import com.garrevan.view.domain.ChartXCoordinate;

import java.util.List;
import java.util.Map;

public class ChartLine extends View {
    //最大值颜色
    private String maxLineColor = "#CE0000";
    //最小值颜色
    private String minLineColor = "#4573a7";
    //坐标轴颜色
    private String xyAxisColor = "#888878";
    //背景线颜色
    private String bgLineColor = "#a7a797";
    //文字颜色
    private String textColor = "#666666";

    //xy坐标轴粗细
    private float xyStrokeWidth = 2f;
    //xy坐标轴刻度粗细
    private float xyPerStrokeWidth = 1f;
    //数据线宽
    private float lineStrokeWidth = 2f;
    //四周边界
    private float marginLeft = 50f;
    /**
     * The four margins bound the plot area; the title, the Y unit and the Y labels are drawn
     * inside the top and left margins, outside the plot.
     */
    private float marginTop = 60f;
    private float marginRight = 30f;
    private float marginBottom = 50f;
    //Y轴起始点
    private float maxY = 30f;
    /**
     * findMaxDataY replaces both bounds from the data, so these defaults apply only when no entry
     * matches a label; when the bounds are equal, getRangeY uses 1 as the range so the scale stays
     * finite.
     */
    private float minY = 10f;
    //X轴标签总个数
    private int countX = 10;
    //Y轴标签总格数
    private int countY = 10;
    //Y轴坐标轴差值
    private int spanY = 2;
    //标签文字大小
    private int textSize = 20;
    //横坐标值和标签的距离
    private int xTextPaddind = 0;
    //纵坐标值和标签的距离
    private int yTextPaddind = 10;
    //是否需要Y轴坐标值显示成浮点格式
    private boolean isFloatFlag = false;
    //图标标题
    private String title = null;
    //图标标题的大小
    private int titleSize = 30;
    //Y轴单位
    private String yUnit;

    //X轴坐标 标签集合
    private List<ChartXCoordinate> coordinateXList;
    //画笔
    private Paint paint;
    //画路径
    private Path linePath;
    /**
     * View size and grid spacing are cached by drawBase on each draw; drawPath and drawPillor read
     * them, so those passes must run after it.
     */
    private int mHeight;
    private int mWidth;
    private float pieceX;
    private float pieceY;
    //数据源，按照X轴的坐标时间作为key存储，避免值不足每个坐标值的情况
    //*************************图表的整体数据集合
    private Map<String, ChartTrend> trendMap;
    //是否根据最大、最小值画折线
    private boolean isShowLine = true;

    //是否根据最大值画柱状图
    private boolean isShowPillar = true;

    /**
     * Date type of a label whose bar is drawn 7 steps wide on each side instead of a third of a
     * step.
     */
    private final int DATA_TYPE_YEAR = 4;

    public ChartLine(Context context) {
        this(context, null);
    }

    public ChartLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so the shared paint and path exist before the first draw.
     */
    public ChartLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initObj();
    }

    /**
     * 绘制网格线和坐标值
     *
     * @param canvas
     */
    private void drawBase(Canvas canvas) {
        //核心参数赋值
        mWidth = getWidth();
        mHeight = getHeight();
        // Labels sit at both ends of the plot, so the width is split into countX - 1 steps, with
        // the divisor kept at least 1. For a 1080 px wide view with 50 and 30 px side margins and
        // 10 labels, one step is 1000 / 9 ≈ 111.1 px.
        pieceX = (mWidth - marginLeft - marginRight) / (float) Math.max(countX - 1, 1);
        // The height is split into countY equal bands, which gives countY + 1 horizontal grid
        // lines.
        pieceY = (mHeight - marginBottom - marginTop) / (float) countY;


        //文字画笔
        Paint textPaint = new Paint();//绘字的画笔
        textPaint.setAntiAlias(true);

        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Full line height, used to place X labels below the axis and to shift Y labels a quarter
        // line down so they sit close to their grid line.
        float fontHeight = fm.bottom - fm.top;
        // Without labels nothing further is drawn, not even the grid or the Y values.
        if (coordinateXList == null)
            return;
        if (coordinateXList.size() < 0)
            return;

        // Indexes run up to countX, which setCoordinateX sets to the list size; only labels
        // flagged for display are written, centred under their step.
        for (int i = 0; i < countX; i++) {
            //只绘制需要显示的X轴标签
            if (coordinateXList.get(i).isShowFlag())
                canvas.drawText(coordinateXList.get(i).getLabelDate(),
                        marginLeft + i * pieceX,
                        mHeight - marginBottom + fontHeight + xTextPaddind,
                        textPaint);

        }
        // j = 0 is the X axis and j = countY is the top of the plot area.
        for (int j = 0; j <= countY; j++) {

            //每一横线
            textPaint.setColor(Color.parseColor(bgLineColor));
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(xyPerStrokeWidth);
            linePath.reset();
            // Starts half an axis stroke to the right of the Y axis, so the grid line begins where
            // the axis stroke ends.
            linePath.moveTo(marginLeft + xyStrokeWidth / 2, mHeight - marginBottom - pieceY * j);
            linePath.lineTo(mWidth - marginRight, mHeight - marginBottom - pieceY * j);
            canvas.drawPath(linePath, textPaint);

            //Y轴文字
            textPaint.setColor(Color.parseColor(textColor));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.RIGHT);

            if (isFloatFlag) {
                // The Y value at line j is interpolated between minY and maxY; with minY 10, maxY
                // 30 and 10 bands, j = 3 gives 16.0.
                canvas.drawText(String.valueOf(minY + (maxY - minY) * j / countY), marginLeft - yTextPaddind,
                        mHeight - marginBottom - j * pieceY + fontHeight / 4, textPaint);
            } else {
                // The same value truncated toward zero for whole-number labels, so 16.5 shows as
                // 16.
                canvas.drawText(String.valueOf((int) (minY + (maxY - minY) * j / countY)), marginLeft - yTextPaddind,
                        mHeight - marginBottom - j * pieceY + fontHeight / 4, textPaint);
            }
        }

        //y轴单位
        if (!TextUtils.isEmpty(yUnit)) {
            // The paint is still right-aligned from the Y label loop, so the unit lines up with
            // the Y values, one line height above the top of the plot.
            canvas.drawText(yUnit, marginLeft - yTextPaddind,
                    marginTop - fontHeight, textPaint);
        }

    }

    /**
     * 绘制数据曲线
     *
     * @param canvas
     */
    private void drawPath(Canvas canvas) {
        if (!isShowLine) {
            return;
        }
        //画笔
        Paint linePaint = new Paint();//绘图的画笔
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor(maxLineColor));

        //画笔
        Paint linePaint_min = new Paint();//绘图的画笔
        linePaint_min.setStrokeWidth(lineStrokeWidth);
        linePaint_min.setAntiAlias(true);
        linePaint_min.setColor(Color.parseColor(minLineColor));


        if (trendMap == null)
            return;
        // Previous point of each series; isFirst stops a segment from being drawn toward the
        // origin before any point exists.
        float startXMax = 0;
        float startXMin = 0;
        float startYMax = 0;
        float startYMin = 0;
        boolean isFirst = true;

        // Labels are walked in X order and the map is queried by each label's date. A missing date
        // is skipped, and the next present point is joined straight to the last one across the
        // gap.
        for (int i = 0; i < countX; i++) {
            String key = coordinateXList.get(i).getDate();
            ChartTrend ct = new ChartTrend();
            //数据集合
            ct = trendMap.get(key);
            if (ct == null)
                continue;
            float startX = marginLeft + i * pieceX;//每一个坐标点
            //在X轴上的坐标
            ct.setCoorX(startX);


            //最大值点的Y坐标
            float startY_max = (mHeight - marginBottom) - ((ct.getMaxValue() - minY) * (mHeight - marginBottom - marginTop) / getRangeY());
            // Values map linearly into the plot: y = bottom − (value − minY) × plotHeight / range.
            // With a 600 px tall view, margins 60 and 50, minY 10 and maxY 30, a value of 20 lands
            // at 550 − 10 × 490 / 20 = 305.
            float startY_min = (mHeight - marginBottom) - ((ct.getMinValue() - minY) * (mHeight - marginBottom - marginTop) / getRangeY());
            // A single entry cannot form a segment, so both of its values are shown as 4 px dots
            // instead.
            if (trendMap.size() == 1) {
                //只有一个数据，画圆点
                canvas.drawCircle(startX, startY_max, 4, linePaint);
                canvas.drawCircle(startX, startY_min, 4, linePaint_min);
            }

            //最大值点的Y轴坐标
            ct.setCoorYMax(startY_max);
            //最小值的点的Y坐标
            ct.setCoorYMin(startY_min);
            // Stores the entry back under its key once its screen coordinates are set.
            trendMap.put(key, ct);

            // Each segment joins the previous point of a series to this one.
            if (!isFirst) {
                canvas.drawLine(startXMin, startYMin, startX, startY_min, linePaint_min);
                canvas.drawLine(startXMax, startYMax, startX, startY_max, linePaint);
            }
            startXMax = startX;
            startYMax = startY_max;

            startXMin = startX;
            startYMin = startY_min;
            isFirst = false;
        }
    }

    /**
     * 绘制实体柱状图
     *
     * @param canvas
     */
    private void drawPillor(Canvas canvas) {


        if (!isShowPillar) {
            return;
        }

        if (trendMap == null)
            return;
        //画笔
        Paint linePaint = new Paint();//绘图的画笔
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor(maxLineColor));
        // Uses the same label-to-date lookup and Y mapping as drawPath; bars are drawn after the
        // lines, so they paint over them.
        for (int i = 0; i < countX; i++) {
            String key = coordinateXList.get(i).getDate();
            ChartTrend ct = new ChartTrend();
            //数据集合
            ct = trendMap.get(key);
            if (ct == null)
                continue;
            float startX = marginLeft + i * pieceX;//每一个坐标点
            //在X轴上的坐标
            ct.setCoorX(startX);
            //最大值点的Y坐标
            float startY_max_pillor = (mHeight - marginBottom) - ((ct.getMaxValue() - minY) * (mHeight - marginBottom - marginTop) / getRangeY());
            //最大值点的Y轴坐标
            ct.setCoorYMax(startY_max_pillor);
            trendMap.put(key, ct);

            // Year-type labels get a bar reaching 7 steps to each side of the point. Other labels
            // get a third of a step to each side, so a bar is about 74 px wide for a 111 px step.
            if (coordinateXList.get(i).getDateType() == DATA_TYPE_YEAR) {
                //画长方形
                RectF r = new RectF();
                r.left = startX - 7 * pieceX;
                r.top = startY_max_pillor;
                r.right = startX + 7 * pieceX;
                // Bars rise from the X axis to the maximum value; the paint keeps its default fill
                // style, so they are solid.
                r.bottom = mHeight - marginBottom;
                canvas.drawRect(r, linePaint);

            } else {
                //画长方形
                RectF r = new RectF();
                r.left = startX - pieceX / 3;
                r.top = startY_max_pillor;
                r.right = startX + pieceX / 3;
                r.bottom = mHeight - marginBottom;
                canvas.drawRect(r, linePaint);
            }
        }
    }

    /**
     * 绘制图表的名称
     *
     * @param canvas
     */
    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            paint.setColor(Color.parseColor(textColor));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centred horizontally, with the baseline halfway down the top margin; it sets the
            // style of the shared paint, and drawXY later switches that paint to stroke.
            canvas.drawText(title, getWidth() / 2, marginTop / (float) 2, paint);
        }
    }

    /**
     * 绘制XY轴
     *
     * @param canvas
     */
    private void drawXY(Canvas canvas) {
        linePath.reset();
        paint.setColor(Color.parseColor(xyAxisColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xyStrokeWidth);
        // One path draws both axes, from the top of the plot down to the origin and then to the
        // right, with each end pushed out by half a grid stroke so the grid lines meet it.
        linePath.moveTo(marginLeft, marginTop - xyPerStrokeWidth / 2);
        linePath.lineTo(marginLeft, mHeight - marginBottom);
        linePath.lineTo(mWidth - marginRight + xyPerStrokeWidth / 2, mHeight - marginBottom);

        canvas.drawPath(linePath, paint);
    }

    /**
     * The shared paint and path are created once and reused on every draw; drawBase and drawXY
     * reset the path before using it.
     */
    private void initObj() {
        paint = new Paint();
        linePath = new Path();
    }

    private float getRangeY() {
        // Keeps the Y mapping from dividing by zero when every value is equal.
        return maxY == minY ? 1f : maxY - minY;
    }

    /**
     * 添加实体数据
     *
     * @param dataMap
     */
    public void addDataMap(Map<String, ChartTrend> dataMap) {

        // The map is kept by reference, so the draw passes write coordinates into the caller's
        // entries.
        trendMap = dataMap;

        for (Map.Entry entry : trendMap.entrySet()) {
            Log.i("ccj", "entry.getKey():" + entry.getKey());
            Log.i("ccj", "entry.getValue().getMaxValue():" + ((ChartTrend) entry.getValue()).getMaxValue());
            Log.i("ccj", "entry.getValue().getMinValue():" + ((ChartTrend) entry.getValue()).getMinValue());
        }

        // The Y range is rescaled only if setCoordinateX was called first, because findMaxDataY
        // needs the labels.
        findMaxDataY();
    }

    /**
     * 查找多个队列中，最大值、最小值，在循环队列之前最大、最小值未知的情况下
     */
    public void findMaxDataY() {
        if (coordinateXList == null)
            return;
        if (trendMap == null)
            return;
        // Only dates present in the label list count. The first matching entry sets both bounds
        // and later ones widen them, so entries (max 25, min 12) and (max 28, min 9) give maxY 28
        // and minY 9. If nothing matches, the previous bounds stay.
        boolean isFirst = true;
        for (ChartXCoordinate ne : coordinateXList) {

            //数据集合
            ChartTrend ct = trendMap.get(ne.getDate());

            if (ct != null && isFirst) {
                maxY = ct.getMaxValue();
                minY = ct.getMinValue();
                isFirst = false;
                continue;
            }

            if (ct != null && maxY < ct.getMaxValue()) {
                maxY = ct.getMaxValue();
            }
            if (ct != null && minY > ct.getMinValue()) {
                minY = ct.getMinValue();
            }
        }

    }

    public int getSpanY() {
        return spanY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        // Order matters: drawBase caches the sizes that the later passes use, and the axes are
        // drawn over the bottom grid line.
        drawTitle(canvas);
        drawBase(canvas);
        drawXY(canvas);
        drawPath(canvas);
        drawPillor(canvas);
    }

    public void refreshChart() {
        // Setters only store values; this schedules the redraw that applies them.
        invalidate();
    }

    /**
     * Colour strings are parsed with Color.parseColor on each draw, so a string it cannot parse
     * fails at draw time, not here.
     */
    public void setBgLineColor(String bgLineColor) {
        this.bgLineColor = bgLineColor;
    }

    public void setCoordinateX(List<ChartXCoordinate> coordinateXList) {
        this.coordinateXList = coordinateXList;
        // countX follows the list size, so every label is indexed when drawing; the list must not
        // be null.
        countX = coordinateXList.size();
    }

    public void setFloatFlag(boolean floatFlag) {
        isFloatFlag = floatFlag;
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        this.lineStrokeWidth = lineStrokeWidth;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public void setShowLine(boolean showLine) {
        isShowLine = showLine;
    }

    public void setShowPillar(boolean showPillar) {
        this.isShowPillar = showPillar;
    }


    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setXYAxisColor(String XYAxisColor) {
        this.xyAxisColor = XYAxisColor;
    }

    public void setXyStrokeWidth(float xyStrokeWidth) {
        this.xyStrokeWidth = xyStrokeWidth;
    }

    public void setxTextPaddind(int xTextPaddind) {
        this.xTextPaddind = xTextPaddind;
    }

    public void setyTextPaddind(int yTextPaddind) {
        this.yTextPaddind = yTextPaddind;
    }

    public void setyUnit(String yUnit) {
        this.yUnit = yUnit;
    }
}
