/*
 * GET for a message's content file; the saved file name or the error text is posted through
 * BaseHandler, and timeouts are reported as failures.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 留言板：下载留言内容文件到 SOFT_PATH → 10016（文件名），失败 10017
 */
public class MsgDetailRequest extends BaseRequest {
	public MsgDetailRequest(String msgId) {
		this.method = "GET";
		this.url = "/leaveMsg/" + msgId + "/file";
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10016, response.optString("fileName"));
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10017, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
