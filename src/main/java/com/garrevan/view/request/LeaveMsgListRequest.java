/*
 * Fetches one page of messages; page and count go straight into the query string, and the whole
 * response or the error text is posted through BaseHandler.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 留言板：按页取留言列表（data[]{id,ts,read,imgFileId,flag,users[]}）→ 10013，失败 10014
 */
public class LeaveMsgListRequest extends BaseRequest {
	public LeaveMsgListRequest(int page, int count) {
		this.method = "GET";
		this.url = "/leaveMsg?page=" + page + "&count=" + count;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10013, response);
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10014, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
