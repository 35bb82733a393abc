/*
 * Creates a group on the server by POSTing its name and device ids. On success it mirrors the
 * group locally: the returned id builds a Group that is added to GroupManager and to a DB row tied
 * to the logged-in user's uid, then 2041 carries the new id. Failures and timeouts send 2042 with
 * the error.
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
 * 新增分组
 */
public class AddGroupRequest extends BaseRequest {
	private String name;
	private JSONArray dids;

	/**
	 * dids may be null: getContent passes it on unchanged, and onSuccess treats it as an empty
	 * set.
	 */
	public AddGroupRequest(String name, JSONArray dids) {
		super();
		this.name = name;
		this.dids = dids;
		this.method = "POST";
		this.url = "/group";
	}

	@Override
	public String getContent() {
		return Util.getJsonString(new String[] { "name", "dids" }, new Object[] { name, dids });
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(2042, error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		// Without an id, no local group is created and no message is sent.
		if (!obj.has("id")) {
			Log.e(TAG, "添加分组成功后没有返回分组的ID.");
			return;
		}
		int gid = obj.getInt("id");
		Group g = new Group();
		g.setGroupId(gid);
		g.setName(name);

		// This local set shadows the field, which is why this.dids names the JSON array.
		// Duplicates collapse, so ["a","a","b"] gives {a, b}.
		HashSet<String> dids = new HashSet<String>();
		if (this.dids != null) {
			for (int i = 0; i < this.dids.length(); i++) {
				dids.add(this.dids.getString(i));
			}
		}
		g.setDids(dids);

		GroupManager.instance().addGroup(g);
		// Only id, name and uid are written here; the device ids are kept only on the in-memory
		// Group.
		DBUtil.instance().addGroup(String.valueOf(gid), name, UserSession.loginUser.getUid());
		BaseHandler.sendMsg(2041, gid);
	}

	@Override
	protected void onTimeout() {
		BaseHandler.sendMsg(2042, error);
	}

}
