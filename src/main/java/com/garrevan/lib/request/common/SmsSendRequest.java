/*
 * Asks the server to send a templated SMS by POSTing telephone and templateId as JSON to /sms/send
 * under Server.httpServer_V20. Only success reaches BaseHandler, with code 2086; failure and
 * timeout are only logged.
 */
package com.garrevan.lib.request.common;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信发送请求
 */
public class SmsSendRequest extends BaseRequest
{
	public static final String TAG = "d";

	private String telephone;
	private String templateId;
	
	public SmsSendRequest(String telephone,String templateId)
	{
		super();
		method = "POST";
		url = "/sms/send";
		this.telephone = telephone;
		this.templateId = templateId;
	}
	
	@Override
	public String getContent()
	{
		return Util.getJsonString(new String[]{"telephone","templateId"}, new Object[]{telephone,templateId});
	}
	
	@Override
	public String getUrl()
	{
		// The relative path is joined to the httpServer_V20 base here when the URL is requested.
		return Server.httpServer_V20+url;
	}
	
	@Override
	protected void onFail()
	{
		// No handler message is sent, so a caller waiting for 2086 gets no signal that the send
		// failed.
		Log.e(TAG,"SMS send request fail!");
	}
	
	@Override
	protected void onSuccess(JSONObject jObj) throws JSONException
	{
		Log.i(TAG,"SMS send request success!");

		BaseHandler.sendMsg(2086);
	}
	
	@Override
	protected void onTimeout()
	{
		Log.e(TAG,"SMS send request timeout!");
	}
}
