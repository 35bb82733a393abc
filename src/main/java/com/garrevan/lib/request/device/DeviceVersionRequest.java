/*
 * Looks up version info for one device. It sets the device's UI version flag to 1 when the device
 * or module section carries newVer, and to 0 otherwise. It then stores the full response in
 * VersionManager and posts 9032 with the device id.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备版本查询请求
 */
public class DeviceVersionRequest extends BaseRequest {
    
    public static final String TAG = "k";

    public String deviceId;

    public DeviceVersionRequest(String deviceId) {
        this.deviceId = deviceId;
        method = "GET";
        url = "/device/version/" + deviceId;
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(9033, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        // A response with neither section is only logged. There is no flag change, no stored
        // version and no message, so a caller waiting for 9032 or 9033 gets nothing.
        if (!jsonData.has("device") && !jsonData.has("module")) {
            Log.e(TAG, "查询版本信息，数据返回异常.");
            return;
        }

        boolean isNewVersion = false;
        if (jsonData.has("device")) {
            if (jsonData.getJSONObject("device").has("newVer")) {
                isNewVersion = true;
            }
        }
        // The module section is checked only if the device section did not already report newVer;
        // either one is enough.
        if (!isNewVersion && jsonData.has("module")) {
            if (jsonData.getJSONObject("module").has("newVer")) {
                isNewVersion = true;
            }
        }

        if (isNewVersion) {
            ActionUtil.changeModuleVersionFlag(deviceId, "1");
        } else {
            ActionUtil.changeModuleVersionFlag(deviceId, "0");
        }
        VersionManager.instance().addVersion(deviceId, jsonData);
        BaseHandler.sendMsg(9032, deviceId);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(9033, error);
    }
}
