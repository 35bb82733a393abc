/*
 * Handles an OTA status push. It reads from, status, percent and type from the JSON, where optInt
 * gives 0 for any missing number. If a matching device exists, the values are stored on it. The
 * message always posts itself to BaseHandler with code 9009, even when no device matches.
 */
package com.garrevan.lib.message.channel;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Device;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA状态消息
 */
public class OtaStatusMessage extends CommandMessage
{
	private int status;
	private int percent;
	private int otaType;
	
	
	public OtaStatusMessage(){
		super();
	}
	
	@Override
	public String getFrom()
	{
		return from;
	}
	public int getStatus()
	{
		return status;
	}
	public int getPercent()
	{
		return percent;
	}

	@Override
	public boolean handle(JSONObject jObj) throws JSONException
	{
		from = jObj.optString("from");
		status = jObj.optInt("status");
		percent = jObj.optInt("percent");
		otaType = jObj.optInt("type");
		Device device = DeviceManager.getInstance().findDevice(from);
		if(device != null){
			// The order is type, status, percent; UpdateMessage reads index 1 of this array as the
			// status.
			device.setOtaStatus(new JSONArray("["+otaType+","+status+","+percent+"]"));
		}
		BaseHandler.sendMsg(9009, this);
		return true;
	}
}
