/*
 * Holds one dvid's value, level and target, bound to an XmlContainer and a Condition; updating the
 * value runs that condition's actions through ActionUtil, choosing the notify path by level.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ActionUtil;

import java.lang.reflect.Field;

public class DvidInfo {
	private String id;
	private String value;
	private String level = "0";
	private String target;

	private Condition condition = null;

	private XmlContainer container;

	private static final String TAG = DvidInfo.class.getSimpleName();

	public DvidInfo() {
	}

	public DvidInfo(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getDvid() {
		return id;
	}

	public String getLevel() {
		return level;
	}

	public String getTarget() {
		return this.target;
	}

	public String getValue() {
		return value;
	}

	public XmlContainer getXmlContainer() {
		return container;
	}

	public boolean refresh() {
		String opLevel = this.getLevel();
		// Levels "5", "6" and "levelNotify" take the notify path, which also receives this object;
		// the default level "0" and any other value run performAction.
		if ("5".equals(opLevel) || "6".equals(opLevel)
				|| "levelNotify".equals(opLevel)) {
			ActionUtil.performNotifyAction(this.container, this,
					condition);
		} else {
			ActionUtil.performAction(this.container, condition);
		}
		return true;
	}

	/**
	 * Reflection reaches id, value, level and target; condition and container are not String, so
	 * naming them fails and is only logged.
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

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setXmlContainer(XmlContainer container) {
		this.container = container;
	}

	public void updateValue(String value) {
		this.value = value;
		this.refresh();
	}
}
