/*
 * Draws a bar or line chart with AChartEngine inside a LinearLayout. Its settings come from string
 * fields that hold numbers, colors, booleans and value lists separated by ';' and ','. When url is
 * set, show sends an HTTP request on a worker thread, and parseData turns the JSON reply into
 * comma-separated strings kept in data. mHandler then builds the chart with init on the first
 * reply, or adds the new values with updateChart once refresh has been called. Value strings may
 * hold [key] references, which getRealValue replaces with entries of data before variables are
 * expanded.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.garrevan.base.define.Server;
import com.garrevan.base.request.HttpBlockRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.exception.CloudWindowException;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the chart and, as a DataProvider, returns the last parsed server reply through getData.
 */
public class ChartView extends BaseView implements DataProvider {
    
    /** TAG */
    private static final String TAG = ChartView.class.getSimpleName();

    /** 网络请求结果标识 */
    private static final int SUCCESS = 1;
    private static final int FAILURE = 0;
    
    /**
     * keyTypes values read by parseData: "1" turns a JSON array into a comma-separated number
     * list, and "2" stores the 1-based indices gathered from the "1" keys before it.
     */
    private static final String KEY_TYPE_CUSTOM = "2";
    private static final String KEY_TYPE_JSONARRAY = "1";

	/**
	 * Comma-separated JSON keys and their types, matched by position; the two lists must have the
	 * same length or parseData returns null.
	 */
	protected String keys;
	protected String keyTypes;
    /** <!--title说明-->  **/
    private String title;
    /**
     * Four comma-separated integers passed to setMargins; any other count is ignored.
     */
    private String margin = "0,0,0,0";
    private String marginColor;
    /** line:折线图/bar：柱形图/pie：饼状图 */
    private String type = "bar";
    /** 横坐标起始值 */
    private String xAxisMin = "0";
    /** 横坐标最大值 */
    private String xAxisMax = "100";
    /** 纵坐标起始值 */
    private String yAxisMin = "0";
    /** 纵坐标最大值 */
    private String yAxisMax = "100";
    private String xTitle;
    private String yTitle;
    /**
     * Bar spacing, parsed as a double only when type is bar.
     */
    private String space = "0.5";
    /** <!--是否显示网格-->  **/
    private String showGrid = "false";
    private String showXGrid = "false";
    private String showYGrid = "false";
    /** <!--是否显示坐标轴-->  **/
    private String showAxes = "true";
    /** <!--系列数目-->  **/
    private String series = "1";
    /** <!--系列颜色 表示不同系列   外部更新的时候，颜色个数必须和系列个数一致-->  **/
    private String seriesColor = "#00ff00";
    /** <!--系列名称在series大于1的时候有用-->  **/
    private String seriesName = "";
    /** <!--是否显示具体的值大小-->  **/
    private String showChartValues = "true";
    /** <!--可以水平滑动-->  **/
    private String moveHorizontal = "true";
    /** <!--可以垂直滑动-->  **/
    private String moveVertical = "true";
    /** <!--zoomEnabledX-->  **/
    private String zoomEnabledX = "false";
    /** <!--zoomEnabledY-->  **/
    private String zoomEnabledY = "false";
    /** <!--自适应显示图例-->  **/
    private String fitLegend = "true";
    /** <!--type为柱形图的时候，设置所有值--> *****/
    private String values = "0";
    /** <!--type为线形图的时候，设置x坐标所有值--> *****/
    private String xValues = "0";
    /** <!--type为线形图的时候，设置y坐标所有值--> *****/
    private String yValues = "0";
    /** <!--x,y轴描述字体大小-->  **/
    private String axisTitleTextSize = "16";
    /** <!--标题字体大小-->  **/
    private String titleTextSize = "20";
    /** <!--坐标刻度字体大小-->  **/
    private String labelsTextSize = "20";
    /** <!--坐标刻度字体颜色-->  **/
    private String labelsColor = "#000000";
    /** <!--X坐标轴刻度和字颜色-->  **/
    private String xLabelsColor = "#000000";
    /** <!--Y坐标轴刻度和字颜色-->  **/
    private String yLabelsColor = "#000000";
    /** <!--X坐标轴刻度和字对齐方式 left/center/right-->  ***/
    private String xLabelsAlign = "center";
    /** <!--Y坐标轴刻度和字对齐方式 left/center/right-->  ***/
    private String yLabelsAlign = "center";
    private String axesColor = "#ffffff";
    /** <!--折线图的点样式-->  **/
    private String pointStyle = "circle";
    /** <!--折现图填充状态，如果不设置,默认为true-->  **/
    private String fillPoint = "true";
    /** <!--表格边界颜色-->  **/
    private String gridColor = "#0000ff";
    /** <!--是否显示系列的名称（图例）-->  **/
    private String showSeriesName = "false";
    /** <!--是否填充下方的区域**/
    private String fillBelowLine = "false";
    /** <!--填充下方区域的颜色**/
    private String fillBelowLineColor = "#00ff00";
    /** <!--表格截取横坐标范围的最大值**/
    private String moveLimits;
    /** <!--放缩比例，默认2-->  **/
    private String zoomRate = "2.0";
    /** 折线宽度 */
    private String lineWidth;

    /**
     * When true, setChartSettings can only raise the y-axis maximum and never lowers it.
     */
    private boolean updating = false;
    
    /** X轴刻度文字 ****/
    private String xTextLabels;
    /**
     * Numeric label counts for the axes. They are applied after the text labels, so xLabelNum
     * replaces the zero that xTextLabels sets.
     */
    private String xLabelNum;
    private String yLabelNum;
    /** 请求参数名，逗号分隔 ****/
    private String params;
    /**
     * Comma-separated values paired by position with params; variables are expanded before
     * pairing.
     */
    private String paramValues;
    /** 数据处理完毕之后执行的操作****/
    private Condition callback;
    /** 服务器返回并解析后的数据 */
    private JSONObject data;

    /** device server addr */
    private String url;
    
    /**
     * HTTP method handed to HttpBlockRequest by requestData.
     */
    private String method = "post";
    /** 服务器返回数值的缩放除数 **/
    private String dataScale = "1";

    /**
     * Creates the LinearLayout container only when BaseView has not supplied one. init casts view
     * to LinearLayout to add the chart, so any view supplied here must be one.
     */
    public ChartView(Context context) {
        super(context);
        if (view == null) {
            view = new LinearLayout(context);
            view.setId(id);
        }
    }

    /**
     * Created once by init. The update, reset, axis and label methods use them directly, so init
     * must have run before any of them is called.
     */
    private GraphicalView mChartView;
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataSet;

    /**
     * Adds one bar series per ';'-separated group in yValue, each group holding comma-separated
     * numbers. The number of groups must equal series, or nothing is added. It also raises the
     * y-axis maximum through setYAxisMax, so mRenderer must already exist when this runs.
     */
    private void addData2BarDataSet(XYMultipleSeriesDataset dataSet, String yValue) {
        String[] namesSplit = seriesName.split(";");
        int seriesNum = Integer.parseInt(series);
        String[] yValueSplit = yValue.split(";");
        if (seriesNum != yValueSplit.length) {
            Log.e(TAG, "数据设置不正确，series与seriesValues个数值一致");
        } else {
            double maxYAxis = 0.0;
            for (int j = 0; j < seriesNum; j++) {
                // Names come from seriesName split on ';', indexed by series; an empty seriesName
                // gives unnamed series.
                CategorySeries barSeries = !("".equals(seriesName))? new CategorySeries(namesSplit[j]) : new CategorySeries("");
                String[] allBar = yValueSplit[j].split(",");
                for (int i = 0; i < allBar.length; i++) {
                    if (ViewUtil.isDigit(allBar[i])) {
                        barSeries.add(Double.parseDouble(allBar[i]));
                        if (Double.parseDouble(allBar[i]) > maxYAxis) {
                            maxYAxis = Double.parseDouble(allBar[i]);
                        }
                    } else {
                        // Returning here keeps any series already added for earlier groups and
                        // skips the y-axis update.
                        Log.e(TAG, "数据格式错误：图表控件只能处理数字数据。 value=" + value);
                        return;
                    }
                }
                dataSet.addSeries(barSeries.toXYSeries());
            }
            // maxYAxis starts at 0, so negative values never raise it, and an all-zero or
            // all-negative set leaves the configured maximum. Example: series "2" and "3,5;7,1"
            // give a maximum of 7 and a y-axis maximum of 8.
            if (maxYAxis != 0) {
                setYAxisMax(maxYAxis + 1);
            }
        }
    }

    private XYMultipleSeriesDataset getBarDataset() {
        XYMultipleSeriesDataset barDataset = new XYMultipleSeriesDataset();
        String yValue = values;
        // [key] references are resolved against data first, then variables are expanded.
        yValue = ParserUtil.explainVariable(xmlContainer, getRealValue(yValue));
        addData2BarDataSet(barDataset, yValue);

        return barDataset;
    }
    
    /**
     * Builds one XYSeries per ';'-separated group, pairing xValues and yValues point by point. It
     * returns null on any count mismatch or non-numeric entry, and init then skips building the
     * chart.
     */
    private XYMultipleSeriesDataset getLineDataset() {
        XYMultipleSeriesDataset lineDataSet = new XYMultipleSeriesDataset();
        String[] namesSplit = seriesName.split(";");
        int seriesNum = Integer.parseInt(series);
        String xValue = xValues;
        String yValue = yValues;
        xValue = ParserUtil.explainVariable(xmlContainer, getRealValue(xValue));
        yValue = ParserUtil.explainVariable(xmlContainer, getRealValue(yValue));
        /** 如果坐标没有数据，使用默认数据0 **/
        if ((xValue == null && yValue == null) || (";".equals(xValue) && "[];[]".equals(yValue))) {
        	xValue = "0;0";
        	yValue = "0;0";
        }
        String[] xValueSplit = xValue.split(";");
        String[] yValueSplit = yValue.split(";");
        if (xValueSplit.length != yValueSplit.length) {
            Log.e(TAG, "数据设置不正确，xSeriesValue与ySeriesValue个数要一致");
            return null;
        }
        // The y-group count must equal series; for example, series "2" needs yValues like
        // "1,2;3,4".
        if (seriesNum != yValueSplit.length) {
            Log.e(TAG, "数据设置不正确，series与ySeriesValue个数值一致");
            return null;
        } else {
            for (int j = 0; j < seriesNum; j++) {
                // Inside this loop the local XYSeries named series shadows the String field, which
                // was already parsed into seriesNum above.
                XYSeries series = (!"".equals(seriesName)) ?  
                		new XYSeries(namesSplit[j]) : new XYSeries("");
                String[] xSplit = xValueSplit[j].split(",");
                String[] ySplit = yValueSplit[j].split(",");
                // Points are paired by index over xSplit, so each y group needs at least as many
                // entries as its x group.
                for (int i = 0; i < xSplit.length; i++) {
                    if (ViewUtil.isDigit(xSplit[i]) && ViewUtil.isDigit(ySplit[i])) {
                        series.add(Double.parseDouble(xSplit[i]), Double.parseDouble(ySplit[i]));
                    } else {
                        Log.e(TAG, "数据格式错误：图表控件只能处理数字数据。 xValues=" + xSplit + "  yValues=" + ySplit);
                        return null;
                    }
                }
                lineDataSet.addSeries(series);
            }
        }
        
        return lineDataSet;
    }

    /**
     * Splits parseValue on ';' and replaces each segment of the form "[key]suffix" with data's
     * value for key followed by suffix; other segments are copied. The pieces are joined again
     * with ';'. Example: with data {"x":"1,2,3"}, "[x];5" becomes "1,2,3;5". data must be set
     * whenever a bracket appears.
     */
    private String getRealValue(String parseValue){
    	String [] valueSplit = parseValue.split(";");
    	StringBuffer realValue = new StringBuffer();
    	for (int i = 0; i < valueSplit.length; i++) {
    		// The key is read from index 1, so '[' must be the first character of the segment.
    		if (valueSplit[i].contains("[") && valueSplit[i].contains("]")) {
    			try {
    				String suffix = valueSplit[i];
    				realValue.append(data.get((String) valueSplit[i].subSequence(1, valueSplit[i].indexOf("]")))
    						+ suffix.substring(valueSplit[i].indexOf("]") + 1));
    				realValue.append(";");
				} catch (JSONException e) {
					e.printStackTrace();
					// A key missing from data aborts the whole result with null.
					return null;
				}
			}else{
				realValue.append(valueSplit[i]);
				realValue.append(";");
			}
		}
    	// Removes the trailing ';' added after the last segment.
    	if (realValue.length() > 1) {
    		realValue.deleteCharAt(realValue.length() - 1);
		}
    	Log.i(TAG, "解析后的坐标：" + realValue.toString());
    	return realValue.toString();
    }
    
    /**
     * Builds one series renderer per series, coloring them in order from seriesColor, and then
     * applies the shared settings. Returns null when the color count differs from series, and init
     * then stops.
     */
    private XYMultipleSeriesRenderer getRenderer() {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int bar = Integer.parseInt(series);
        String [] color = seriesColor.split(",");
        // Colors are separated by ',' rather than ';'; series "2" needs for example
        // "#ff0000,#00ff00".
        if(color.length != bar){
        	Log.e(TAG, "颜色个数与柱形系列数不一致，绘制柱形表格出错");
        	return null;
        }
        for (int i = 0; i < bar; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();

            /* 折线 */
            if ("line".equals(type)) {
                // Line charts need XYSeriesRenderer for point style, fill and width. Any
                // pointStyle not listed falls back to a circle.
                r = new XYSeriesRenderer();
                if ("x".equals(pointStyle))
                    ((XYSeriesRenderer)r).setPointStyle(PointStyle.X);
                else if ("diamond".equals(pointStyle))
                	((XYSeriesRenderer)r).setPointStyle(PointStyle.DIAMOND);
                else if ("point".equals(pointStyle))
                	((XYSeriesRenderer)r).setPointStyle(PointStyle.POINT);
                else if ("square".equals(pointStyle))
                	((XYSeriesRenderer)r).setPointStyle(PointStyle.SQUARE);
                else if ("triangle".equals(pointStyle))
                	((XYSeriesRenderer)r).setPointStyle(PointStyle.TRIANGLE);
                else
                	((XYSeriesRenderer)r).setPointStyle(PointStyle.CIRCLE);

                ((XYSeriesRenderer) r).setFillPoints(Boolean.parseBoolean(fillPoint));
                ((XYSeriesRenderer) r).setFillBelowLine(Boolean.parseBoolean(fillBelowLine));
                ((XYSeriesRenderer) r).setFillBelowLineColor(Color.parseColor(fillBelowLineColor));

                // lineWidth is applied only when it is set and numeric; otherwise the library
                // default width stays.
                if (lineWidth != null && ViewUtil.isDigit(lineWidth)) {
                    ((XYSeriesRenderer) r).setLineWidth(Float.parseFloat(lineWidth));
                }
            }

            r.setColor(Color.parseColor(color[i]));
            r.setDisplayChartValues(Boolean.parseBoolean(showChartValues));
            renderer.addSeriesRenderer(r);
        }
        // Shared axis, label and interaction settings are applied once per renderer, after all
        // series renderers are added.
        setChartSettings(renderer);

        return renderer;
    }

    /**
     * Builds the chart only on the first call. Later calls skip straight to super.show.
     */
    private void init() {
        if (mRenderer == null) {
            // The renderer must exist before the bar dataset is built, because addData2BarDataSet
            // writes the y-axis maximum into mRenderer.
            mRenderer = getRenderer();
            if (mRenderer == null) {
                Log.e(TAG, "chart 参数配置错误");
                return;
            }
            // Any type other than bar or pie is drawn as a line chart.
            if ("bar".equals(type)) {
                mDataSet = getBarDataset();
                if (mDataSet == null) {
                    Log.e(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.getBarChartView(context, mDataSet, mRenderer, BarChart.Type.DEFAULT);
            } else if ("pie".equals(type)) {
                /** 饼状图尚未实现 */
            } else {
                mDataSet = getLineDataset();
                if (mDataSet == null) {
                    Log.e(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.getLineChartView(context, mDataSet, mRenderer);
            }
            // setBkImg returns early while mChartView is null, so it can only take effect here,
            // after the chart exists.
            if(bkImg != null && mChartView != null){
            	this.setBkImg(bkImg, false);
            }
            ((LinearLayout) view).addView(mChartView);
        }
        // The early returns above skip showing the view when the configuration or data is invalid.
        super.show();
    }
    
    /**
     * Builds the request body as {name:'value',...} from params and paramValues, matched by
     * position. Example: params "id,day" and paramValues "7,3" give {id:'7',day:'3'}. Returns null
     * unless both are set.
     */
    private String makeJsonParam() {
    	if (params != null && paramValues != null) {
    		String value = paramValues;
    		value = ParserUtil.explainVariable(xmlContainer, value);
    		String[] paramsSplit = params.split(",");
    		String[] valueSplit = value.split(",");
    		StringBuffer jsonString = new StringBuffer("{");
    		if (paramsSplit.length == valueSplit.length) {
    			for (int i = 0; i < paramsSplit.length; i++) {
    				jsonString.append(paramsSplit[i] + ":" + "'" + valueSplit[i] + "'" + ",");
    			}
    		}
    		// Removes the comma after the last pair before closing the brace.
    		jsonString.deleteCharAt(jsonString.length() - 1);
    		jsonString.append("}");
			return jsonString.toString();
		}
		return null;
    }

    /**
     * Rewrites data in place so that getRealValue can read plain strings. For a type "1" key, each
     * array element adds the value of the first key its iterator yields, divided by dataScale, and
     * adds its 1-based position to axisIndex. A type "2" key then receives those positions.
     * Example: keys "t,i", keyTypes "1,2", t=[{"v":20},{"v":30}] and dataScale "10" give
     * t="2.0,3.0" and i="1,2".
     */
    private JSONObject parseData(JSONObject data) {
    	if (keys == null || keyTypes == null) {
    		Log.e(TAG, "没有配置相应json数据的key");
    		return data;
    	}
    	String[] keySplit = keys.split(",");
    	String[] typeSplit = keyTypes.split(",");
    	if (keySplit.length != typeSplit.length) {
    		Log.e(TAG, "key与对应的type个数不匹配");
    		return null;
    	}
    	JSONArray jsonArray = null;
    	JSONObject realData = null;
    	try {
    		StringBuffer axisIndex = new StringBuffer();
    		for (int i = 0; i < keySplit.length; i++) {
				if (KEY_TYPE_JSONARRAY.equals(typeSplit[i])) {
					StringBuffer numBuffer = new StringBuffer();
					jsonArray = data.getJSONArray(keySplit[i]);
					for (int j = 0; j < jsonArray.length(); j++) {
						realData = jsonArray.getJSONObject(j);
						Iterator<String> iterator = realData.keys();
						if (iterator.hasNext()) {
							// Each value must be a JSON integer because of the Integer cast, and
							// dataScale must be an integer string. The division itself is done in
							// double.
							numBuffer.append(((Integer)realData.get((String) iterator.next())).doubleValue() / Integer.parseInt(dataScale));
							numBuffer.append(",");
							axisIndex.append(j + 1);
							axisIndex.append(",");
						}
					}
					if (numBuffer.length() > 1 && axisIndex.length() > 1 ) {
						data.put(keySplit[i], numBuffer.deleteCharAt(numBuffer.length() - 1).toString());
						// The closing ';' ends this array's group of positions, so two arrays
						// yield "1,2;1,2,3;", one group per series.
						axisIndex.replace(axisIndex.length() - 1, axisIndex.length(), ";");
					}
				}else if (KEY_TYPE_CUSTOM.equals(typeSplit[i])) {
					// Removes only the final separator, giving "1,2;1,2,3" in the example above.
					if (axisIndex.length() > 1) {
						axisIndex.deleteCharAt(axisIndex.length() - 1);
					}
					data.put(keySplit[i], axisIndex.toString());
				}
			}
    	} catch (JSONException e) {
    		// Keys processed before the failure stay rewritten in the returned data.
    		Log.e(TAG, "服务器返回数据格式不正确:" + data.toString() );
    		e.printStackTrace();
    		return data;
    	}
		return data;
    }

    /**
     * request device data with specified data path
     * 
     * @param dataPath device server data address
     * @throws CloudWindowException
     */
    private void requestData(String dataPath, final String method) throws CloudWindowException {
        // Resolves the path, prefixes the server base address and sends the request on a new
        // thread. The HTTP call blocks inside HttpBlockRequest, so it must stay off the calling
        // thread. Drawing happens later, through mHandler.
        dataPath = ParserUtil.explainVariable(xmlContainer, dataPath);
        final String realUrl = Server.httpServer_V20 + dataPath;
        // Without a network connection only a toast is shown, and no chart is built or updated.
        if (!NetworkUtil.isNetworkAvailable(Global.context)) {
            ViewUtil.showToast(ResourceIds.string.tip_network_unavailable);
            return;
        }
        new Thread() {
            @Override
			public void run() {
				HttpBlockRequest request = new HttpBlockRequest(realUrl, method, makeJsonParam());
                HttpHelper.sendRequest(request);
                if (request.isSuccess()) {
                    Log.i(TAG, "Request data ok");
					// data is replaced on the worker thread before the message is posted, so the
					// handler reads the new reply.
					data = parseData(request.getData());
                    // The message is posted before operaValue and the callback are set, all on
                    // this worker thread.
                    mHandler.sendEmptyMessage(SUCCESS);
                    /** 请求数据成功完毕之后将圆形成功对应的状态码给相应的值 **/
                    operaValue = "1";
                    // The callback runs only when the view has a name.
                    if(!TextUtils.isEmpty(name)){
                    	ActionUtil.performAction(xmlContainer, callback, name);
                    }
                } else {
                    Log.i(TAG, "Request data fail" + request.getError());
                    /** 请求数据失败之后将圆形成功对应的状态码给相应的值 **/
                    operaValue = "0";
                    ActionUtil.showToast(ViewUtil.getString(ResourceIds.string.tip_server_unconnect));
                }
            };
        }.start();
    }
    
    /**
     * Copies titles, text sizes, margins, axis ranges, grid, labels, pan, zoom and legend options
     * from the string fields onto renderer. Titles and axis bounds may hold expressions, which are
     * evaluated through ParserUtil.calcExpress.
     */
    private void setChartSettings(XYMultipleSeriesRenderer renderer) {
        if (title != null) {
        	renderer.setChartTitle(ParserUtil.calcExpress(xmlContainer, title, 0, null));
        }
        // Text sizes are scaled to the screen width by xmlContainer.
        renderer.setChartTitleTextSize(xmlContainer.scaleWidth(titleTextSize));
        renderer.setAxisTitleTextSize(xmlContainer.scaleWidth(axisTitleTextSize));
        if (xTitle != null) {
            renderer.setXTitle(ParserUtil.calcExpress(xmlContainer, xTitle, 0, null));
        }
        if (yTitle != null) {
            renderer.setYTitle(ParserUtil.calcExpress(xmlContainer, yTitle, 0, null));
        }
        if (margin != null) {
            String [] marginSplit = margin.split(",");
            if (marginSplit.length == 4) {
				int [] marginInt = new int[4];
				for (int i = 0; i < 4; i++) {
					marginInt[i] = Integer.parseInt(marginSplit[i]);
				}
				renderer.setMargins(marginInt);
			}
        }
        /** 边缘背景颜色 **/
        if(marginColor != null)
        	renderer.setMarginsColor(Color.parseColor(marginColor));

        /* xAxisMin,xAxisMax,yAxisMin,yAxisMax */
        try {
        	/** 坐标值中带表达式，在这里解析 **/
        	renderer.setXAxisMin(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(xAxisMin), 0, null)));
			renderer.setXAxisMax(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(xAxisMax), 0, null)));
			renderer.setYAxisMin(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(yAxisMin), 0, null)));
            // The axis bounds first resolve [key] references against data, so a bound can come
            // from the server reply.
            if (!TextUtils.isEmpty(yAxisMax)) {
            	double max = Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(yAxisMax), 0, null));
            	// While updating, the maximum can only grow. Example: with a current maximum of 80
            	// and a configured value of 50, the axis stays at 80.
            	if(!updating || max > renderer.getYAxisMax()){
            		renderer.setYAxisMax(max);
            	}
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if ("bar".equals(type)) {
            renderer.setBarSpacing(Double.parseDouble(space));
        }
        renderer.setPanEnabled(Boolean.parseBoolean(moveHorizontal), Boolean.parseBoolean(moveVertical));
        renderer.setZoomEnabled(Boolean.parseBoolean(zoomEnabledX), Boolean.parseBoolean(zoomEnabledY));
        renderer.setShowGrid(Boolean.parseBoolean(showGrid));
        renderer.setGridColor(Color.parseColor(gridColor));
        renderer.setShowGridX(Boolean.parseBoolean(showXGrid));
        renderer.setShowGridY(Boolean.parseBoolean(showYGrid));
        // Text labels replace the numeric x labels and sit at x = 1..n, which matches the 1-based
        // indices produced by parseData. A leading '@' is looked up as localized text, and the
        // field keeps the resolved text.
        if(xTextLabels != null){
        	if (xTextLabels.startsWith("@")) {
        		xTextLabels = DeviceResources.getLocalizedText(xmlContainer.getDevice(), xTextLabels);
        	}
			// A failed lookup stops here, so none of the later settings in this method are
			// applied.
			if (xTextLabels == null) {
				Log.e(TAG, "init ChartView fail, please check your xml setting!");
				return;
			}
			String [] xTextLabelsSplit = xTextLabels.split(","); 
			renderer.setXLabels(0);
			for (int i = 0; i < xTextLabelsSplit.length; i++) {
				renderer.addXTextLabel(i + 1, xTextLabelsSplit[i]);
			}
        }
        if (xLabelNum != null ) {
			renderer.setXLabels(Integer.parseInt(xLabelNum));
		}
        if (yLabelNum != null ) {
        	renderer.setYLabels(Integer.parseInt(yLabelNum));
        }
        
        renderer.setXLabelsColor(Color.parseColor(xLabelsColor));
        renderer.setYLabelsColor(0, Color.parseColor(yLabelsColor));

        renderer.setXLabelsAlign("right".equals(xLabelsAlign) ? Paint.Align.RIGHT : "left".equals(xLabelsAlign) ? Paint.Align.LEFT : Paint.Align.CENTER);
        renderer.setYLabelsAlign("right".equals(yLabelsAlign) ? Paint.Align.RIGHT : "left".equals(yLabelsAlign) ? Paint.Align.LEFT : Paint.Align.CENTER);
        // A single value is repeated into all four pan limits; four values are used in the
        // library's minX, maxX, minY, maxY order; any other count is only logged.
        if (moveLimits != null) {
        	String [] limString = moveLimits.split(",");
        	if(limString.length == 1){
        		double value = Double.parseDouble(limString[0]);
        		renderer.setPanLimits(new double[] { value, value, value, value });
        	}else if (limString.length == 4) {
        		renderer.setPanLimits(new double[] { Double.parseDouble(limString[0]), Double.parseDouble(limString[1]), 
        				Double.parseDouble(limString[2]), Double.parseDouble(limString[3]) });
			}else{
				Log.e(TAG, "moveLimits setting error");
			}
        }
        renderer.setZoomRate(Float.parseFloat(zoomRate));
        renderer.setShowAxes(Boolean.parseBoolean(showAxes));
        renderer.setAxesColor(Color.parseColor(axesColor));
        renderer.setLabelsTextSize(xmlContainer.scaleWidth(labelsTextSize));
        renderer.setLabelsColor(Color.parseColor(labelsColor));
        renderer.setShowLegend(Boolean.parseBoolean(showSeriesName));//是否显示图例
        renderer.setFitLegend(Boolean.parseBoolean(fitLegend));
    }

    /**
     * Built with the default constructor, so it runs messages on the looper of the thread that
     * creates this view. init and updateChart therefore run there, never on the request thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SUCCESS:
                // refresh is set by refresh(); otherwise the reply builds the chart through init.
                if(refresh){
                	updateChart();
                }else{
                	init();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Adds the values currently resolved from data to the existing chart. Line points are added
     * without clearing, and any other type is rebuilt as bars.
     */
    private void updateChart() {
		if ("line".equals(type)) {
			String xSeriesValue = xValues;
			String ySeriesValue = yValues;
			xSeriesValue = ParserUtil.explainVariable(xmlContainer, getRealValue(xSeriesValue));
			ySeriesValue = ParserUtil.explainVariable(xmlContainer, getRealValue(ySeriesValue));
			updateLineChart(xSeriesValue, ySeriesValue, false);
		} else {
			String yValue = values;
			yValue = ParserUtil.explainVariable(xmlContainer, getRealValue(yValue));
			updateBarChart(yValue);
		}
	}

	private boolean refresh = false;

	/**
	 * Once called, every later reply updates the existing chart instead of running init, because
	 * the flag is never cleared.
	 */
	public void refresh() {
    	refresh = true;
		try {
			requestData(url, method);
		} catch (CloudWindowException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Refills mDataSet from value, which uses the same ';'-group and ',' format as values, then
     * repaints. Requires init to have built the chart.
     */
    public void updateBarChart(String value) {
    	int bar = Integer.parseInt(series);
    	for (int i = 0; i < bar; i++) {
    		mDataSet.removeSeries(i);
		}
		addData2BarDataSet(mDataSet, value);
		mChartView.repaint();
	}

	/**
	 * Returns the reply as rewritten by parseData, or null before the first successful request.
	 */
	@Override
    public JSONObject getData() {
        return data;
    }
	
	public void removeData() {
	}
	
	/**
	 * Replaces every series with a single point at (0,0) by clearing it, removing it and adding it
	 * again at the end. Going through all series in order keeps their order: [A,B,C] becomes
	 * [B,C,A], then [C,A,B], then [A,B,C]. It then restores the configured axis bounds and adds
	 * the current data again.
	 */
	public void reset(){
		XYSeries[] series = mDataSet.getSeries();
		for (int i = 0; i < series.length; i++) {
			series[i].clear();
			mDataSet.removeSeries(series[i]);
			series[i].add(0, 0);
			mDataSet.addSeries(series[i]);
		}
		// These bounds are expanded with explainVariable rather than calcExpress, so they must
		// resolve to plain numbers.
		mRenderer.setXAxisMin(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(xAxisMin))));
    	mRenderer.setXAxisMax(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(xAxisMax))));
    	mRenderer.setYAxisMin(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(yAxisMin))));
		mRenderer.setYAxisMax(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(yAxisMax))));
		
		updateChart();
	}
	
	public String getType() {
        return type;
    }
    
    /**
     * A value starting with '#' is parsed as a color; anything else is loaded as an image through
     * loadImg. Does nothing until the chart exists.
     */
    @Override
    public void setBkImg(String filePath, boolean editorPreview) {
    	if(mChartView == null){
    		return;
    	}
		if (filePath.startsWith("#")) {
			int color = Color.parseColor(filePath);
			mChartView.setBackgroundColor(color);
			return;
		} else {
			Drawable drawable = loadImg(filePath);
			ViewUtil.setBackgroundCompatible(mChartView, drawable);
		}
    }
    
    /** 
     * X轴最小刻度值
     * @param xAxisNum 
     */
    public void setXAxisMin(double xAxisNum) {
    	mRenderer.setXAxisMin(xAxisNum);
    }
    
    /** 
     * X轴最大刻度值
     * @param xAxisNum 
     */
    public void setXAxisMax(double xAxisNum) {
    	mRenderer.setXAxisMax(xAxisNum);
    }
    
    /**
     * Called from addData2BarDataSet during init, so mRenderer must already be assigned.
     */
    public void setYAxisMax(double yAxisNum) {
    	mRenderer.setYAxisMax(yAxisNum);
    }

    /**
     * Replaces the x text labels with the comma-separated list, placing them at x = 1..n with
     * numeric labels hidden, then repaints.
     */
    public void setXtextLabels(String xLables) {
    	String [] xLablesSplit = xLables.split(",");
    	mRenderer.clearXTextLabels();
    	mRenderer.setXLabels(0);
		for (int i = 0; i < xLablesSplit.length; i++) {
			mRenderer.addXTextLabel(i + 1, xLablesSplit[i]);
		}
		mChartView.repaint();
    }

	/**
	 * Adds one point to the series at lineIndex; the index must be below the number of series.
	 */
	public void updateLineChart(int lineIndex, double x, double y){
		mDataSet.getSeriesAt(lineIndex).add(x, y);
		mChartView.repaint();
	}

	/**
	 * Adds the ';'-grouped points to the first series groups, optionally clearing each series
	 * first, and widens the y-axis to fit the new values. A count mismatch or non-numeric entry
	 * stops at that group without repainting, and earlier groups keep the points already added.
	 */
	public void updateLineChart(String xValue, String yValue, boolean isClear){
		int seriesNum = Integer.parseInt(series);
		String [] xValueSplit = xValue.split(";");
		String [] yValueSplit = yValue.split(";");
		for (int i = 0; i < seriesNum; i++) {
			XYSeries xySeries = mDataSet.getSeriesAt(i);
			if(isClear)
			xySeries.clear();
			String[] xSplit = xValueSplit[i].split(",");
			String[] ySplit = yValueSplit[i].split(",");
			if(xSplit.length != ySplit.length){
				Log.e(TAG, "xValue=" + xValue + "  yValue=" + yValue + "，x轴y轴坐标个数不相等，无法渲染曲线" );
				return;
			}
			for (int j = 0; j < xSplit.length; j++) {
				if(ViewUtil.isDigit(xSplit[j]) && ViewUtil.isDigit(ySplit[j])){
					xySeries.add(Double.parseDouble(xSplit[j]), Double.parseDouble(ySplit[j]));
				}else{
					Log.e(TAG, "数据格式错误：图表控件只能处理数字数据。 xValue=" + xValue + "  yValue=" + yValue);
					return ;
				}
			}
			// 按数值排序以取得最小值和最大值
			double[] ySorted = new double[ySplit.length];
			for (int j = 0; j < ySplit.length; j++) {
				ySorted[j] = Double.parseDouble(ySplit[j]);
			}
			// After sorting, the first entry is the smallest y value and the last is the largest.
			Arrays.sort(ySorted);
			double minValue = ySorted[0];
			// The y-axis only widens. Example: values "5,-3,8" with a range of 0..10 move the
			// minimum to -3, while 8 leaves the maximum at 10. If the new minimum equals the
			// current x-axis minimum, it is raised by 0.01 before being set.
			if(minValue < mRenderer.getYAxisMin()){
				if(minValue == mRenderer.getXAxisMin()){
					minValue = minValue + 0.01;
				}
				mRenderer.setYAxisMin(minValue);
			}
			if(ySorted[ySorted.length - 1] > mRenderer.getYAxisMax()){
				mRenderer.setYAxisMax(ySorted[ySorted.length - 1]);
			}
		}
		mChartView.repaint();
	}
    
    /**
     * Read by setChartSettings to decide whether a lower configured y maximum may replace the
     * current one.
     */
    public void setUpdating(boolean update){
    	this.updating = update;
    }
    
    public void setMethod(String method) {
		this.method = method;
	}
    
    public void setUrl(String url) {
    	this.url = url;
	}
    
    public XYMultipleSeriesRenderer getmRenderer() {
		return mRenderer;
	}
    
    public double getXAxisMax(){
    	return mRenderer.getXAxisMax();
    }
    
    public double getYAxisMax(){
    	return mRenderer.getYAxisMax();
    }
    
    public void setCallback(Condition callback) {
		this.callback = callback;
	}
    
    /**
     * With a url, the chart is drawn only after the request succeeds; without one, it is built at
     * once from the configured values.
     */
    @Override
    public void show() {
    	if (url != null) {
			try {
				requestData(ParserUtil.explainVariable(xmlContainer, url), method);
			} catch (CloudWindowException e) {
				e.printStackTrace();
			}
		}else{
			init();
		}
    }
}
