/*
 * Renames a device with a PUT to /device/<deviceId> carrying name and sid. On success it applies
 * the new name to the in-memory device, to its database row for the logged-in user, and to the UI
 * through ActionUtil.
 */
package com.garrevan.lib.request.device;

import android.content.ContentValues;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.UserSession;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备重命名
 */
public class DeviceRenameRequest extends BaseRequest {

    private String deviceId;
    private String name;
    private String sid;
    
    public DeviceRenameRequest(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
        method = "PUT";
        url = "/device/" + deviceId;
    }

    @Override
    public String getContent() {
        String[] keys = new String[] { "name", "sid" };
        Object[] values = new Object[] { name, sid };
        return Util.getJsonString(keys, values);
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2012, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        // A non-null sid selects the device to update; otherwise deviceId is used.
        Device device = sid != null ? DeviceManager.getInstance().findDevice(sid) : DeviceManager.getInstance().findDevice(deviceId);
        if (device != null) {
            device.setName(name);
            ContentValues values = new ContentValues();
            // Only the NAME column of the stored row is changed.
            values.put("NAME", name);
            DBUtil.instance().updateDevice(device.getId(), values, UserSession.loginUser.getUid());
            ActionUtil.updateDeviceName(device.getId(), name);
        }
        // 2011 is posted even when no device was found, in which case its payload is null.
        BaseHandler.sendMsg(2011, device);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2012, error);
    }
}
