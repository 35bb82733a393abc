/*
 * Asks for the newest app version with a GET to /version/{appId} that needs no login, stores the
 * parsed AppVersion in Global.appVersion, then sends BaseHandler message 9000. Failure and timeout
 * both log and send message 9029 with the error text. Message 9000 carries no data, so its
 * handlers read Global.appVersion.
 */
package com.garrevan.base.request;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询APP最新版本
 */
public class LatestVersionRequest extends BaseRequest {
    public static final String TAG = LatestVersionRequest.class.getSimpleName();

    public LatestVersionRequest(String appId) {
        this.method = "GET";
        this.url = "/version/" + appId;
        this.needLogin = false;
        this.isLocale = true;
    }

    @Override
    protected void onSuccess(JSONObject jObj) throws JSONException {
        AppVersion version = new AppVersion();
        // The opt getters do not throw on missing keys: an absent string becomes "" and an absent
        // int becomes 0. A sparse response still yields a version object.
        version.setVersion(jObj.optString("version"));
        version.setVersionCode(jObj.optInt("versionCode"));
        version.setNote(jObj.optString("note"));
        version.setDownloadUrl(jObj.optString("url"));
        version.setMd5(jObj.optString("versionMd5"));
        version.setForce(jObj.optInt("force"));
        // The global is assigned before the message is sent, so a handler reacting to 9000 sees
        // the new value.
        Global.appVersion = version;
        BaseHandler.sendMsg(9000);
    }

    @Override
    protected void onFail() {
        Log.e(TAG, "查询最新版本失败 - " + error);
        BaseHandler.sendMsg(9029, error);
    }

    @Override
    protected void onTimeout() {
        Log.e(TAG, "查询最新版本超时 - " + error);
        BaseHandler.sendMsg(9029, error);
    }
}
