package com.garrevan.lib.request.tools;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValCodeSendRequest extends BaseRequest {
    public static final String TAG = "ValCodeSendRequest";
    /**
     * Each constant's ordinal is sent to the server as "flag". Reordering or inserting constants
     * changes the codes sent.
     */
    public static enum ValCodeType {
        VALCODE_UNDEFINED,
        VALCODE_REGIST,
        VALCODE_RESET_PASSWORD,
        VALCODE_CHANGE_EMAIL,
        VALCODE_CHANGE_PHONE,
        VALCODE_UNDEFINED2,
        VALCODE_UNDEFINED3,
        BIND_PHONE,
        VALCODE_LOGIN;
    }
    private String           target     = null;
    private ValCodeType        type       = ValCodeType.VALCODE_REGIST;

    public ValCodeSendRequest(String target, ValCodeType type) {
        this.target = target;
        this.type = type;
        method = "POST";
        url = "/valCode/send";
        needLogin = false;
    }

    public ValCodeSendRequest(String target, ValCodeType type, String appId) {
    	this(target, type);
    	
    	url = "/valCode/send?appId="+ appId;
    }
    
    @Override
    public String getContent() {
        // With a US locale, the target is sent as an email, with no sign.
        if ( Global.locale().toString().equals(Locale.US.toString())) {
            String[] keys = { "email", "flag" };
            Object[] values = { target, type.ordinal() };
            return Util.getJsonString(keys, values);
        } else if (TextUtils.isEmpty(target) == false && target.length() >= 6) {
            StringBuffer strBuffer = new StringBuffer(target.substring(3, target.length() - 3));
            // The sign is md5 of the first 3 chars, then the last 3, then the reversed middle. For
            // "13812345678" that is md5("138" + "678" + "54321").
            String sign = Util.md5(target.substring(0, 3) + target.substring(target.length() - 3, target.length()) + strBuffer.reverse(), 32);
            String[] keys = { "telephone", "flag", "sign" };
            Object[] values = { target, type.ordinal(), sign };
            return Util.getJsonString(keys, values);
        }
        String[] keys = { "telephone", "flag" };
        Object[] values = { target, type.ordinal() };
        return Util.getJsonString(keys, values);
    }

    @Override
    public String getUrl() {
        // This replaces the default URL with the V20 server and platform id. Any appId query added
        // in the constructor stays at the end.
        return Server.httpServer_V20 + "/" + AppConfig.PLATFORM_ID + url;
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(1027, error);
    }

    @Override
    protected void onSuccess(JSONObject result) throws JSONException {
        // Success passes the code type on, so the handler can tell which flow sent it.
        BaseHandler.sendMsg(1028, type);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(1027, error);
    }
}
