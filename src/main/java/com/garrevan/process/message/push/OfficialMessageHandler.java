/*
 * Forwards a pushed official notice as a msgOfficial broadcast to the app's own message receiver.
 * The broadcast carries the JSON text, the current user's id and a live-message flag, and it is
 * limited to holders of the send-message permission.
 */
package com.garrevan.process.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.Global;
import com.garrevan.process.LoginSession;
import com.garrevan.process.message.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:官方消息处理<br>
 */
public class OfficialMessageHandler extends JsonMessage
{
	public final static String logTag = "d";

	@Override
	public boolean checkJson(JSONObject json) throws JSONException {
		// If there is no context, nothing is sent, but true is still returned.
		if (Global.context != null) {
			Intent intent=new Intent();
			intent.setComponent(new ComponentName(Global.context.getPackageName(),
					AppConfig.MSG_RECEIVER_NAME));
			intent.setAction("msgOfficial");
			intent.putExtra("msgDetailInfo", json.toString());
			intent.putExtra("userId", LoginSession.currentUser.getUid());
			intent.putExtra("isOfflineMsg", false);

			Global.context.sendBroadcast(intent, AppConfig.PERMISSION_SEND_MSG);
		}
		return true;
	}

	/**
	 * This raw-bytes path is overridden to do nothing and to always report success.
	 */
	@Override
	public boolean handle(byte[] orginData, byte[] decodeDatas)
	{
		return true;
	}
}
