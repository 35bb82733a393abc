/*
 * GET for one scene; the reply is posted as JSON text rather than as an object, and failures and
 * timeouts post the error.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 场景详情（data[]{name, ad{k:v}}）→ 10011（JSON 文本），失败 10012
 */
public class SceneDetailRequest extends BaseRequest {
	public SceneDetailRequest(String sid) {
		this.method = "GET";
		this.url = "/scene/" + sid;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10011, response.toString());
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10012, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
