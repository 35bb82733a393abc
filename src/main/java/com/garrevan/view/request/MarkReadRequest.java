/*
 * PUT that sets one message's read value; the reply object or the error text is posted through
 * BaseHandler, and a timeout counts as a failure.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 留言板：标记留言已读 → 10016，失败 10015
 */
public class MarkReadRequest extends BaseRequest {
	private String read;

	public MarkReadRequest(String msgId, String read) {
		this.method = "PUT";
		this.url = "/leaveMsg/" + msgId;
		this.read = read;
	}

	@Override
	public String getContent() {
		// Builds {"read":"<read>"} by concatenation, so read is always sent as a JSON string.
		return "{\"read\":\"" + read + "\"}";
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10016, response);
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10015, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
