/*
 * Uploads a new avatar with a PUT to /user/avatar, sending a file name and the image as a Base64
 * string in a JSON body. getUrl prefixes the v2.0 server and platform id. Success posts 9025, and
 * failure or timeout posts 9026 with the inherited error. Nothing in the local session is updated
 * here.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户头像
 * <p>PUT /user/avatar
 */
public class UpdateAvatar extends BaseRequest {
    public static final String logTag = "a";

    private String filename = null;

    /**
     * Holds the image already encoded as Base64; it goes into the body unchanged.
     */
    private String base64 = null;

    public UpdateAvatar(String filename, String base64) {
        this.filename = filename;
        this.base64 = base64;
        method = "PUT";
        url = "/user/avatar";
    }

    @Override
    public String getContent() {
        return Util.getJsonString(
                new String[]{"filename", "base64"},
                new Object[]{filename, base64});
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        BaseHandler.sendMsg(9025);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(9026, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(9026, error);
    }
}
