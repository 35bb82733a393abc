/*
 * Marks a device offline from a status push. The "did" key names the sender, an optional "sid"
 * overrides which device id is marked, and isWan is passed through. If no sender id is known, it
 * returns false and changes nothing.
 */
package com.garrevan.lib.message.status;

import android.text.TextUtils;

import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备离线通知消息
 */
public class DeviceOfflineMessage extends CommandMessage
{
	public DeviceOfflineMessage()
	{
		super();
	}

	@Override
	public boolean handle(JSONObject jObj) throws JSONException
	{
		if(jObj.has("did"))
			from = jObj.getString("did");

		if(!TextUtils.isEmpty(from))
		{
			String did = from;
			if(jObj.has("sid"))
				did = jObj.getString("sid");
			
			//设置为离线
			DeviceManager.getInstance().setDeviceOffline(did, isWan);
			return true;
		}
		
		return false;
	}
}
