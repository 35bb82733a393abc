/*
 * Saves profile edits with a PUT to /user, sending the nickname, sex, birthday and extend values
 * taken from the given User. Success posts 1005, and failure or timeout posts 1006 with the
 * inherited error.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.User;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户信息
 * <p>PUT /user
 * <p>入参: nickname, sex, birthday, extend
 */
public class UpdateUser extends BaseRequest {
    public static final String logTag = "h";

    private User user = null;

    public UpdateUser(User user) {
        this.user = user;
        method = "PUT";
        url = "/user";
    }

    @Override
    public String getContent() {
        // Values are read when this method runs, not at construction, so edits made to the User in
        // between are included.
        return Util.getJsonString(
                new String[]{"nickname", "sex", "birthday", "extend"},
                new Object[]{user.getNickname(), user.getSex(), user.getBirthday(), user.getExtend()});
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        BaseHandler.sendMsg(1005);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1006, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1006, error);
    }
}
