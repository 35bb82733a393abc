/*
 * Holds a message's recipient, sender, time and send, WAN and response flags, plus a handle hook
 * that accepts any input and an empty timeout hook.
 */
package com.garrevan.base.message;

public class Message {

	protected String to = null;

	protected String from = null;

	protected long time = 0;

	protected boolean isSend = false;
	
	protected boolean isWan = false;
	
	/**
	 * Starts true, and this class has no setter for it.
	 */
	protected boolean needResponse = true;

	public String getFrom() {
		return from;
	}

	public long getTime() {
		return time;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Returns true without reading headers or body.
	 */
	public boolean handle(byte[] headers, byte[] body) {
		return true;
	}

	public boolean isNeedResponse() {
		return needResponse;
	}

	public boolean isSend() {
		return isSend;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setWan(boolean isWan) {
		this.isWan = isWan;
	}

	public void timeout() {
	}

}
