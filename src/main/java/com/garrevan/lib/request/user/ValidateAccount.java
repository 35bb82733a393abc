/*
 * Checks an account with a GET that needs no login. The value goes into the path under an email or
 * telephone route chosen by locale, and getUrl adds the v2.0 server and platform id in front.
 * Success posts 1013; failure posts 1014 with the inherited error, while timeout posts 1014 with a
 * fixed string resource instead.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验用户账号是否存在
 */
public class ValidateAccount extends BaseRequest {
    public static final String logTag = "d";

    private String value = null;

    public ValidateAccount(String value) {
        this.value = value;
        method = "GET";
        // Locale.US prints as en_US, so only that exact locale picks the email route; en_GB, for
        // example, uses telephone.
        url = Global.locale().toString().equals(Locale.US.toString()) ? "/user/valid/email/" : "/user/valid/telephone/";
        url += value;

        // 不需要登录
        needLogin = false;
    }

    @Override
    public String getContent() {
        return Util.getJsonString(
                new String[]{"value"},
                new Object[]{value});
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        BaseHandler.sendMsg(1013);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1014, error);
    }

    @Override
    protected void onTimeout() {
        // Timeout sends a resource reference rather than error, so handlers of 1014 receive two
        // different kinds of payload.
        BaseHandler.sendMsg(1014, AppResource.StringRes.tip_server_unconnect);
    }
}
