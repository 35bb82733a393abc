/*
 * Binds a new phone number to the account with a PUT to /user/telephone carrying the number and a
 * verification code. Only after the server accepts does onSuccess write the number into
 * UserSession and post 9023. Failure or timeout posts 9024 with the inherited error and leaves the
 * session as it was.
 */
package com.garrevan.lib.request.user;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户手机号
 * <p>PUT /user/telephone
 * <p>入参: telephone, valCode
 */
public class UpdateTelephone extends BaseRequest {
    public static final String logTag = "c";

    private String telephone = null;
    private String valCode = null;

    public UpdateTelephone(String telephone, String valCode) {
        this.telephone = telephone;
        this.valCode = valCode;
        method = "PUT";
        url = "/user/telephone";
    }

    /**
     * The appId query is appended to the relative path; getUrl then puts the server and platform
     * id in front.
     */
    public UpdateTelephone(String telephone, String valCode, String appId) {
        this(telephone, valCode);
        this.url += "?appId=" + appId;
    }

    @Override
    public String getContent() {
        return Util.getJsonString(
                new String[]{"telephone", "valCode"},
                new Object[]{telephone, valCode});
    }

    @Override
    public String getUrl() {
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        // Uses the number passed to the constructor, not one taken from the response.
        UserSession.updateTelephone(telephone);
        BaseHandler.sendMsg(9023);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(9024, error);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(9024, error);
    }
}
