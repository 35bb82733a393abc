/*
 * A plain data holder for one parsed menu step: its 1-based position, flags, display texts, a time
 * value and a map of named commands. Menu fills it from one entry of its JSON steps array.
 */
package com.garrevan.base.domain;

import java.util.HashMap;
import java.util.Map;

public class MenuStep {
	/**
	 * Starts at 1, matching the 1-based numbering Menu assigns.
	 */
	private int index = 1;
	private boolean needDevice;
	private boolean pause;
	private String notice;
	private String pic;
	private String intro;
	private int time;
	/**
	 * Created on the first addCmd, so getCmds returns null for a step with no commands unless
	 * setCmds supplied a map.
	 */
	private Map<String, String> cmds;

	public void addCmd(String key, String value) {
		if (cmds == null) {
			cmds = new HashMap<String, String>();
		}

		// A repeated key replaces the earlier value.
		cmds.put(key, value);
	}

	public Map<String, String> getCmds() {
		return cmds;
	}

	public int getIndex() {
		return index;
	}

	public String getIntro() {
		return intro;
	}

	public String getNotice() {
		return notice;
	}

	public String getPic() {
		return pic;
	}

	public int getTime() {
		return time;
	}

	public boolean isNeedDevice() {
		return needDevice;
	}

	public boolean isPause() {
		return pause;
	}

	public void setCmds(Map<String, String> cmds) {
		this.cmds = cmds;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setNeedDevice(boolean needDevice) {
		this.needDevice = needDevice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
