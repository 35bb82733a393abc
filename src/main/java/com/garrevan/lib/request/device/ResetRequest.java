/*
 * Resets a device by POSTing its pin and timestamp to /reset/<deviceId>. Success posts 9027 with
 * the device id; failure and timeout post 9028.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备重置请求
 */
public class ResetRequest extends BaseRequest {

    /**
     * These fields are set in the constructor and read when the body is built and on success.
     */
    private String deviceId;
    private String pin;
    private String timestamp;

    public ResetRequest() {
        method = "POST";
        url = "/reset/" + deviceId;
    }
    
    public ResetRequest(String deviceId, String pin, String timestamp) {
        this.deviceId = deviceId;
        this.pin = pin;
        this.timestamp = timestamp;
        method = "POST";
        url = "/reset/" + deviceId;
    }

    /**
     * The body holds only pin and timestamp, because deviceId travels in the url.
     */
    @Override
    public String getContent() {
        String[] keys = new String[] { "pin", "timestamp" };
        Object[] values = new Object[] { pin, timestamp };
        return Util.getJsonString(keys, values);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(9028, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        // The message payload is the device id, not the response.
        BaseHandler.sendMsg(9027, deviceId);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(9028, error);
    }
}
