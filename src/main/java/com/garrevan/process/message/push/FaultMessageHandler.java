/*
 * Forwards a pushed fault JSON object to the app's message receiver as a msgFault broadcast, after
 * deciding whether this copy of the fault should be kept. The sender in "from" is looked up among
 * the manager's connections. When that device has an authenticated connection, a copy flagged by
 * the inherited isWan field is dropped. A local copy arriving from an old-style connection has its
 * fids rewritten first.
 */
package com.garrevan.process.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.process.ConnectionManager;
import com.garrevan.process.LoginSession;
import com.garrevan.process.message.JsonMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:故障消息处理<br>
 */
public class FaultMessageHandler extends JsonMessage {

	public final static String logTag = "b";

	@Override
	public boolean checkJson(JSONObject json) throws JSONException
	{
		if(json == null){
			Log.e(logTag, "Fault消息返回的Json数据为空.");
	    	return false;
		}
		
		String deviceId = json.optString("from");
		Connection conn = ConnectionManager.getInstance().findConnection(deviceId);
		if(conn != null && conn.isAuthenticated()){//代表当前是局域网，处理该短消息
			// Returning true marks the server copy as handled without a broadcast, so only the LAN
			// copy reaches the receiver.
			if(isWan){
				Log.i(logTag, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
				return true;
			}else{
				if(conn.isOld()) {
					Log.i(logTag, "消息来自设备，处理该消息！");
					String fids = json.optString("fids");
					if(fids != null){
						// Each comma-separated id is copied as-is between brackets. For example,
						// "3,7" becomes the text [3,7], which is parsed into a two-element
						// JSONArray that replaces the original string.
						String[] id = fids.split(",");
						StringBuilder fidsNew = new StringBuilder();
						fidsNew.append("[");
						for (int i = 0; i < id.length; i++) {
							fidsNew.append(id[i]);
							if(i < id.length - 1){
								fidsNew.append(",");
							}
						}
						fidsNew.append("]");
						json.put("fids", new JSONArray(fidsNew.toString()));
					}
				}
			}
		}
		
		// The broadcast carries the possibly rewritten JSON, the current user's id and a
		// live-message flag.
		if (Global.context != null) {
			Intent intent=new Intent();
			intent.setComponent(new ComponentName(Global.context.getPackageName(), 
					AppConfig.MSG_RECEIVER_NAME));
			intent.setAction("msgFault");
			intent.putExtra("msgDetailInfo", json.toString());
			intent.putExtra("userId", LoginSession.currentUser.getUid());
			intent.putExtra("isOfflineMsg", false);
			
			Global.context.sendBroadcast(intent, AppConfig.PERMISSION_SEND_MSG);
		}
		
		return true;
	}

}
