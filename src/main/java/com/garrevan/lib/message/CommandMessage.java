/*
 * Base class for command messages that get a JSON reply. Each instance gets a message id from
 * Global.nid() with a random suffix, and getJson serializes to, sid, cmd and mid. handle sends a
 * JSON reply to the onSuccess or onFail hook, which subclasses override. code starts at "0", and
 * error is filled only when a reply has a non-zero code. Whether to resend depends on a countdown
 * that reset decrements and on the target device being reachable.
 */
package com.garrevan.lib.message;

import com.garrevan.base.domain.Device;
import com.garrevan.base.message.Message;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessage extends Message {
	private static final String TAG = "a";
	protected String cmd = null;
	protected String mid = null;
	protected String sid = null;
	protected String code = "0";
	protected String error;
	protected boolean needResend = false;
	protected int sendCount = 1;

	public CommandMessage() {
		// The cast truncates, so the text after nid is an integer from 0 to 99.
		this.mid = Global.nid() + (int) (Math.random() * 100);
	}

	public CommandMessage(String cmd) {
		this.mid = Global.nid() + (int) (Math.random() * 100);
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public String getData() {
		return getJson();
	}

	public String getJson() {
		return Util.getJsonString(new String[] { "to", "sid", "cmd", "mid" },
				new Object[] { to, sid, cmd, mid });
	}

	public String getMid() {
		return mid;
	}

	/**
	 * A reply without a code field counts as success. Code "0" succeeds; any other code is looked
	 * up in Errors to get the text that onFail shows, and false is returned.
	 */
	public boolean handle(JSONObject data) throws JSONException {
		if (data == null) {
			Log.e(TAG, "返回的Json数据为空.");
			return false;
		}
		if (data.has("code")) {
			code = data.getString("code");
			if ("0".equals(code)) {
				onSuccess(data);
				return true;
			} else {
				error = Errors.instance().getError(code);
				onFail();
				return false;
			}
		} else {
			onSuccess(data);
			return true;
		}
	}

	/**
	 * True only while sendCount is positive, needResend is set, and the device named by to is
	 * found and online, either on the LAN or remotely. With the default sendCount of 1, a single
	 * reset call uses it up.
	 */
	public boolean isNeedResend() {
		if (sendCount <= 0)
			return false;
		if (needResend) {
			Device device = DeviceManager.getInstance().findDevice(to);
			return device != null
					&& (device.isLanOnline() || device.isOnline());
		}
		return false;
	}

	protected void onFail() {
		ActionUtil.showResponse(error);
	}

	protected void onSuccess(JSONObject data) throws JSONException {
	}

	/**
	 * Uses up one resend, clears the sent flag and sets time to the current clock.
	 */
	public void reset() {
		sendCount--;
		isSend = false;
		time = System.currentTimeMillis();
	}

	/**
	 * A null cmd is ignored, so a command already set by a constructor is kept.
	 */
	public void setCmd(String cmd) {
		if (cmd != null)
			this.cmd = cmd;
	}

	@Override
	public void setFrom(String from) {
		this.from = from;
	}
}
