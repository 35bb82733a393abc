/*
 * Holds one key and its value as strings, plus a hint, storing each exactly as given without any
 * checks.
 */
package com.garrevan.lib.device;

public class KeyValueItem {
	private String hint;
	private String key;
	private String value;

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}
}
