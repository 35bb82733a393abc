/*
 * Renames a group or replaces its device ids through PUT /group/{id}. Each constructor sets only
 * one of name or dids and leaves the other null. On success, the in-memory Group and the DB are
 * updated for whichever field was set, and 2043 is sent. Failure and timeout send 2044 with the
 * error.
 */
package com.garrevan.lib.request.group;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Group;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.UserSession;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改分组
 */
public class UpdateGroupRequest extends BaseRequest {
	private int groupId;
	private String name;
	private JSONArray dids;

	/**
	 * Rename only: dids stays null, so onSuccess leaves the device ids alone.
	 */
	public UpdateGroupRequest(int groupId, String name) {
		super();
		this.groupId = groupId;
		this.name = name;
		this.method = "PUT";
		url = "/group/" + groupId;
	}

	public UpdateGroupRequest(int groupId, JSONArray dids) {
		super();
		this.groupId = groupId;
		this.dids = dids;
		this.method = "PUT";
		url = "/group/" + groupId;
	}

	@Override
	public String getContent() {
		// The field the chosen constructor did not set is passed as null alongside id.
		return Util.getJsonString(new String[] { "id", "name", "dids" }, new Object[] { groupId, name, dids });
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(2044, error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		// 更新本地分组
		Group g = GroupManager.instance().getGroupById(groupId);
		// If the group is missing from memory, the server change is not mirrored in memory or in
		// the DB, and no 2043 is sent.
		if (g == null) {
			Log.e(TAG, "修改分组成功，但是内存中没有找到该分组." + groupId);
			return;
		}
		// These null checks apply whichever update the constructor set up; each applies to memory
		// and the DB together.
		if (name != null) {
			g.setName(name);
			DBUtil.instance().updateGroup(String.valueOf(groupId), name, UserSession.loginUser.getUid());
		}
		if (dids != null) {
			// Duplicates collapse. The new set fully replaces the group's set, and the same set is
			// passed to insertMapSetData.
			HashSet<String> temp = new HashSet<String>();
			for (int i = 0; i < dids.length(); i++) {
				String str = dids.getString(i);
				temp.add(str);
			}
			g.setDids(temp);
			DBUtil.instance().insertMapSetData(groupId, temp,UserSession.loginUser.getUid());
		}
		BaseHandler.sendMsg(2043, groupId);
	}

	@Override
	protected void onTimeout() {
		BaseHandler.sendMsg(2044, error);
	}

}
