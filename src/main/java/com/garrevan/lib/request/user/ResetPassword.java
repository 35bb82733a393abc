/*
 * Resets a forgotten password with a POST to /user/password/submit that needs no login. The body
 * carries the account, a verification token and the MD5 of the new password. The account key is
 * email under the en_US locale and telephone otherwise. On success the stored session password is
 * set to an empty string and 1015 is posted; failure and timeout post 1016 with the inherited
 * error.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置用户密码
 * <p>POST /user/password/submit
 * <p>入参: email 或 telephone, token, newPassword (MD5)
 */
public class ResetPassword extends BaseRequest {
    public static final String logTag = "e";

    private String account = null;
    private String token = null;
    private String newPassword = null;

    public ResetPassword(String account, String token, String newPassword) {
        this.account = account;
        this.token = token;
        this.newPassword = newPassword;
        method = "POST";
        url = "/user/password/submit";

        // 不需要登录
        needLogin = false;
    }

    /**
     * The appId query is added to the relative path, so it ends up after the platform prefix that
     * getUrl adds.
     */
    public ResetPassword(String account, String token, String newPassword, String appId) {
        this(account, token, newPassword);
        this.url += "?appId=" + appId;

    }

    @Override
    public String getContent() {
        String[] keys = null;
        Object[] values = null;
        // The locale is read when the body is built, not at construction, so a locale change
        // between the two alters the key.
        if (Global.locale().toString().equals("en_US")) {
            keys = new String[]{"email", "token", "newPassword"};
            // The new password is hashed here, so callers pass it in plain text.
            values = new Object[]{account, token, Util.md5(newPassword, 32)};
        } else {
            keys = new String[]{"telephone", "token", "newPassword"};
            values = new Object[]{account, token, Util.md5(newPassword, 32)};
        }

        return Util.getJsonString(keys, values);
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        // The cached password is replaced by an empty string, not by the new hash.
        UserSession.updatePassword("");
        BaseHandler.sendMsg(1015);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1016, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1016, error);
    }
}
