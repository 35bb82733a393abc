/*
 * GET for a device's food list; the whole response object goes to BaseHandler on success and the
 * error text on failure or timeout.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 冰箱食物列表（data[]{createTime,name,expires,icon|iconData}）→ 10007，失败 10008
 */
public class FoodListRequest extends BaseRequest {
	public FoodListRequest(String did) {
		this.method = "GET";
		this.url = "/food/" + did;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10007, response);
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10008, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
