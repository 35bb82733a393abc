/*
 * Fetches one message with GET /message/{id} and maps the reply into a KeyValueItem: title becomes
 * the key, content the value and time the hint. The item is posted with code 9030, and failure or
 * timeout both post 9031 with error.
 */
package com.garrevan.lib.request.common;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.lib.device.KeyValueItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详情请求
 */
public class MessageDetailRequest extends BaseRequest
{
	public static final String TAG = "c";

	/**
	 * 消息详情请求
	 * @param messageId 消息标识
	 */
	public MessageDetailRequest(String messageId)
	{
		super();
		
		method = "GET";
		this.url = "/message/"+messageId;
	}

	@Override
	protected void onSuccess(JSONObject jObj) throws JSONException
	{
		KeyValueItem item = new KeyValueItem();
		// optString turns missing fields into empty strings, so an item is sent even for a sparse
		// reply.
		item.setKey(jObj.optString("title"));
		item.setValue(jObj.optString("content"));
		item.setHint(jObj.optString("time"));
		BaseHandler.sendMsg(9030, item);
	}

	@Override
	protected void onFail()
	{
		BaseHandler.sendMsg(9031, error);
	}

	@Override
	protected void onTimeout()
	{
		BaseHandler.sendMsg(9031, error);
	}
}
