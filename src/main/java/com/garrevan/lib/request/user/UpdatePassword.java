/*
 * Changes the signed-in user's password with a PUT to /user/password, sending MD5 hashes of the
 * current and new password. Success posts 1017, and failure or timeout posts 1018 with the
 * inherited error.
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
 * 更新用户密码
 * <p>PUT /user/password
 * <p>入参: password (MD5), newPassword (MD5)
 */
public class UpdatePassword extends BaseRequest {
    public static final String logTag = "i";

    /**
     * Both fields hold plain text; hashing happens only in getContent, each time it is called.
     */
    private String password = null;
    private String newPassword = null;

    public UpdatePassword(String password, String newPassword) {
        this.password = password;
        this.newPassword = newPassword;
        method = "PUT";
        url = "/user/password";
    }

    @Override
    public String getContent() {
        return Util.getJsonString(
                new String[]{"password", "newPassword"},
                new Object[]{Util.md5(password, 32), Util.md5(newPassword, 32)});
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        BaseHandler.sendMsg(1017);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1018, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1018, error);
    }
}
