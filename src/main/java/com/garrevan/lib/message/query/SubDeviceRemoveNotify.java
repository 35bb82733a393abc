/*
 * Handles a gateway's notice that sub-devices were removed. devs is a list of device ids; each one
 * is removed from DeviceManager and posted with 3003.
 */
package com.garrevan.lib.message.query;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.Log;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceRemoveNotify extends CommandMessage {
	
	/** 日志打印标签 */
	private final String logTag = SubDeviceRemoveNotify.class.getSimpleName();
	protected String pid = null;

	@Override
	public boolean handle(JSONObject data0) throws JSONException {

		if (!data0.has("devs")) {
			Log.e(logTag, "删除子设备通知，数据格式错误");
			return false;
		}
		
		JSONArray devs = data0.getJSONArray("devs");
		for (int i = 0; i < devs.length(); i++) {
			// Entries must be strings. Otherwise the cast throws ClassCastException and any later
			// ids are not removed.
			DeviceManager.getInstance().removeDevice((String)devs.get(i));
			BaseHandler.sendMsg(3003, devs.get(i));
		}
		return true;
	}
}
