/*
 * Turns a pushed alarm JSON object into a broadcast with action msgAlarm, sent to the app's own
 * message receiver component and limited to holders of the send-message permission. The broadcast
 * carries the JSON text, the current user's id and a flag marking the message as live rather than
 * offline.
 */
package com.garrevan.process.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.process.LoginSession;
import com.garrevan.process.message.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:告警消息处理<br>
 */
public class AlarmMessageHandler extends JsonMessage {
	
	private final static String logTag = "a";
	private boolean enabled = false;
	
	@Override
	public boolean checkJson(JSONObject json) throws JSONException
	{
		// A null payload is logged and reported as not accepted, and no broadcast is sent.
		if(json == null){
			Log.e(logTag, "Alarm消息返回的Json数据为空.");
	    	return false;
		}
		
		// Without an application context nothing is sent, but the message still counts as handled.
		if (Global.context != null) {
			Intent intent=new Intent();
			intent.setComponent(new ComponentName(Global.context.getPackageName(),
					AppConfig.MSG_RECEIVER_NAME));
			intent.setAction("msgAlarm");
			intent.putExtra("msgDetailInfo", json.toString());
			intent.putExtra("userId", LoginSession.currentUser.getUid());
			intent.putExtra("isOfflineMsg", false);
			Global.context.sendBroadcast(intent, AppConfig.PERMISSION_SEND_MSG);
		}
		
		return true;
	}
}
