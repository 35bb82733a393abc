/*
 * Holds display settings as strings and a map of DvidInfo entries keyed by dvid; setAttribute
 * fills the string fields by name through reflection.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Config {
	private String name;
	private String logo;
	private String bgColor;
	private String gradientColors;
	private String help;
	private String guide;
	private String keepGuide = "false";
	/**
	 * Null until the first addDvid, which getDvid treats as having no entry.
	 */
	private Map<String, DvidInfo> dvids = null;

	public void addDvid(DvidInfo dvidInfo) {
		if (this.dvids == null) {
			this.dvids = new HashMap<String, DvidInfo>();
		}
		// Keys by DvidInfo.getDvid, so adding a second entry with the same id replaces the first.
		this.dvids.put(dvidInfo.getDvid(), dvidInfo);
	}

	public String getBgColor() {
		return this.bgColor;
	}

	public DvidInfo getDvid(String dvid) {
		if (this.dvids == null) {
			return null;
		}
		return this.dvids.get(dvid);
	}

	public String getGradientColors() {
		return this.gradientColors;
	}

	public String getGuide() {
		return this.guide;
	}

	public String getHelp() {
		return this.help;
	}

	public String getKeepGuide() {
		return this.keepGuide;
	}

	public String getLogo() {
		return this.logo;
	}

	public String getName() {
		return this.name;
	}

	private static final String TAG = Config.class.getSimpleName();

	/**
	 * Only String fields can take the value; an unknown name or a non-String field such as dvids
	 * ends in the catch and is just logged.
	 */
	public void setAttribute(String attrName, String attrValue) {
		try {
			Field field = this.getClass().getDeclaredField(attrName);
			field.setAccessible(true);
			field.set(this, attrValue);
		} catch (Exception e) {
			Log.e(TAG, attrName + " 没有找到对应的字段信息。");
		}
	}

	public void setHelp(String help) {
		this.help = help;
	}
}
