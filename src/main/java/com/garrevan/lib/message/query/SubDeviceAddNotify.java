/*
 * Handles a gateway's notice that sub-devices have joined. Each entry in devs with a known model
 * is saved as a LAN-online device under the sending gateway. For each entry with an unknown model,
 * a device sync is requested instead.
 */
package com.garrevan.lib.message.query;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.view.container.DeviceTypeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceAddNotify extends CommandMessage {
	
	/** 日志打印标签 */
	private final String logTag = SubDeviceAddNotify.class.getSimpleName();
	
	@Override
	public boolean handle(JSONObject root) throws JSONException {
		if (!root.has("devs")) {
			Log.e(logTag, "网关子设备添加消息错误");
			return false;
		}

		JSONArray devs = root.getJSONArray("devs");
		for (int i = 0; i < devs.length(); i++) {
			JSONObject dev = devs.getJSONObject(i);
			String sid = dev.optString("sid");
			String model = dev.optString("model");
			String name = dev.optString("name");
			// Each known model saves a new Device with its parent set to from and posts 2007. An
			// unknown model posts 3014 and requests a full sync, once per such entry.
			if (DeviceTypeManager.getInstance().findByModelId(model) != null) {
				Device device = new Device();
				device.setPid(from);
				device.setId(sid);
				device.setLanOnline(true);
				device.setName(name);
				DeviceManager.getInstance().saveDevice(device);
				BaseHandler.sendMsg(2007);
			} else {
				Log.e(logTag, "发现新设备，但是该设备在APP端可能不能正常显示");
				BaseHandler.sendMsg(3014);
				RequestSender.requestDeviceSync();
			}
		}
		return true;
	}
}
