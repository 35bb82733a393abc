/*
 * Marks a device online from a status push. "did" names the sender, an optional "sid" overrides
 * which device id is marked, and isWan is passed on. If no sender id is known, it returns false
 * and changes nothing.
 */
package com.garrevan.lib.message.status;

import android.text.TextUtils;

import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOnlineMessage extends CommandMessage
{
	public DeviceOnlineMessage()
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
			
			//设置为上线
			DeviceManager.getInstance().setDeviceOnline(did, isWan);
			return true;
		}
		
		return false;
	}
}
