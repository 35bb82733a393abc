/*
 * Resolves and caches infrared code libraries, held as JSON objects, for devices. getIRLib maps a
 * device id to a rid by checking the in-memory map, then CacheManager under "ir_rcid_" plus the
 * id, then the "as" object in the device status. It then finds the library in sIRLibraryList or
 * reads IRLibrary/<rid>.json from the sdcard and keeps the parsed result. loadDeviceIRLibrary
 * preloads the same map and list for many devices from the persistent cache alone. The remaining
 * static fields hold shared download and selection state for other callers.
 */
package com.garrevan.base.util;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.manager.CacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红外设备
 */
public class IRDeviceGlobal {
    public static final String ZIP = "zip";
    public static final String ZIP_TYPE = "1";
    public static final String VERSION = "version";
    public static final String VERSION_TYPE = "1";
    public static final String AS = "as";
    public static final String YAOkAN_V = "v";
    public static final String RID = "rid";
    public static final String RC_COMMAND = "rc_command";

    /**
     * Device id to rid, filled by both getIRLib and loadDeviceIRLibrary; a value may be "" when
     * the device status lacked the id field.
     */
    public static Map<String, String> sDeviceRidMap = new HashMap<>();
    /**
     * Parsed libraries, matched by their "rid" field; code in this class appends one only after a
     * search of the list found no match.
     */
    public static List<JSONObject> sIRLibraryList = new ArrayList<>();
    public static String sIRDeviceIdForSelfMatch;
    public static String sIRDeviceIdForDownLoadLib;
    public static boolean sIsIRLibDownloading;
    public static boolean sIsIRLibDownloadingPassive;

    public static boolean sIsRemoveTimerTaskTipShown;

    public static String sSelfLibId;

    public static JSONObject getIRLib(Device device) {
        JSONObject irLib = null;
        if (null == device) {
            return null;
        }
        // Pulls the rid from persistent cache into memory; a cache miss leaves no map entry, so
        // the status fallback below runs.
        if (!sDeviceRidMap.containsKey(device.getId())) {
            String rid = CacheManager.getString("ir_rcid_" + device.getId(), null);
            if (rid != null) {
                sDeviceRidMap.put(device.getId(), rid);
            }
        }

        String savedRid = sDeviceRidMap.get(device.getId());
        Log.i("IRDeviceGlobal", "getIRLib sDeviceRidMap savedRid:" + savedRid);
        if (savedRid == null) {
            JSONObject status = device.getStatus();
            if (status != null) {
                JSONObject asJson = status.optJSONObject(AS);
                if (asJson != null) {
                    // optString gives "" when the field is missing, and that "" is still cached
                    // and mapped, so later calls skip the status lookup for this device.
                    savedRid = asJson.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "");
                    CacheManager.addCache(new String[] {"ir_rcid_" + device.getId()}, new String[] {savedRid} );
                    sDeviceRidMap.put(device.getId(), savedRid);
                }
            }
        }


        Log.i("IRDeviceGlobal", "getIRLib getStatus savedRid:" + savedRid);
        // Still null only when the cache had no rid and the status or its "as" object was absent.
        if (savedRid == null) {

            Log.e("IRDeviceGlobal", "getIRLib savedRid null");
            return irLib;
        }
        // The first library whose "rid" equals the saved rid wins.
        for (JSONObject json : sIRLibraryList) {
            if (json.optString(RID, "").equals(savedRid)) {
                irLib = json;
                break;
            }
        }
        String libName = savedRid + ".json";
        // The sdcard is read only on an in-memory miss; adding the parsed object means the next
        // call for this rid finds it in the list, while a parse failure adds nothing and returns
        // null.
        if (irLib == null && FileUtil.sdcardFileExist("IRLibrary", libName)) {
            Log.i("IRDeviceGlobal", "load ir lib");
            String content = FileUtil.readSdcardFileContent("IRLibrary", libName);
            try {
                irLib = new JSONObject(content);
                sIRLibraryList.add(irLib);
            } catch (JSONException e) {
                Log.e("IRDeviceGlobal", "getIRLib error:" + e.getMessage());
            }
        }
        return irLib;
    }

    /**
     * Unlike getIRLib this consults only the persistent cache, not device status, so devices
     * without a cached rid are skipped and get no map entry.
     */
    public static void loadDeviceIRLibrary(List<Device> deviceList) {
        if (deviceList == null) {
            return;
        }
        for (Device device : deviceList) {
            String savedRid = CacheManager.getString("ir_rcid_" + device.getId(), null);
            boolean needLoad = true;
            if (savedRid == null) {
                continue;
            }
            // Skips disk reading when a library with this rid is already loaded, which keeps the
            // list free of repeats.
            for (JSONObject json : sIRLibraryList) {
                if (json.optString(RID, "").equals(savedRid)) {
                    needLoad = false;
                    break;
                }
            }
            if (needLoad) {
                String libName = savedRid + ".json";
                if (FileUtil.sdcardFileExist("IRLibrary", libName)) {
                    String content = FileUtil.readSdcardFileContent("IRLibrary", libName);
                    try {
                        JSONObject json = new JSONObject(content);
                        sIRLibraryList.add(json);
                    } catch (JSONException e) {
                        Log.e("loadDeviceIRLibrary", e.getMessage());
                    }
                }
            }

            // The mapping is recorded even when the file is missing or fails to parse, so getIRLib
            // later goes straight to the list and disk lookups.
            sDeviceRidMap.put(device.getId(), savedRid);
        }
    }

    /**
     * Each constant carries a lowercase key string returned by getKey.
     */
    public enum IR_YAOKAN_KEY_VERSION_1 {
        ON("on"),
        OFF("off"),
        AH("ah"),
        AR("ar"),
        AA("aa"),
        AD("ad"),
        AW("aw");
        private String mValue;

        IR_YAOKAN_KEY_VERSION_1(String value) {
            mValue = value;
        }

        public String getKey() {
            return mValue;
        }
    }
}
