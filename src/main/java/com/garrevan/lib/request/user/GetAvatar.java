/*
 * Issues a GET whose URL is the given file name, with the path field set to Avatar, and reports a
 * returned fileName through message 1031 or an error through 1032.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户头像
 */
public class GetAvatar extends BaseRequest {
    public static final String logTag = "b";

    public GetAvatar(String filename) {
        method = "GET";
        this.url = filename;
        path = "Avatar";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    protected void onSuccess(JSONObject result) throws JSONException {
        // Without a fileName key the result is only logged and no message goes out.
        if (!result.has("fileName")) {
            Log.e(logTag, "请求启动页未返回文件名称");
            return;
        }

        BaseHandler.sendMsg(1031, result.getString("fileName"));
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1032, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1032, error);
    }
}
