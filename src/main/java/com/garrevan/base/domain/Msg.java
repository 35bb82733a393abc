/*
 * A serializable record of one received message with its ids, time, read state, type, level and
 * display texts. Most fields are stored as strings exactly as given. The int overloads of
 * setContent, setDescription and setTitle look up a string resource through Global.context, so
 * that context must be set before they are called.
 */
package com.garrevan.base.domain;

import android.content.Context;

import com.garrevan.base.util.Global;

import java.io.Serializable;

public class Msg implements Serializable {
	/**
	 * Fixed so that serialized messages stay readable after the class changes, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String recvTime;
	private String user;
	/**
	 * Kept as a string rather than a boolean, so callers must agree on its text values.
	 */
	private String isRead;
	/**
	 * The only field with an explicit default, so a new message counts as online until setOffline
	 * is called.
	 */
	private boolean isOffline = false;
	private String deviceId;
	private String officialId;
	private String type;
	private String level;
	private String title;
	private String content;
	private String description;
	private String image;

	public String getContent() {
		return content;
	}

	public String getDescription() {
		return description;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getIsRead() {
		return isRead;
	}

	public String getLevel() {
		return level;
	}

	public String getOfficialId() {
		return officialId;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUser() {
		return user;
	}

	public boolean isOffline() {
		return isOffline;
	}

	/**
	 * The argument is a string resource id and not message text, and getString throws if no such
	 * resource exists.
	 */
	public void setContent(int id) {
		Context context = Global.context;

		content = context.getResources().getString(id);
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDescription(int id) {
		Context context = Global.context;

		description = context.getResources().getString(id);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setOfficialId(String officialId) {
		this.officialId = officialId;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public void setRecvTime(String recvTime) {
		this.recvTime = recvTime;
	}

	public void setTitle(int id) {
		Context context = Global.context;

		title = context.getResources().getString(id);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
