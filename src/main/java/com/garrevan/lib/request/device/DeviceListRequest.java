/*
 * Fetches the account's device list and groups, rebuilds DeviceManager and group storage from the
 * response, and reports the result through handler messages. onSuccess parses the top-level
 * devices, then the gateway sub-devices nested under them, saving each one before DeviceManager
 * syncs, sorts and notifies; a group section is stored separately through DBUtil and GroupManager.
 * Every exit path clears RequestSender.refreshing so another refresh can start. Failures, timeouts
 * and malformed responses fall back to locally stored devices when the in-memory list is empty.
 */
package com.garrevan.lib.request.device;

import android.os.Build;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Group;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.ble.beacon.Beacon;
import com.garrevan.lib.ble.scan.BeaconRegistry;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.util.ActionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备列表请求
 */
public class DeviceListRequest extends BaseRequest {
    
    public DeviceListRequest() {
        method = "GET";
        url = "/devices";
    }
    
    /**
     * Loads devices from local storage only when DeviceManager holds none, so a failed refresh
     * never replaces a list already in memory.
     */
    private void reloadLocalDevices() {
        if (DeviceManager.getInstance().isEmpty()) {
            DeviceManager.getInstance().loadLocalDevices();
        }
    }
    
    @Override
    public void onFail() {
        Log.e(TAG, "获取设备列表失败." + error);
        reloadLocalDevices();
        BaseHandler.sendMsg(2040, error);
        RequestSender.refreshing = false;
    }
    
    @Override
    public void onSuccess(JSONObject jsonData) throws JSONException {
        // A response needs at least one of devs or group. Otherwise it is handled like a failure:
        // local devices are reloaded and 2040 is posted with no error.
        if (!jsonData.has("devs") && !jsonData.has("group")) {
            Log.e(TAG, "查询设备列表返回数据格式有误.");
            reloadLocalDevices();
            BaseHandler.sendMsg(2040);
            RequestSender.refreshing = false;
            return;
        }
        
        if (jsonData.has("devs")) { // 查询设备
            List<Device> devs = new ArrayList<>();
            JSONArray array = jsonData.getJSONArray("devs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                // An entry missing any of did, name, online or model is skipped whole, so neither
                // it nor its sub-devices are saved.
                if (!object.has("did") || !object.has("name") || !object.has("online") || !object.has("model")) {
                    Log.e(TAG, "设备列表返回结果中有错误的数据格式.");
                    continue;
                }

                Device device = new Device();
                device.setName(object.optString("name"));
                device.setModelId(object.optString("modelId"));
                device.setFirm(object.optString("firm"));
                device.setProduct(object.optString("product"));
                device.setModel(object.optString("model"));
                String id = object.getString("did");
                // Ids accepted by DeviceUtil.isFdaDevice are lower-cased and looked up in
                // BeaconRegistry. These devices are always marked online, with the find time taken
                // from the beacon, or 0 when no beacon is found.
                if (DeviceUtil.isFdaDevice(id)) {
                    id = id.toLowerCase();
                    device.setId(id);
                    Beacon beacon = BeaconRegistry.getInstance().findByUuid(id);
                    device.setFindTime(beacon != null ? beacon.getTime() : 0L);
                    device.setOnline(true);
                } else {
                    device.setId(id);
                    device.setOnline(object.optInt("online") == 1);
                }

                device.setResVer(object.optString("resVer"));
                device.setMac(object.optString("mac"));
                device.setOrder(object.optInt("order"));
                device.setBindTime(object.optString("bindTime"));
                // The message id is Global.nid() plus a random offset from 0 to 99.
                device.setMsgId(Global.nid() + (int) (Math.random() * 100));
                device.setPid(object.has("gateway") ? "1" : "0"); // 1网关，0单一主机
                device.setLanPin(object.optString("lanPin"));
                DeviceManager.getInstance().saveDevice(device);
                devs.add(device);
                
                // 网关子设备
                if (object.has("gateway") && object.has("devs")) {
                    JSONArray subs = object.getJSONArray("devs");
                    for (int j = 0; j < subs.length(); j++) {
                        device = new Device();
                        JSONObject sub = (JSONObject) subs.get(j);
                        // A sub-device needs sid, name, online and model. A bad entry is skipped,
                        // but its siblings still load.
                        if (!sub.has("sid") || !sub.has("name") || !sub.has("online") || !sub.has("model")) {
                            Log.e(TAG, "网关中的设备列表中有错误的数据格式.");
                            continue;
                        }
                        device.setId(sub.optString("sid"));
                        device.setName(sub.optString("name"));
                        device.setModelId(sub.optString("modelId"));
                        device.setFirm(sub.optString("firm"));
                        device.setProduct(sub.optString("product"));
                        device.setModel(sub.optString("model"));
                        device.setOnline(sub.getInt("online") == 1);
                        device.setResVer(sub.optString("resVer"));
                        device.setMac(sub.optString("mac"));
                        // Sub-devices take the gateway's order and use the gateway's did as their
                        // pid, which links them to their parent; the gateway itself has pid 1.
                        device.setOrder(object.optInt("order"));
                        device.setMsgId(Global.nid() + (int) (Math.random() * 100));
                        device.setPid(object.optString("did"));
                        DeviceManager.getInstance().saveDevice(device);
                        devs.add(device);
                    }
                }
            }
            
            // The list passed to syncDevices holds every accepted gateway, single device and
            // sub-device in response order, each already saved one by one.
            DeviceManager.getInstance().syncDevices(devs);
            DeviceManager.getInstance().sortDevices();
            DeviceManager.getInstance().notifyListeners();
            
            if (AppState.pushEnabled) {
                RequestSender.requestOfflineMessages();
            }
            
            if (AppState.debugLog) {
                // debugLog is cleared before the work starts, so this block runs once each time
                // the flag is set, not on every refresh.
                AppState.debugLog = false;
                for (Device dev : DeviceManager.getInstance().getDevices()) {
                    CloudWindowApp.cloudServiceClient.updateDeviceState(dev);
                }
                IRDeviceGlobal.loadDeviceIRLibrary(devs);
                String brand = Build.BRAND;
                // Full status is requested only for the HTC and Motorola brands, compared ignoring
                // case.
                if (brand != null && (brand.equalsIgnoreCase("htc") || brand.equalsIgnoreCase("motorola")) ) {
                    Log.i(TAG, "query all device status");
                    DeviceManager.getInstance().requestOnlineDevicesStatus();
                }
            }
        }
        
        if (jsonData.has("group")) {
            ArrayList<Group> groups = new ArrayList<Group>();
            JSONArray array = jsonData.getJSONArray("group");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Group group = new Group();
                // A group without a dids array keeps the set a new Group starts with, and that set
                // is still passed to insertMapSetData.
                group.setGroupId(object.optInt("id"));
                group.setName(object.optString("name"));
                if (object.has("dids")) {
                    HashSet<String> dids = new HashSet<String>();
                    JSONArray devArray = object.getJSONArray("dids");
                    for (int j = 0; j < devArray.length(); j++)
                        dids.add(devArray.getString(j));
                    group.setDids(dids);
                }
                DBUtil.instance().insertMapSetData(group.getGroupId(), group.getDids(), UserSession.loginUser.getUid());
                groups.add(group);
            }
            
            // After each group's device set is written, the whole group list is stored for the
            // logged-in user and handed to GroupManager.
            DBUtil.instance().updateAllGroup(groups, UserSession.loginUser.getUid());
            GroupManager.instance().updateGroupList(groups);
        }
        // 2003 is posted even when every device entry was skipped, as long as devs or group was
        // present.
        BaseHandler.sendMsg(2003);
        RequestSender.refreshing = false;
    }

    @Override
    protected void onTimeout() {
        // Only the first send (sendCount up to 1) closes the dialog, reloads local devices and
        // posts 2008. Later timeouts only clear the refreshing flag.
        if(sendCount <= 1) {
            ActionUtil.closeDialog();
            reloadLocalDevices();
            BaseHandler.sendMsg(2008, error);
        }
        RequestSender.refreshing = false;
    }
}
