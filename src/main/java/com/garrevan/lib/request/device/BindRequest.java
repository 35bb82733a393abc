/*
 * Binds a device to the account by POSTing its PIN, model, name, timestamp and the current Global
 * coordinates to /bind/<deviceId>. Each outcome maps to a handler message, and success also starts
 * a device list sync so the new device shows up.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备绑定请求
 */
public class BindRequest extends BaseRequest {

    private static final String TAG = RequestSender.class.getSimpleName();
    
    private String pin = null;
    private String model = null;
    private String name = null;
    private String timestamp = null;

    public BindRequest(String deviceId, String pin, String model, String timestamp, String name) {
        this.pin = pin;
        this.model = model;
        this.timestamp = timestamp;
        method = "POST";
        url = "/bind/" + deviceId;
        isLocale = true;
        this.name = name;
    }

    @Override
    public String getContent() {
        // The coordinates are read when the body is built, not at construction, so they reflect
        // the latest Global values.
        Log.e(TAG, "接口-经纬度为：" + Global.longitude + ", " + Global.latitude);
        String[] keys = new String[]{"pin", "model", "name", "timestamp", "longitude", "latitude"};
        Object[] values = new Object[]{pin, model, name, timestamp, Global.longitude, Global.latitude};
        return Util.getJsonString(keys, values);
    }
    
    @Override
    protected void onFail() {

        BaseHandler.sendMsg(3015, error);
    }
    
    @Override
    protected void onFail(JSONObject jsonData) {
        // Only server code 20069 passes its JSON body on with message 3015. Any other code falls
        // back to the no-argument onFail, which sends the error field instead.
        if (jsonData.optInt("code") == 20069) {
            BaseHandler.sendMsg(3015, jsonData);
        } else {
            onFail();
        }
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
