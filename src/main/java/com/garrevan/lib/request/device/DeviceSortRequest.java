/*
 * Sends a caller-built ordering object to /device/sort as the raw JSON body. Success posts 3028;
 * failure and timeout post 3029.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排序请求
 */
public class DeviceSortRequest extends BaseRequest {

    private JSONObject order;
    
    public DeviceSortRequest(JSONObject order) {
        this.order = order;
        method = "POST";
        url = "/device/sort";
    }

    @Override
    public String getContent() {
        // The body is the order object exactly as given, and a null order throws here when the
        // body is built.
        return order.toString();
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(3029, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        BaseHandler.sendMsg(3028);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(3029, error);
    }
}
