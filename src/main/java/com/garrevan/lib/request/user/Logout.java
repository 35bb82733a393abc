/*
 * Logs the user out with a GET to /user/logout under the v2.0 server and platform id. Each of the
 * three callbacks first calls UserSession.refreshUser and then logs. None of them posts a
 * BaseHandler message.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退出登录
 * <p>GET /user/logout
 */
public class Logout extends BaseRequest {

    public static final String logTag = "g";

    public Logout() {
        method = "GET";
        url = "/user/logout";
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        // The session refresh runs in success, failure and timeout alike, so local state is
        // updated the same way whatever the server replies.
        UserSession.refreshUser();
        Log.i(logTag, "用户退出登录成功.");
    }

    @Override
    protected void onFail() {
        UserSession.refreshUser();
        Log.e(logTag, "用户退出登录失败." + error);
    }

    @Override
    protected void onTimeout() {
        UserSession.refreshUser();
        Log.e(logTag, "用户退出登录失败." + error);
    }
}
