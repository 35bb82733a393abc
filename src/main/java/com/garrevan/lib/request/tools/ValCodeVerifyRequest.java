/*
 * Builds the POST request that checks a verification code for a target against "/valCode/verify"
 * without requiring login. The result goes out through BaseHandler. A returned token is sent as
 * message 1029. Failure or timeout sends message 1030 with the error.
 */
package com.garrevan.lib.request.tools;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.request.tools.ValCodeSendRequest.ValCodeType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValCodeVerifyRequest extends BaseRequest {
    public static final String               TAG        = "b";
    private String           target     = null;
    private String           code       = null;
    private ValCodeType           type       = ValCodeType.VALCODE_REGIST;

    public ValCodeVerifyRequest(String target, String code, ValCodeType flag) {
        this.target = target;
        this.code = code;
        this.type = flag;
        method = "POST";
        url = "/valCode/verify";
        needLogin = false;
    }

    /**
     * Delegates first so every field is set, then replaces url to append the appId query
     * parameter.
     */
    public ValCodeVerifyRequest(String target, String code, ValCodeType flag, String appId) {
    	this(target, code, flag);
    	
    	url = "/valCode/verify?appId="+ appId;
    }

    @Override
    public String getContent() {
        String[] keys;
        Object[] values;
        // Compares locale strings: "en_US" sends the target as "email", while "en_GB" or "zh_CN"
        // sends it as "telephone".
        if (Global.locale().toString().equals(Locale.US.toString())) {
            keys = new String[] { "email", "valCode", "flag" };
            // The code type is sent as its enum ordinal, so reordering the ValCodeType constants
            // changes the number the server receives.
            values = new Object[] { target, code, type.ordinal() };
        } else {
            keys = new String[] { "telephone", "valCode", "flag" };
            values = new Object[] { target, code, type.ordinal() };
        }
        return Util.getJsonString(keys, values);
    }

    @Override
    public String getUrl() {
        // Joins the server base, platform id and relative url, for example base + "/" + id +
        // "/valCode/verify?appId=x".
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1030, error);
    }

    @Override
    protected void onSuccess(JSONObject result) throws JSONException {
        // A success without a token only logs, so no message reaches handler listeners in that
        // case.
        if (result.has("token")) {
            BaseHandler.sendMsg(1029, result.getString("token"));
        } else {
            Log.e(TAG, "校验成功，但没有返回token.");
        }
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1030, error);
    }

}
