/*
 * Carries the identity of a device being added (did, type, pin, model, name) and reads it back
 * from the device's addOK reply. toAddOverBytes produces the closing addOver command as bytes.
 */
package com.garrevan.lib.message.query;

import com.garrevan.lib.message.CommandMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceMessage extends CommandMessage {
	private String did;
	private String type;
	private String pin;
	private String model;
	private String name;
	/** 回复中 flag 为 1 时置位 */
	private boolean flagged = false;

	public AddDeviceMessage() {
		super();
		this.cmd = "addDevice";
	}

	/**
	 * This constructor does not set cmd, so it stays at the inherited null. pin stays null until a
	 * reply fills it.
	 */
	public AddDeviceMessage(String did, String type, String model, String name) {
		this.did = did;
		this.type = type;
		this.pin = null;
		this.model = model;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getPin() {
		return pin;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	/**
	 * Encodes with the platform default charset; returns null if the JSON helper returns null.
	 */
	public byte[] toAddOverBytes() {
		String json = com.garrevan.base.util.Util.getJsonString(new String[] {
				"cmd", "did" }, new Object[] { "addOver", did });
		if (json != null)
			return json.getBytes();
		return null;
	}

	@Override
	public boolean handle(JSONObject data) throws JSONException {
		// A reply missing any of cmd, did, type or pin is rejected. A complete reply with some
		// other cmd is accepted but changes no fields.
		if (!(data.has("cmd") && data.has("did") && data.has("type") && data
				.has("pin"))) {
			return false;
		}
		if ("addOK".equals(data.getString("cmd"))) {
			this.did = data.getString("did");
			this.type = data.getString("type");
			this.pin = data.getString("pin");
			// flag is read with getInt, so a value that cannot be read as a number throws
			// JSONException.
			if (data.has("flag") && data.getInt("flag") == 1) {
				flagged = true;
			}
		}
		return true;
	}
}
