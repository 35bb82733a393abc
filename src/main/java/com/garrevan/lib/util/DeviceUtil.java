/*
 * Static helpers for devices. They cover an online check against DeviceManager, a model-prefix
 * check, and image lookups through ProductCatalog and ConfigLoader. They also handle drag
 * reordering of a device list, with order numbers written to the database. Other helpers apply an
 * infrared library config to the shared IR state and check whether the logged-in user is host in a
 * member list. None of the helpers keep state of their own; they read and write IRDeviceGlobal,
 * CacheManager and UserSession.loginUser.
 */
package com.garrevan.lib.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.lib.request.ir.IRGetDeviceIdRequest;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.UserSession;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.domain.Config;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {
    public static boolean isOnlineDevice(String did) {
        return DeviceManager.getInstance().hasDeviceNamed(did);
    }

    public static boolean isFdaDevice(String modelId) {
        // The prefix match is case-sensitive, so only the all-lower and all-upper spellings match;
        // a null id gives false.
        return modelId != null
                && (modelId.startsWith("fda50693") || modelId.startsWith("FDA50693"));
    }

    public static Drawable getDrawable(String path, boolean isOem) {
        return ProductCatalog.getInstance().getDrawable(path, isOem);
    }

    public static Bitmap getBitmap(String path, boolean isOem) {
        return ProductCatalog.getInstance().getBitmap(path, isOem);
    }

    public static Bitmap getDeviceLogo(Device device) {
        Config config = ConfigLoader.getConfig(device.getModelId());
        // A bitmap is loaded only when the model has a config and that config names a logo;
        // otherwise the result is null.
        if (config != null && config.getLogo() != null) {
            return FileUtil.loadBitmapFromCache(device, config.getLogo());
        }
        return null;
    }

    public static JSONObject moveDevice(int newPosition, int oldPosition,
                                        List<Device> marray) {
        // newPosition is an offset, not an index: the target index is oldPosition minus
        // newPosition, and 0 means no move, so null is returned.
        if (newPosition == 0) {
            return null;
        }
        // Example: oldPosition 3 and newPosition 2 give target 1. Take orders 8, 7, 6 at indices 1
        // to 3. The moved device takes order 8. The devices at 1 and 2 shift to 2 and 3 with
        // orders 7 and 6.
        int temp = oldPosition - newPosition;
        JSONObject jsonObject = new JSONObject();
        Device oldDevice = marray.get(oldPosition);

        synchronized (marray) {
            // The target's order number is read before any entry is shifted, because the loop
            // below overwrites that slot's occupant.
            int newOrderNo = marray.get(temp).getOrder();
            oldDevice.setOrder(newOrderNo);
            DBUtil.instance().updateDeviceOrderNo(oldDevice.getId(),newOrderNo,UserSession.loginUser.getUid());
            try {
                // A positive offset moves the device toward index 0: each entry from the target up
                // to oldPosition-1 moves down one slot and its order drops by 1. A negative offset
                // mirrors this, shifting entries up one slot with order plus 1.
                if (newPosition > 0) {
                    for (int i = oldPosition; i > temp; i--) {
                        Device toMovedDevice = marray.get(i - 1);

                        int orderNo = toMovedDevice.getOrder() - 1;
                        toMovedDevice.setOrder(orderNo);

                        jsonObject.put(toMovedDevice.getId(), orderNo);

                        DBUtil.instance().updateDeviceOrderNo(
                                toMovedDevice.getId(), orderNo,UserSession.loginUser.getUid());

                        marray.set(i, toMovedDevice);
                    }
                } else {
                    for (int i = oldPosition; i < temp; i++) {
                        Device toMovedDevice = marray.get(i + 1);

                        int orderNo = toMovedDevice.getOrder() + 1;
                        toMovedDevice.setOrder(orderNo);

                        jsonObject.put(toMovedDevice.getId(), orderNo);

                        DBUtil.instance().updateDeviceOrderNo(
                                toMovedDevice.getId(), orderNo,UserSession.loginUser.getUid());

                        marray.set(i, toMovedDevice);
                    }
                }
                // The returned object maps each changed device id to its new order number, ready
                // for the caller to send on.
                jsonObject.put(oldDevice.getId(), newOrderNo);
                marray.set(temp, oldDevice);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonObject;
    }

    /**
     * 根据返回的数据应用红外库
     *
     * @param device      设备
     * @param irLibConfig 红外库配置
     */
    public static void applyIrConfig(Device device, JSONObject irLibConfig) {
        // Walks each key and value of the config, skipping empty ones. The third-library key
        // either clears the device's library id, starts a download, or records the id. The
        // self-library key records the id and sends a device status when it changes. Any other key
        // is ignored.
        if (device != null && irLibConfig != null) {
            String deviceId = device.getId();
            Iterator<String> keys = irLibConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = irLibConfig.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(key)) {
                        // The "none" value removes the device's library id from the map and its
                        // "ir_rcid_" cache entry.
                        if (Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue()
                                .equals(value)) {
                            if (IRDeviceGlobal.sDeviceRidMap.containsKey(deviceId)) {
                                IRDeviceGlobal.sDeviceRidMap.remove(deviceId);
                                CacheManager.remove("ir_rcid_"
                                        + deviceId);
                            }
                            continue;
                        }
                        // While either download flag is set, third-library entries are skipped
                        // without any other change.
                        if (IRDeviceGlobal.sIsIRLibDownloading) { // 已经下载中，忽略
                            continue;
                        }
                        if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
                            continue;
                        }
                        // 检查红外库文件是否在sdcard存在
                        boolean isExist = FileUtil.sdcardFileExist("IRLibrary", value
                                + ".json");
                        if (!isExist) {
                            // The passive flag is set before the request is sent, so later
                            // third-library entries are skipped while it stays true.
                            IRDeviceGlobal.sIsIRLibDownloadingPassive = true;
                            HttpHelper.send(new IRGetDeviceIdRequest(deviceId, value));
                        } else {
                            String ridCache = IRDeviceGlobal.sDeviceRidMap.get(deviceId);
                            Log.i("handleIRlib", "savedRid" + ridCache);
                            // The cache and map are written, and a status is sent, only when the
                            // library file is present and its id differs from the stored one.
                            if (ridCache == null || !value.equals(ridCache)) {
                                Log.i("handleIRlib", "reset savedRid");
                                CacheManager.addCache(new String[]{"ir_rcid_"
                                        + deviceId}, new String[]{value});
                                IRDeviceGlobal.sDeviceRidMap.put(deviceId, value);
                                MessageDispatcher.getInstance()
                                        .sendDeviceStatus(deviceId);
                            }
                        }
                    } else if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
                        // A status is sent only when an earlier self id exists and differs. The
                        // first value is stored silently, and the new value is stored in every
                        // case.
                        if (IRDeviceGlobal.sSelfLibId != null) {
                            if (!value.equals(IRDeviceGlobal.sSelfLibId)) {
                                MessageDispatcher.getInstance().sendDeviceStatus(
                                        deviceId);
                            }
                        }
                        IRDeviceGlobal.sSelfLibId = value;
                    }
                }
            }
        }
    }

    /**
     * Returns true on the first entry whose uid equals the logged-in uid and whose host is 1; a
     * null array gives false.
     */
    public static boolean isCurrentUserHost(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    // host is read only after the uid matches. A matching entry with a missing or
                    // non-integer host throws, is logged, and is then skipped.
                    if (UserSession.loginUser.getUid().equals(
                            object.optString("uid"))
                            && object.getInt("host") == 1) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
