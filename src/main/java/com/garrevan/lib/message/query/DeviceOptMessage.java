/*
 * Sends key/value operations to one device and applies the device's reply to its cached state and
 * views. The constructor resolves the device. A sub-device is addressed through its parent (to is
 * the parent id, sid its own id), while devId names the device itself. Keys and values come as
 * parallel arrays or comma-separated strings, and getJson pairs them by index. On success the
 * reply is reshaped into an as object, stored on the device and broadcast. On failure or timeout
 * the dialog is closed, a dialog message is posted if showDialog is set, and the sent keys are
 * marked as failed.
 */
package com.garrevan.lib.message.query;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOptMessage extends CommandMessage {

	private static final String TAG = "g";
	private Device device;
	private String[] keys = null;
	private String[] values = null;
	private String devId = null;
	private String keyString = null;
	private String valueString = null;
	private boolean showDialog = false;
	private Integer dialogArg = -1;

	public DeviceOptMessage(String did) {
		// Uses the same id scheme as the base constructor. An unknown did leaves to, sid and devId
		// null.
		this.mid = Global.nid() + (int) (Math.random() * 100);
		this.cmd = "opt";
		device = DeviceManager.getInstance().findDevice(did);
		if (device != null){
			if(device.isSubDevice()){   //子设备
				this.to = device.getPid();   //to使用pid，sid使用子设备id
				this.sid = device.getId();
			}else{
				this.to = device.getId();
			}
			this.devId = device.getId();
		}
	}

	public String getKeyString() {
		return keyString;
	}

	public void setKeyString(String keyString) {
		this.keyString = keyString;
		if (keyString != null) {
			// split drops trailing empty entries, so "a,b," gives two keys. Entries must line up
			// one for one with the value string.
			String[] keys = keyString.split(",");
			this.keys = keys;
		}
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
		if (valueString != null) {
			String[] values = valueString.split(",");
			this.values = values;
		}
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String getDevId(){
		return devId;
	}
	
	@Override
	public String getJson() {
		String json = null;
		// If either array is missing, or their lengths differ, no payload is built and null is
		// returned.
		if(keys != null && values != null){
			if (keys.length != values.length)
				return null;
			// An older device on the LAN takes only one pair: keys[0] and values[0] go out as dvid
			// and value. Example: keys [p,q] and values [1,0] send dvid p, value 1.
			if (device != null && device.isOld()
					&& device.isLanOnline()) {
				json = Util.getJsonString(new String[] { "to", "cmd", "mid", "dvid", "value" }, new Object[] { to, cmd, mid, keys[0], values[0] });
			} else {
				try {
					// Otherwise all pairs go into one as object; if a key repeats, its last value
					// wins.
					JSONObject as = new JSONObject();
					for(int i=0;i<keys.length;i++){
						as.put(keys[i], values[i]);
					}
					json = Util.getJsonString(new String[] { "to", "sid", "cmd", "mid", "as" }, new Object[] { to, sid, cmd, mid, as });
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return json;
	}

	@Override
	public boolean handle(byte[] json, byte[] flag) {
		return true;
	}

	@Override
	protected void onFail() {
		ActionUtil.closeDialog();
		ActionUtil.showResponse(this.error);
		if (showDialog)
			BaseHandler.sendMsg(2052, dialogArg);
		Device dev = DeviceManager.getInstance().findDevice(devId);
		if (dev == null)
			return ;
		DeviceViewManager.refreshFailedDvids(devId, keys);
	}

	@Override
	protected void onSuccess(JSONObject data) throws JSONException {
		// The reply's sid, when present, replaces from, because sub-devices are stored under their
		// own id.
		devId = data.optString("from");  //from为主设备id
		if(data.has("sid")){
			devId=data.getString("sid");  //子设备使用sid作为主键
		}
		
		Device dev = DeviceManager.getInstance().findDevice(devId);
		if(dev == null){
			return;  
		}else if(dev.isOld() && !isWan && data.has("values")){
			JSONObject as = new JSONObject();
			JSONArray values;
			JSONObject asc;
			values = data.getJSONArray("values");
			for(int i = 0;i<values.length();i++){
				asc = (JSONObject) values.get(i);
				as.put(asc.getString("dvid"), asc.getString("value"));
			}
			data.remove("values");
			data.put("as", as);
		}
		
		// A reply with neither as nor asc is treated as a failure.
		if(!data.has("as") && !data.has("asc")){
			onFail();
			Log.e(TAG, "设备上报数据格式错误");
			return;
		}
		
		if (showDialog)
			BaseHandler.sendMsg(2051, dialogArg);
		// Status is stored before the WAN check, so a server reply still updates the cached device
		// even when the views are not refreshed.
		dev.updateStatus(data);
		// 消息来自服务器，但是当前设备在局域网上线，忽略该消息
		if (dev.isLanOnline() && isWan) {
			Log.i(TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
			return;
		}

		// 针对16A插座的特殊处理
		if (ViewUtil.is16ASocketType(dev)) {
			DeviceUtil.applyIrConfig(dev, data.optJSONObject("as"));
		}

		BaseHandler.sendMsg(2061, data.toString());
		DeviceViewManager.setDeviceValues(dev, data);
		DeviceViewManager.updateDeviceStatus(dev, data);
	}

	@Override
	public void timeout() {
		// Matches onFail, except that it posts 2053 instead of 2052 and shows no error text.
		ActionUtil.closeDialog();
		if (showDialog)
			BaseHandler.sendMsg(2053, dialogArg);
		Device dev = DeviceManager.getInstance().findDevice(devId);
		if (dev == null)
			return ;
		DeviceViewManager.refreshFailedDvids(devId, keys);
	}
}
