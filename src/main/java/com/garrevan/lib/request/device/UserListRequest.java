/*
 * Fetches the users authorized on one device with a GET to /users/<deviceId>. Success posts 2056
 * with the data array; failure and timeout post 2057.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备授权用户信息
 */
public class UserListRequest extends BaseRequest {

    public UserListRequest(String deviceId) {
        method = "GET";
        url = "/users/" + deviceId;
    }

    @Override
    protected void onFail() {

        BaseHandler.sendMsg(2057, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        
        // A response without a data array throws JSONException here, so 2056 is not posted.
        BaseHandler.sendMsg(2056, jsonData.getJSONArray("data"));
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2057, error);
    }
}
