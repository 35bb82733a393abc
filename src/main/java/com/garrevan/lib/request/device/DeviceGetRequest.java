/*
 * Reads or adds data for one device on the V20 server. The caller's method picks the path: GET
 * uses /device/data and any other method uses /device/data/add. Success posts 2084, with the data
 * object when present; failure and timeout both post 2085.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受设备数据
 */
public class DeviceGetRequest extends BaseRequest {

    public DeviceGetRequest(String deviceId, String method) {
        this.method = method;
        if ("GET".equals(method)) {
            url = "/device/data/" + deviceId + "?type=1";
        } else {
            url = "/device/data/add/" + deviceId + "?type=1";
        }
    }
    
    @Override
    public String getUrl() {
        // The relative url is joined to Server.httpServer_V20 here. For example, GET for id 7
        // gives httpServer_V20 + /device/data/7?type=1.
        return Server.httpServer_V20 + url;
    }
    
    @Override
    protected void onSuccess(JSONObject obj) throws JSONException {
        if (obj.has("data")) {
            BaseHandler.sendMsg(2084, obj.getJSONObject("data"));
        } else {
            BaseHandler.sendMsg(2084);
        }
    }
    
    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2085, error);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2085, error);
    }
}
