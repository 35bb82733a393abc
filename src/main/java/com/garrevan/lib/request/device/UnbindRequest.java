/*
 * Unbinds a device in one of four ways, chosen by UnbindType, which decides the url target, the
 * JSON body and the message codes. HOST_UNBIND_CLIENT posts 3030 or 3031 and leaves local data
 * alone. Every other type posts 3003 or 3004, and on success removes the device from the caches,
 * the stored messages, DeviceManager and GroupManager.
 */
package com.garrevan.lib.request.device;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解绑请求
 */
public class UnbindRequest extends BaseRequest {

    private String deviceId = null;
    private UnbindType type = UnbindType.UNBIND;//进行何种解绑
    private String target;
    
    public UnbindRequest(String deviceId, UnbindType type, String target) {
        this.deviceId = deviceId;
        this.type = type;
        this.target = target;
        method = "POST";
        // Only GATE_WAY_UNBIND puts the target in the url, and the device id then goes into the
        // body as sid. For example, target g1 and device s2 give /unbind/g1 with sid s2.
        url = "/unbind/" + (type == UnbindType.GATE_WAY_UNBIND ? target : deviceId);
    }

    @Override
    public String getContent() {
        String[] keys = null;
        Object[] values = null;
        switch (type) {
        case UNBIND:
            // A plain unbind sends no body at all.
            return null;
            
        case HOST_UNBIND:
            keys = new String[]{"host"};
            values = new Object[]{target};
            break;
            
        case HOST_UNBIND_CLIENT:
            keys = new String[]{"usr"};
            values = new Object[]{target};
            break;
            
        case GATE_WAY_UNBIND:
            keys = new String[]{"sid"};
            values = new Object[]{deviceId};
            break;
        }
        return Util.getJsonString(keys, values);
    }
    
    @Override
    protected void onFail() {
        BaseHandler.sendMsg(type == UnbindType.HOST_UNBIND_CLIENT ? 3031 : 3004, error);
    }

    @Override
    protected void onSuccess(JSONObject jsonData) throws JSONException {
        if(type != UnbindType.HOST_UNBIND_CLIENT) {
            // For devices that ViewUtil.is16ASocketType accepts, the infrared code lists, the rid
            // map entry and the rcid cache keyed by this id are removed too.
            if (ViewUtil.is16ASocketType(DeviceManager.getInstance().findDevice(deviceId))) {
                CacheManager.remove("infraredCodeList_" + deviceId);
                CacheManager.remove("infraredCodeList_" + deviceId + "EN");
                IRDeviceGlobal.sDeviceRidMap.remove(deviceId);
                CacheManager.remove("ir_rcid_" + deviceId);
            }
            // Local message, cache and manager entries are dropped only after the server confirms
            // the unbind.
            DataUtil.deleteDeviceMsgById(deviceId);
            CacheManager.remove(deviceId);
            DeviceManager.getInstance().removeDevice(deviceId);
            GroupManager.instance().removeDevice(deviceId);
        }
        BaseHandler.sendMsg(type == UnbindType.HOST_UNBIND_CLIENT ? 3030 : 3003, deviceId);
    }
    
    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(type == UnbindType.HOST_UNBIND_CLIENT ? 3031 : 3004, error);
    }

    public static enum UnbindType {
        HOST_UNBIND,//网关主控解绑
        HOST_UNBIND_CLIENT,//解除客户端与网关的绑定
        UNBIND,//普通解绑
        GATE_WAY_UNBIND//网关解绑
    };
}
