/*
 * Builds a "query" command for one device and applies the reply to it. The constructor resolves
 * the id once: a sub-device is addressed through its parent in `to` with its own id in `sid`, and
 * any other device through `to` alone. On success, a LAN reply from an old device is first
 * reshaped into the newer format. Then any sub-devices listed under "devs" are updated, and the
 * target's "as" state, menu activities, OTA and fault data are applied before handler messages are
 * posted. A failure, a reply without "as", or a timeout while `sendCount` is below 1 marks the
 * query as failed and posts a message.
 */
package com.garrevan.lib.message.query;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.TYPE;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.lib.util.FaultUtil;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDeviceMessage extends CommandMessage
{
	/**
	 * Set only in the constructor and read again in timeout; if the id is unknown it stays null,
	 * and `to` and `sid` stay unset.
	 */
	private Device device = null;
	private static final String TAG = "h";

	/**
	 * 设备状态查询，支持admin中子设备状态查询
	 * @param did 要查询的设备标识
	 */
	public QueryDeviceMessage(String did)
	{
		super();
		cmd = "query";
		needResend = true;
		
		//根据id查找真正需要进行查询的设备，可能是单品，也可能是master or admin
		device = DeviceManager.getInstance().findDevice(did);
		if(device != null){
			//子设备作为目标设备时，其所属admin的id不可省略
			if(device.isSubDevice()){
				to = device.getPid();
				sid = device.getId();
			}else{
				to = device.getId();
			}
		}
	}
	/**
	 * Prefers `sid` over `to`, so for a sub-device this returns the sub-device and not its parent;
	 * the lookup runs again on each reply.
	 */
	private Device getTargetDevice(){
		String did = to;
		if(sid != null){
			did = sid;
		}
		if(did != null){
			return DeviceManager.getInstance().findDevice(did);
		}
		return null;
	}
	/**
	 * 以Map数据格式更新设备状态
	 * @param device Device
	 * @param jObj JSONObject
	 * @throws JSONException
	 */
	private void updateDeviceStatus(Device device,JSONObject jObj)throws JSONException{

		//更新设备部分多值状态
		device.setStatus(jObj);
		if(jObj.has("acts")){
			//使用菜单中的活动信息
			ActionUtil.processMenuInfo(device,jObj.getJSONObject("acts"));
			// Removed after processing, so the JSON that onSuccess posts afterwards no longer
			// carries "acts".
			jObj.remove("acts");
		}

		// Callers make sure "as" exists: onSuccess returns early without it, and updateSubDevices
		// skips entries that lack it.
		JSONObject as = jObj.getJSONObject("as");
		if(as != null){
			//缺省状态补为"0"
			if(!as.has(String.valueOf(TYPE.DVID_MENU_STATUS))){
				as.put(String.valueOf(TYPE.DVID_MENU_STATUS), "0");
			}
		}

		//设备状态的视图化展现
		DeviceViewManager.setDeviceValues(device, jObj);
		DeviceViewManager.setDeviceStatus(device, jObj);
		
		//升级状态
		if(jObj.has("ota")){
			JSONArray ota = jObj.getJSONArray("ota");
			if(ota != null)
				device.setOtaStatus(ota);
		}
		
		//故障加载
		if(jObj.has("fids"))
		{
			//如果当前有故障，显示报错
			if(FaultUtil.loadFaults(device, isWan, jObj.optJSONArray("fids"), false).size() > 0){
				BaseHandler.sendMsg(9035,device.getId());
				BaseHandler.sendMsg(2082, jObj.toString());
				Log.i(TAG, "故障已从QueryDeviceMessage发送");
			}else{
				//当前无故障,清除之前故障信息
				ActionUtil.changeFaultInfo(device, "0","");
				device.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_ID), "0");
			}
		}else{
			//当前无故障,清除之前故障信息
			ActionUtil.changeFaultInfo(device, "0","");
			device.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_ID), "0");
		}

		//16A插座类型的额外处理
		if(ViewUtil.is16ASocketType(device)){
			// Receives the same "as" object that may have just gained the "0" menu-status default.
			DeviceUtil.applyIrConfig(device,as);
		}
	}
	/**
	 * 更新admin的子设备状态
	 * @param jObj JSONObject
	 * @throws JSONException
	 */
	private void updateSubDevices(JSONObject jObj)throws JSONException{
		if(!jObj.has("devs"))return;
		JSONArray devs = jObj.getJSONArray("devs");
		for(int i = 0;i<devs.length();i++){
			JSONObject dev = (JSONObject) devs.get(i);
			// Each entry needs "sid", "online" and "as"; entries with an unknown sid are skipped.
			if(!dev.has("sid") || !dev.has("online") || !dev.has("as")){
				continue;
			}
			Device subDevice = DeviceManager.getInstance().findDevice(dev.getString("sid"));
			if(subDevice == null)continue;
			//子设备在线状态改变
			boolean online = (dev.getInt("online") != 0);
			// When online, the sub-device is set online with true if its master isOnline and with
			// false if its master isLanOnline. With an unknown master, or one that is neither, its
			// online state is left unchanged. When offline, it is cleared for both flag values.
			if(online){
				//根据master当前状态更新子设备在线状态
				Device master = DeviceManager.getInstance().findDevice(subDevice.getPid());
				if(master != null){
					if(master.isOnline())
					{
						DeviceManager.getInstance().setDeviceOnline(subDevice.getId(), true);
					}
					if(master.isLanOnline())
					{
						DeviceManager.getInstance().setDeviceOnline(subDevice.getId(), false);	
					}
				}
			}else{
				DeviceManager.getInstance().setDeviceOffline(subDevice.getId(), false);
				DeviceManager.getInstance().setDeviceOffline(subDevice.getId(), true);
			}
			updateDeviceStatus(subDevice,dev);
		}
	}
	@Override
	protected void onFail()
	{
		Device device = getTargetDevice();
		if(device != null){
			device.setQueryFailed(true);
		}
		BaseHandler.sendMsg(2009);
	}
	
	@Override
	protected void onSuccess(JSONObject jObj) throws JSONException
	{
		Device device = getTargetDevice();
		if(device == null){
			return;
		}

		// A missing "wan" counts as 0, which gives false; updateDeviceStatus later passes this
		// value to loadFaults.
		isWan = (jObj.optInt("wan",0) == 1);
		
		// Reshapes an old device's LAN reply. For example, values [{"dvid":"1","value":"5"}]
		// becomes as {"1":"5"}, actsid and leftTime are renamed to id and left, and fids "3,7"
		// becomes the JSON array [3,7].
		if(device.isOld() && !isWan)
		{
			if(jObj.has("values"))
			{
				JSONObject as = new JSONObject();
				JSONArray valueList = jObj.getJSONArray("values");

				for(int i=0; i<valueList.length(); i++)
				{
					JSONObject object = (JSONObject)valueList.get(i);
					as.put(object.getString("dvid"), object.getString("value"));
				}

				jObj.remove("values");
				jObj.put("as", as);
				
				if(jObj.has("acts")){
					JSONObject acts = jObj.getJSONObject("acts");
					acts.put("id", acts.optString("actsid"));
					acts.put("left", acts.optString("leftTime"));
					
					acts.remove("actsid");
					acts.remove("leftTime");
				}
				
				String fids = jObj.optString("fids");
				if(!TextUtils.isEmpty(fids))
				{
					String[] fid = fids.split(",");
					StringBuilder sb = new StringBuilder();
					sb.append("[");
					for(int i=0; i<fid.length; i++)
					{
						// Parts are inserted unquoted, so they are parsed as JSON tokens and "3"
						// stays the number 3.
						sb.append(fid[i]);
						
						if(i < fid.length-1)
							sb.append(",");
					}
					sb.append("]");
					jObj.put("fids", new JSONArray(sb.toString()));
				}
			}
		}
		// Runs before the "as" check, so an admin reply with no "as" of its own still updates its
		// sub-devices.
		updateSubDevices(jObj);
		// Closed before the validity check, so the dialog closes on both valid and invalid
		// replies.
		ActionUtil.closeDialog();
		if(!jObj.has("as")){
			//无效的返回结果
			Log.e(TAG, "无效的查询结果返回.");
			device.setQueryFailed(true);
			BaseHandler.sendMsg(2009);
			return;
		}

		updateDeviceStatus(device,jObj);
		BaseHandler.sendMsg(2004);
		
		if(!device.isSubDevice() && !jObj.has("from"))
		{
			jObj.put("from", device.getId());
		}
		BaseHandler.sendMsg(2061, jObj.toString());
	}
	
	@Override
	public void timeout()
	{
		// Acts only while `sendCount` is below 1, and uses the device resolved in the constructor.
		if(sendCount < 1)
		{
			if(device != null){
				device.setQueryFailed(true);
			}
			//关闭状态查询对话框
			ActionUtil.closeDialog();
			BaseHandler.sendMsg(2010);
		}
	}
}
