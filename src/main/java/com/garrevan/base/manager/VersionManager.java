/*
 * Caches upgrade information per device id, parsed from a JSON payload. addVersion builds a
 * DeviceVersion from the optional "device" and "module" objects and replaces any earlier entry for
 * that id. getVersion and removeVersion read or drop that entry. The map is static and shared by
 * every instance, and instance() creates the singleton lazily without locking.
 */
package com.garrevan.base.manager;

import com.garrevan.base.domain.DeviceVersion;
import com.garrevan.base.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionManager {

    private static final String TAG = VersionManager.class.getSimpleName();
    private static VersionManager manager;
    private static Map<String, DeviceVersion> versionMap = new HashMap<String, DeviceVersion>();

    private VersionManager() {}

    public static VersionManager instance() {
        if (manager == null) {
            manager = new VersionManager();
        }
        return manager;
    }

    /**
     * 添加升级数据
     */
    public void addVersion(String did, JSONObject json) {
        // A null payload leaves any existing entry for did unchanged.
        if (json == null) {
            Log.e(TAG,"升级信息为空");
            return;
        }
        JSONObject device = json.optJSONObject("device");
        JSONObject module = json.optJSONObject("module");
        // When both sections are absent, an empty DeviceVersion is still stored for did.
        DeviceVersion version = new DeviceVersion();
        if (device != null) {
            DeviceVersion.DevVer devVer = new DeviceVersion.DevVer();
            // A missing cancel reads as -1, and missing string fields read as empty strings
            // through optString.
            devVer.setCancel(device.optInt("cancel", -1));
            devVer.setInfo(device.optString("info"));
            devVer.setNewVer(device.optString("newVer"));
            devVer.setVer(device.optString("ver"));
            // Only the device section carries a timestamp; the module section has none.
            devVer.setTs(device.optString("ts"));
            version.setDeviceVer(devVer);
        }
        if (module != null) {
            DeviceVersion.ModVer modVer = new DeviceVersion.ModVer();
            modVer.setCancel(module.optInt("cancel", -1));
            modVer.setInfo(module.optString("info"));
            modVer.setNewVer(module.optString("newVer"));
            modVer.setVer(module.optString("ver"));
            version.setModuleVer(modVer);
        }
        if (versionMap.containsKey(did)) {
            versionMap.remove(did);
        }
        versionMap.put(did, version);
    }

    /**
     * 获取升级数据
     */
    public DeviceVersion getVersion(String did) {
        // Returns null for an id that was never added or has been removed.
        if (versionMap.containsKey(did)) {
            return versionMap.get(did);
        }
        return null;
    }

    /**
     * 移除升级数据
     */
    public void removeVersion(String did) {
        if (versionMap.containsKey(did)) {
            versionMap.remove(did);
        }
    }
}
