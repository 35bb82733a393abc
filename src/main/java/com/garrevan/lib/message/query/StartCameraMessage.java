/*
 * Asks a device to start a camera session and collects the connection details the device sends
 * back. The request carries did, cmd and mid, plus sid unless the sub-id is 0. A connectNotify
 * reply fills in the peer-to-peer and relay endpoints and the session, then posts this message
 * with 2065. Failure and timeout both post 2066.
 */
package com.garrevan.lib.message.query;

import com.garrevan.lib.AppResource;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StartCameraMessage extends CommandMessage {
	private static final String TAG = "c";
	private String session;
	private String relayIp;
	private int relayPort;
	private String p2pIp;
	private int p2pPort;
	
	public void setP2pPort(int p2pPort) {
		this.p2pPort = p2pPort;
	}

	public void setP2pIp(String p2pIp) {
		this.p2pIp = p2pIp;
	}

	public void setRelayPort(int relayPort) {
		this.relayPort = relayPort;
	}

	public void setRelayIp(String relayIp) {
		this.relayIp = relayIp;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public StartCameraMessage(String did, int sid) {
		this.to = did;
		this.cmd = "startCamera";
		// The int is stored as text, which getJson compares with "0".
		this.sid = String.valueOf(sid);
	}

	@Override
	public String getJson() {
		if("0".equals(sid)){
			return Util.getJsonString(new String[] { "did", "cmd", "mid" },new Object[] { to, cmd, mid });
		}else{
			return Util.getJsonString(new String[] { "did", "cmd", "mid","sid" },new Object[] { to, cmd, mid,sid });
		}
	}

	@Override
	public boolean handle(JSONObject data) throws JSONException {
		
		// Missing fields read as empty strings or 0, so a partial connectNotify is still posted.
		cmd = data.optString("cmd");
		
		if("connectNotify".equals(cmd)){
			setP2pIp(data.optString("p2pIp"));
			setP2pPort(data.optInt("p2pPort"));
			setRelayIp(data.optString("relayIp"));
			setRelayPort(data.optInt("relayPort"));
			setSession(data.optString("session"));
			BaseHandler.sendMsg(2065, this);	
		}
		
		return true;
	}

	@Override
	protected void onFail() {
		super.onFail();
		BaseHandler.sendMsg(2066);
	}

	@Override
	public void timeout() {
		BaseHandler.sendMsg(2066);
		ActionUtil.showResponse(Global.context.getString(AppResource.StringRes.server_unconnect));
	}
}
