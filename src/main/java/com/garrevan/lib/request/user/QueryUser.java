/*
 * Fetches the signed-in user's profile with a GET to /user and copies the response fields into a
 * new User. It stores that User through UserSession.updateUser and then posts it as message 1003.
 * Failures and timeouts send 1004 with the inherited error.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.User;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息
 * <p>GET /user
 */
public class QueryUser extends BaseRequest {
    public static final String logTag = "j";

    public QueryUser() {
        method = "GET";
        url = "/user";
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        // uid is the only required field; without it nothing is stored or sent.
        if (!obj.has("uid")) {
            Log.e(logTag, "查询用户信息成功，但是没有返回UID.");
            return;
        }

        User user = new User();
        user.setUid(obj.getString("uid"));
        // optString yields an empty string for absent keys, so missing profile fields become empty
        // rather than null.
        user.setUsername(obj.optString("username"));
        user.setTelephone(obj.optString("telephone"));
        user.setEmail(obj.optString("email"));
        user.setNickname(obj.optString("nickname"));
        user.setAvatar(obj.optString("avatar"));
        // optInt gives 0 for a missing or non-numeric sex, which is then stored as the text 0.
        user.setSex(String.valueOf(obj.optInt("sex")));
        user.setBirthday(obj.optString("birthday"));
        user.setExtend(obj.optString("extend"));
        // The server key openid maps to the WeiXin open id field.
        user.setWeiXinOpenId(obj.optString("openid"));
        // hasPassword defaults to true when the key is absent.
        user.setHasPassword(obj.optBoolean("hasPassword", true));
        user.setWeiXinNickName(obj.optString("weixinNickname"));

        // The session is updated before the message is sent, so listeners that read UserSession
        // see the new user.
        UserSession.updateUser(user);

        BaseHandler.sendMsg(1003, user);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1004, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1004, error);
    }
}
