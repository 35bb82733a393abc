/*
 * Fetches share information for one device with a GET to /share/<deviceId>. Success posts 2015
 * with the full response; failure or timeout posts 2016 with the error.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转让任务请求
 */
public class ShareRequest extends BaseRequest {
    
    public ShareRequest(String deviceId) {
        method = "GET";
        url = "/share/" + deviceId;
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2016, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        BaseHandler.sendMsg(2015, jsonData);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2016, error);
    }
}
