/*
 * Holds a name, label, description, note and count for one item. Values are stored and returned as
 * given, and count stays 0 until setCount is called.
 */
package com.garrevan.lib.device;

public class ItemInfo {
	private String label;

	private String description;

	private String name;

	private String note;

	private int count;

	public String getName() {
		return this.name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return this.count;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
