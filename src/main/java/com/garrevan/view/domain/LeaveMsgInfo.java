/*
 * Holds one left message's id, time, read flag, flag, users and image URL. Sorting orders messages
 * by numeric time, and two messages are equal when their msgId matches.
 */
package com.garrevan.view.domain;

public class LeaveMsgInfo implements Comparable<LeaveMsgInfo> {
	private String msgId;
	private String time;
	private String readFlag;
	private String flag;
	private String[] users;
	private String imageUrl;

	public LeaveMsgInfo(String msgId, String time, String readFlag,
			String flag, String[] users, String imageUrl) {
		this.msgId = msgId;
		this.time = time;
		this.readFlag = readFlag;
		this.flag = flag;
		this.users = users;
		this.imageUrl = imageUrl;
	}

	public LeaveMsgInfo() {
	}

	@Override
	public int compareTo(LeaveMsgInfo another) {
		// Both times must parse as longs, or a NumberFormatException is thrown. A larger time
		// returns -1, so sorting puts the newest first; for example, 2000 comes before 1000.
		long thisTime = Long.parseLong(this.time);
		long anotherTime = Long.parseLong(another.getTime());
		if (thisTime > anotherTime) {
			return -1;
		} else if (thisTime < anotherTime) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality ignores every field except msgId, so two records with the same id but different
		// times are equal.
		LeaveMsgInfo another = (LeaveMsgInfo) o;
		// 根据msgid判断是否相同
		if (this.msgId.equals(another.getMsgId())) {
			return true;
		} else {

			return false;
		}
	}

	public String getFlag() {
		return flag;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getReadFlag() {
		return readFlag;
	}

	public String getTime() {
		return time;
	}

	public String[] getUsers() {
		return users;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUsers(String[] users) {
		this.users = users;
	}

}
