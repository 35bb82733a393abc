/*
 * Tracks one device model's package: model id, version, folder, download status and percent, plus
 * condition and action entries read from condition.json in the folder. Entries load on
 * construction in the Normal state or on a later switch to Normal, and status or percent changes
 * post handler messages carrying the model id.
 */
package com.garrevan.view.domain;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceType {

	public enum Status {
		Normal, Loading, None
	}

	public static final int CONDITION = 1;
	public static final int ACTION = 2;

	private Status status;
	private int percent = 0;
	private String version;
	private String modelId;
	private String folder;
	private boolean checkDetail = false;

	/**
	 * Both stay null until a non-empty condition.json is read; isConditionEmpty and isActionEmpty
	 * treat null and length zero alike.
	 */
	private JSONArray conditionDvids = null;
	private JSONArray actionDvids = null;

	public DeviceType(String modelId, String version, String folder,
			Status status, boolean checkDetail) {
		this.modelId = modelId;
		this.version = version;
		this.status = status;
		this.checkDetail = checkDetail;
		this.folder = folder;
		if (status == Status.Normal) {
			this.initCondition();
		}
	}

	private void initCondition() {
		String conditionContent = FileUtil.readSdcardFileContent(
				this.getFolder(), "condition.json");
		// On empty content both arrays keep their earlier values, which are null on a first load.
		if (TextUtils.isEmpty(conditionContent)) {
			return;
		}
		// Fresh arrays replace any earlier ones, so a reload does not append duplicates.
		this.conditionDvids = new JSONArray();
		this.actionDvids = new JSONArray();
		try {
			JSONArray array = new JSONArray(conditionContent);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				// optInt gives 0 when "cond" is missing, so such entries fall to default and are
				// skipped; e.g. cond values 1, 2, 3 yield one condition, one action and one
				// dropped entry.
				int type = obj.optInt("cond");
				switch (type) {
				case CONDITION:
					this.conditionDvids.put(obj);
					break;
				case ACTION:
					this.actionDvids.put(obj);
					break;
				default:
					continue;
				}
			}
		} catch (JSONException e) {
			// A parse error keeps whatever entries were sorted before the bad element.
			e.printStackTrace();
		}
	}
	public void clearStatus(){
		this.checkDetail = false;
		this.status = Status.None;
	}

	public JSONArray getActionDvids() {
		return this.actionDvids;
	}

	public JSONArray getConditionDvids() {
		return this.conditionDvids;
	}

	public String getFolder() {
		return this.folder;
	}

	public String getModelId() {
		return this.modelId;
	}

	public int getPercent() {
		return this.percent;
	}

	public Status getStatus() {
		return this.status;
	}

	public String getVersion() {
		return version;
	}

	public String getZipFileName() {
		// For folder "lamp" and version "1.2" this yields "lamp_1.2.zip".
		return this.folder + "_" + version + ".zip";
	}

	public boolean isActionEmpty() {
		return this.actionDvids == null || this.actionDvids.length() == 0;
	}

	public boolean isCheckDetail() {
		return this.checkDetail;
	}

	public boolean isConditionEmpty() {
		return this.conditionDvids == null
				|| this.conditionDvids.length() == 0;
	}

	/**
	 * 本地存在一份有效数据
	 */
	public void localCheck() {
		this.checkDetail = true;
		this.status = Status.Normal;
	}

	public void setCheckDetail(boolean checkDetail) {
		this.checkDetail = checkDetail;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setPercent(int percent) {
		this.percent = percent;
		BaseHandler.sendMsg(2031,
				this.modelId);
	}

	public void setStatus(Status status) {
		this.status = status;
		// Only Normal reloads the entries; Loading sends no message, while Normal and None both
		// post the same message.
		if (status == Status.Normal) {
			this.initCondition();
			BaseHandler.sendMsg(2030,
					this.modelId);
		} else if (status == Status.None) {
			BaseHandler.sendMsg(2030,
					this.modelId);
		}
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
