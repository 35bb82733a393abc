/*
 * Transfers a device to another account by POSTing the fields did and to to /transfer. Success
 * posts 2058; failure and timeout post 2059.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备转让
 */
public class DeviceTransferRequest extends BaseRequest {

    private String did;
    private String to;

    /**
     * Both values are kept as given and are read only when the body is built.
     */
    public DeviceTransferRequest(String did, String to) {
        this.did = did;
        this.to = to;
        method = "POST";
        url = "/transfer";
    }

    @Override
    public String getContent() {
        // Keys and values are paired by index, so both arrays must stay in the same order.
        String[] keys = new String[] { "did", "to" };
        Object[] values = new Object[] { did, to };
        return Util.getJsonString(keys, values);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2059, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        BaseHandler.sendMsg(2058);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2059, error);
    }
}
