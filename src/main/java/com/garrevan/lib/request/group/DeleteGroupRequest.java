/*
 * Sends DELETE /group/{id}. On success it removes the group from GroupManager and deletes both its
 * group row and its map data for the logged-in user, then sends 2045 with the id. Failure and
 * timeout send 2046 with the error.
 */
package com.garrevan.lib.request.group;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Group;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除分组
 */
public class DeleteGroupRequest extends BaseRequest {
	private int groupId;

	public DeleteGroupRequest(int groupId) {
		super();
		this.groupId = groupId;
		this.method = "DELETE";
		url="/group/"+groupId;
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(2046, error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		Group g=GroupManager.instance().getGroupById(groupId);
		// If the group is not in memory, all local cleanup, including the DB rows, is skipped, but
		// 2045 is still sent.
		if(g!=null){
			GroupManager.instance().removeGroup(g);
			DBUtil.instance().deleteGroup(String.valueOf(groupId),UserSession.loginUser.getUid());
			DBUtil.instance().deleteMapData(groupId, UserSession.loginUser.getUid());
		}
		BaseHandler.sendMsg(2045, groupId);
	}

	@Override
	protected void onTimeout() {
		BaseHandler.sendMsg(2046, error);
	}

}
