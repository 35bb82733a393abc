/*
 * Queries a device's bind status by PIN with a GET to /bind/<pin> and turns the outcome into
 * handler messages: success posts 3014 and starts a device sync, failure posts 3032, and timeout
 * posts 3018.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.lib.service.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备绑定状态查询请求
 */
public class BindQueryRequest extends BaseRequest {

    public BindQueryRequest(String pin) {
        method = "GET";
        url = "/bind/" + pin;
        isLocale = true;
    }

    @Override
    protected void onFail() {

        BaseHandler.sendMsg(3032, error);
    }
    
    @Override
    protected void onFail(JSONObject jsonData) {
        // A failure with a response body forwards the whole JSON object, unlike the no-argument
        // overload, which sends the error field.
        BaseHandler.sendMsg(3032, jsonData);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        BaseHandler.sendMsg(3014);
        Log.i(TAG, "设备绑定成功，发送设备列表查询命令");
        RequestSender.requestDeviceSync();
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(3018, error);
    }
}
