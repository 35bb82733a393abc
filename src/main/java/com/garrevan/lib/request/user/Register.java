/*
 * Submits a new account as a POST to /user/regist/submit without requiring login, then logs the
 * new user in. getContent hashes the password and picks email or telephone as the account key by
 * locale. On success, onSuccess copies the returned uid into the User and stores the login name
 * and hashed password in UserSession. It then calls the cloud client's login before posting 1019;
 * failures and timeouts post 1020 with the inherited error.
 */
package com.garrevan.lib.request.user;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.User;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册用户
 * <p>POST /user/regist/submit
 * <p>入参: telephone 或 email, password (MD5), nickname, token, filename, avatar (Base64图片串)
 */
public class Register extends BaseRequest {
    public static final String logTag = "k";

    private User user = null;
    private String token = null;

    public Register(User user, String token) {
        this.user = user;
        this.token = token;
        method = "POST";
        url = "/user/regist/submit";
        // 不需要登录
        needLogin = false;
    }

    /**
     * Appends appId as a query string to the path; getUrl later prefixes the server and platform
     * id, so the query stays at the end of the final address.
     */
    public Register(User user, String token, String appId) {
        this(user, token);
        url += "?appId=" + appId;
    }

    @Override
    public String getContent() {
        // An empty head photo clears the photo name on the shared User, so no file name is sent
        // without image data.
        if (TextUtils.isEmpty(user.getHeadPhoto())) {
            user.setPhotoName(null);
        }
        String[] keys = null;
        Object[] values = null;

        // Only the exact locale string en_US selects the email key; every other locale, en_GB
        // included, sends telephone.
        if (Global.locale().toString().equals("en_US")) {
            keys = new String[]{"email", "password", "nickname", "token", "filename", "avatar"};
            // In both branches the account value comes from getTelephone; only the key name
            // differs.
            values = new Object[]{user.getTelephone(), Util.md5(user.getPassword(), 32), user.getNickname(), token, user.getPhotoName(), user.getHeadPhoto()};
        } else {
            keys = new String[]{"telephone", "password", "nickname", "token", "filename", "avatar"};
            values = new Object[]{user.getTelephone(), Util.md5(user.getPassword(), 32), user.getNickname(), token, user.getPhotoName(), user.getHeadPhoto()};
        }

        return Util.getJsonString(keys, values);
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        if (!obj.has("uid")) {
            Log.e(logTag, "用户注册成功，但是没有返回UID.");
            return;
        }

        // The uid is set on the User passed to the constructor, so the caller's object is changed.
        user.setUid(obj.getString("uid"));

        UserSession.setLoginName(user.getTelephone());
        // Stores the same MD5 hash of the plain password that was sent in the body.
        UserSession.loginUser.setPassword(Util.md5(user.getPassword(), 32));

        // The login call is made before 1019 is posted, using the login name and password set just
        // above.
        CloudWindowApp.cloudServiceClient.login(UserSession.loginUser, 10001);

        BaseHandler.sendMsg(1019);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1020, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1020, error);
    }
}
