/*
 * Runs one database operation per perform call on a background thread, picking add, delete, update
 * or the default query from method, and exposes the parsed reply through getData and a "1"/"0"
 * status through getValue. Add and update build a JSON object by pairing column names in params
 * with resolved values, delete resolves tid, and query resolves values. After a non-null reply,
 * data and value are set before the callback condition is fired, so the callback can read them.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.Log;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseOperAction extends BaseAction implements DataProvider {
	private static final String TAG = "DatabaseOperAction";

	private String method = "query";// 操作表数据，如：add、delete、update、query,默认query

	private String table;// 表名
	private String params;// 数据库字段名序列，用逗号分隔，顺序与values参数对应
	private String values;// 数据库字段值序列，用逗号分隔
	private String tid; // 数据id

	private JSONObject data;
	private Condition callbackCondition;// 回调条件

	private String makeJsonParam(XmlContainer container, Object... args) {
		if (params != null && values != null) {
			// 例子：表格名 对应参数值 test表(id:1,name:test1)
			/*
			 * <databaseOper method="add" name="testInfoAddAction" table="test"
			 * params="id,name"
			 * values="$$dbId$$.text,$$dbName$$.text"></databaseOper>
			 */
			String realValue = getRealValue(container, values, "0", "down", args);
			String param = ParserUtil.explainVariable(container, realValue);
			String paramSrt[] = params.split(",");
			// The split limit equals the column count, so the last column gets any extra commas;
			// with params "id,name" and resolved "1,a,b", id gets "1" and name gets "a,b".
			String valuesStr[] = param.split(",", paramSrt.length);
			StringBuffer paramsb = new StringBuffer("{");
			if (paramSrt.length >= valuesStr.length) {
				for (int i = 0; i < valuesStr.length; i++) {
					// 字段值按JSON字符串转义，避免引号等字符破坏结构
					paramsb.append(paramSrt[i]).append(":").append(JSONObject.quote(valuesStr[i])).append(",");
				}
				// When values run short, only the next column is added, with an empty string; with
				// "id,name,age" and "1", the object holds id and name, and age is left out.
				if (paramSrt.length > valuesStr.length) {
					int i = valuesStr.length;
					paramsb.append(paramSrt[i]).append(":").append("'").append("").append("',");
				}
			}

			// Removes the trailing comma; keys stay unquoted, which org.json's lenient parser
			// accepts.
			paramsb.deleteCharAt(paramsb.length() - 1);
			paramsb.append("}");

			return paramsb.toString();
		}
		return null;
	}

	@Override
	public JSONObject getData() {
		return data;
	}

	@Override
	public String getValue() {
		// Stays "0" until a request's reply carries code 0.
		if (this.value == null) {
			return "0";
		}
		return value;
	}

	private void requestData(final XmlContainer container, String area, final Object... args) {
		// The worker thread writes data and value after perform has already returned, so callers
		// learn the result through the callback.
		new Thread() {

			@Override
			public void run() {

				String jsonStr = null;
				try {
					if ("add".equals(method)) {
						JSONObject json = new JSONObject(makeJsonParam(container, args));
						jsonStr = DBUtil.instance().addCommonData(json);

					} else if ("delete".equals(method)) {
						// 删除一个数据
						String dataId = getRealValue(container, tid, "0", "down", args);
						Log.i(TAG, "delete data ID=" + dataId);
						jsonStr = DBUtil.instance().delCommonData(dataId);
					} else if ("update".equals(method)) {
						JSONObject json = new JSONObject(makeJsonParam(container, args));
						jsonStr = DBUtil.instance().updateCommonData(json);

					} else {
						// 查询特定参数值数据内容
						String realValue = getRealValue(container, values, "0", "down", args);
						jsonStr = DBUtil.instance().queryFirstCommonData(realValue, null, null);
					}

					if (jsonStr != null) {
						data = new JSONObject(jsonStr);
						// A reply without a "code" field throws JSONException, which is caught
						// below, so no callback fires.
						if (data.getInt("code") == 0) {
							value = "1";
							Log.i(TAG, method + " data ok");
						} else {
							value = "0";
							Log.i(TAG, method + " data fail");
						}
						ActionUtil.performAction(container, callbackCondition, name);
					} else {
						Log.e(TAG, method + " data error");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	@Override
	public boolean perform(final XmlContainer container, Context context, final Object... args) {
		// Always reports success at once; the real outcome is the value seen by the callback.
		requestData(container, table, args);
		return true;
	}

	public void removeData() {

	}

	public void setCallbackCondition(Condition callbackCondition) {
		this.callbackCondition = callbackCondition;
	}

}
