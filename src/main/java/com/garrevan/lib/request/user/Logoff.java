/*
 * Sends a PUT to /user/logoff under the v2.0 server and platform id, logs the result, and posts
 * 1039 on success or 1040 with the inherited error on failure or timeout.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Logoff extends BaseRequest {
    public static final String logTag = "f";

    public Logoff() {
        this.method = "PUT";
        this.url = "/user/logoff";
    }

    @Override
    public String getUrl() {
        // The address is the server base, a slash, the platform id, then the path; for example,
        // base B and id P give B/P/user/logoff.
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        Log.i(logTag, "用户注销成功.");
        BaseHandler.sendMsg(1039);
    }

    @Override
    protected void onFail() {
        Log.e(logTag, "用户注销失败." + error);
        BaseHandler.sendMsg(1040, error);
    }

    @Override
    protected void onTimeout() {
        Log.e(logTag, "用户注销失败." + error);
        BaseHandler.sendMsg(1040, error);
    }
}
