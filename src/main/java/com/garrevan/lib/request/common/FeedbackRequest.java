/*
 * Builds a POST feedback request in one of two forms. The three-argument constructor targets
 * /feedback/{appId}, and the four-argument one targets /device/feedback/{model}. getContent picks
 * the JSON body from model and the optional reporter fields. Success reports 1023 to BaseHandler,
 * and failure or timeout reports 1024 carrying error.
 */
package com.garrevan.lib.request.common;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈请求
 */
public class FeedbackRequest extends BaseRequest
{
	public static final String TAG = "b";
	
	private String content;
	private String contact;

	//设备故障上报信息
	private String appId;
	private String model;
	private String name;
	private String email;
	private String address;
	
	/**
	 * 反馈统一接口
	 */
	public FeedbackRequest(String appId, String content, String contact)
	{
		super();

		this.appId = appId;
		this.content = content;
		this.contact = contact;
		
		method = "POST";
		this.url = "/feedback/" + appId;
	}
	
	/**
	 * 设备反馈接口
	 */
	public FeedbackRequest(String appId, String model, String content, String contact)
	{
		super();

		this.appId = appId;
		this.model = model;
		this.content = content;
		this.contact = contact;
		
		method = "POST";
		this.url = "/device/feedback/" + model;
	}

	@Override
	public String getContent()
	{
		//无型号时使用统一反馈接口
		if(TextUtils.isEmpty(model))
		{
			return Util.getJsonString(new String[]{"content","contact"}, new Object[]{content,contact});
		}
		else
		{
			// The seven-key body needs name, email and address all non-null. If any one is null,
			// for example name, only appId, model, content and contact are sent.
			if(name != null && email != null && address != null)
			{
				return Util.getJsonString(new String[]{"appId", "model", "content", "contact", "name", "email", "address"}, new Object[]{appId,model,content,contact,name,email,address});
			}
			else
				return Util.getJsonString(new String[]{"appId", "model", "content", "contact"}, new Object[]{appId,model,content,contact});
		}
	}
	
	@Override
	protected void onFail()
	{
		BaseHandler.sendMsg(1024,error);
	}
	
	@Override
	protected void onSuccess(JSONObject jObj) throws JSONException
	{
		BaseHandler.sendMsg(1023);
	}
	
	@Override
	protected void onTimeout()
	{
		BaseHandler.sendMsg(1024,error);
	}
}
