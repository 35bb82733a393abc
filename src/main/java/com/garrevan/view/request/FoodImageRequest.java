/*
 * GET for a device's food photo, saved under the foodimg path; the file name or the error text is
 * posted through BaseHandler, and a timeout is reported as a failure.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 冰箱食物照片，存于 SOFT_PATH/foodimg → 10009（文件名），失败 10010
 */
public class FoodImageRequest extends BaseRequest {
	public FoodImageRequest(String did) {
		this.method = "GET";
		this.url = "/food/" + did + "/image";
		this.path = "foodimg";
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10009, response.optString("fileName"));
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10010, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
