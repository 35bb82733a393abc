/*
 * Turns an array of fault ids for a device into a list of fault items. Each item is enriched with
 * its push count, title and info from a faults.json file in the device's SD-card folder. Before
 * that, the device's model fields are filled in from ProductCatalog. When the device is registered
 * in DeviceManager and the data is not redirected, the joined ids and the fault text are also
 * written into that registered device's status.
 */
package com.garrevan.lib.util;

import android.text.TextUtils;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.lib.device.ItemInfo;
import com.garrevan.lib.device.TreeNode;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.view.util.ActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultUtil {
    private static final String TAG = "e";

    /**
     * Returns null when the device or the id array is null, or when the device's folder name is
     * empty. If faults.json is absent, each item carries only its id and the device id as label.
     * Throws JSONException if the file content is not a JSON array of objects.
     */
    public static List<ItemInfo> loadFaults(Device monitoredDevice,
                                            boolean type, JSONArray fidArr, boolean isRedirectData)
            throws JSONException {

        if (monitoredDevice == null)
            return null;

        if (fidArr == null) {
            Log.e(TAG, "Fids字段为空.");
            return null;
        }

        String did = monitoredDevice.getId();
        Log.i(TAG, "did=" + did);

        TreeNode modelPath = ProductCatalog.getInstance().getModel(monitoredDevice.getModelId());

        if (modelPath != null) {
            monitoredDevice.setFirm(modelPath.getPath());
            monitoredDevice.setProduct(modelPath.getUrl());
            monitoredDevice.setModel(modelPath.getIcon());
        }

        String folderName = monitoredDevice.getFolderName();
        if (TextUtils.isEmpty(folderName)) {
            Log.i(TAG, "FaultMessage json folder is null or \"\"");
            return null;
        }

        // 设备在局域网在线且消息来自服务器时只记录日志
        if (monitoredDevice.isLanOnline() && type) {
            // The call only logs here and carries on, so the message is still processed.
            Log.i(TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
        }

        String faultContents = FileUtil.readSdcardFileContent(folderName,
                "faults.json");

        // Stays null when the file could not be read, which skips the lookup below.
        JSONArray fault_array = null;
        if (faultContents != null) {
            fault_array = new JSONArray(faultContents);
        }

        // 改变故障信息
        List<ItemInfo> faultList = new ArrayList<ItemInfo>();

        StringBuilder faultInfo = new StringBuilder();
        StringBuilder faults = new StringBuilder();

        for (int i = 0; i < fidArr.length(); i++) {
            ItemInfo fault = new ItemInfo();
            // optInt yields 0 for entries that are not numbers, so those become the name "0".
            fault.setName(String.valueOf(fidArr.optInt(i)));
            fault.setLabel(did);

            // Builds a comma-joined id string, for example fids [3,7] give "3,7" with no trailing
            // comma.
            faults.append(String.valueOf(fidArr.optInt(i)));
            if (i < fidArr.length() - 1) {
                faults.append(",");
            }

            if (fault_array != null) {
                for (int j = 0; j < fault_array.length(); j++) {
                    JSONObject item = fault_array.getJSONObject(j);
                    Log.i(TAG, "item:" + item);
                    // The string name is compared with String.equals against the raw "id" value,
                    // so only JSON ids stored as strings such as "3" match; a numeric 3 does not.
                    if (fault.getName() != null
                            && fault.getName().equals(item.get("id"))) {
                        if (item.has("push")) {
                            fault.setCount(item.getInt("push"));
                        }
                        if (item.has("title")) {
                            fault.setDescription(item.getString("title"));
                            // Text from every matching entry accumulates here as title, a newline,
                            // then info and a blank line.
                            faultInfo.append(item.getString("title"));
                            faultInfo.append("\n");
                        }
                        if (item.has("info")) {
                            fault.setNote(item.getString("info"));
                            faultInfo.append(item.getString("info"));
                            faultInfo.append("\n\n");
                        }
                    }
                }
            }

            faultList.add(fault);
        }

        // The status update goes to the instance held by DeviceManager, found by id, not to the
        // device passed in.
        Device monitoringDevice = DeviceManager.getInstance().findDevice(did);
        Log.i(TAG, "faults.toString():" + faults.toString() + ",isOfflineMsg:" + isRedirectData);
        if (monitoringDevice != null && !isRedirectData) {
            // An empty id array gives "" and the single id -1 gives "-1"; both are treated as no
            // fault, and the fault id status is reset to "0".
            if (!faults.toString().isEmpty() && !"-1".equals(faults.toString())) {
                if (faultList.isEmpty()) { // 没有故障项,只处理故障值
                    monitoringDevice.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_ID), faults.toString());
                } else { // 有故障项
                    ActionUtil.changeFaultInfo(monitoringDevice, faults.toString(), faultInfo.toString());
                    monitoringDevice.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_ID), faults.toString());
                    monitoringDevice.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_CONTENT),
                            faultInfo.toString());
                    Log.i(TAG, "FaultUtil故障内存更新");
                }
            } else {
                ActionUtil.changeFaultInfo(monitoringDevice, "0", "");
                monitoringDevice.updateStatus(String.valueOf(TYPE.DEVICE_FAULT_ID), "0");
                Log.i(TAG, "FaultUtil device无故障内存更新");
            }
            // The raw id array is stored under "fids" in both the fault and no-fault cases.
            monitoringDevice.getStatus().put("fids", fidArr);
        }

        return faultList;

    }
}
