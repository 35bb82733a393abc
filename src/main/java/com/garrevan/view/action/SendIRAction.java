/*
 * Turns a control request for an infrared air-conditioner device into either a generic send or a
 * directly built infrared code. perform reads the device status object "as". The device counts as
 * third-party only when its self id equals the none value and its third id does not. Otherwise, or
 * when the device itself is virtual, the stored value goes to the parent action. For a third-party
 * device, the first dvid and the evaluated first value go to getOptCodeStr. It picks a key from
 * the mode and temperature, looks up its code in the device's IR library and wraps it as JSON for
 * sendCommand.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIRAction extends SendAction {

    private static final String TAG = SendIRAction.class.getSimpleName();
    private Condition condition = null;
    /**
     * Raw configured value, possibly several comma-separated parts; the direct infrared path uses
     * only the first part, and every other path copies the whole string into the parent's value
     * before delegating.
     */
    private String value;

    /**
     * Returns a JSON string shaped as {zip, version, rc_command:{key: code}} for one control, or
     * null when an argument is null, the IR library is absent, the status lacks a current
     * temperature or mode, the aid and value map to no key, or the library has no code under that
     * key.
     */
    private String getOptCodeStr(Device device, String aid, String value) {
        if (device == null || aid == null || value == null) {
            return null;
        }
        // Only a start value: each supported branch below overwrites it, and finalIRCode stays
        // null when no branch matches.
        IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1 irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR;
        JSONObject irCodeJson = IRDeviceGlobal.getIRLib(device);
        String finalIRCode = null;
        if (irCodeJson != null) {
            JSONObject command = irCodeJson.optJSONObject("rc_command");
            JSONObject status = device.getStatus();
            JSONObject asObj = null;
            String currentTemp = null;
            String currentMode = null;
            // Both readings default to empty strings, so a missing "as" object or entry ends the
            // method with null below, even for a switch-off request that would not use them.
            if (status != null) {
                asObj = status.optJSONObject("as");
                if (asObj != null) {
                    currentTemp = asObj.optString(Constant.IR_KTB_AID.CURRENT_TEMP.getAid(), "");
                    currentMode = asObj.optString(Constant.IR_KTB_AID.MODE.getAid(), "");
                }
            }
            Log.i(TAG, "getOptCodeStr currentTemp,currentMode:" + currentTemp + "," + currentMode);
            if (TextUtils.isEmpty(currentTemp)) {
                return null;
            }

            if (TextUtils.isEmpty(currentMode)) {
                return null;
            }
            // Switch on resends the current mode: the cooling and heating keys get the current
            // temperature appended, while auto, blast and dehumidify keys stand alone; switch off
            // uses the OFF key, and any other switch value leaves no key. A mode request applies
            // the same key and temperature rules to the requested mode instead of the stored one.
            if (aid.equals(Constant.IR_KTB_AID.SWITCH.getAid())) {
                //开关控制
                if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_ON.getValue())) {
                    //打开
                    //需要传当前模式和当前温度
                    if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                        //制冷模式
                        irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR;
                        finalIRCode = irKey.getKey() + currentTemp;
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                        //制热模式
                        irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH;
                        finalIRCode = irKey.getKey() + currentTemp;
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {
                        irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA;
                        finalIRCode = irKey.getKey();
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())) {
                        irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW;
                        finalIRCode = irKey.getKey();
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())) {
                        irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD;
                        finalIRCode = irKey.getKey();
                    } else {
                        Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
                    }
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_OFF.getValue())) {
                    //关闭
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.OFF;
                    finalIRCode = irKey.getKey();
                }
            } else if (aid.equals(Constant.IR_KTB_AID.MODE.getAid())) {
                //模式控制
                if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                    //制冷模式
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR;
                    finalIRCode = irKey.getKey() + currentTemp;
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                    //制热模式
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH;
                    finalIRCode = irKey.getKey() + currentTemp;
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA;
                    finalIRCode = irKey.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())) {
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW;
                    finalIRCode = irKey.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())) {
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD;
                    finalIRCode = irKey.getKey();
                } else {
                    Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
                }
            } else if (aid.equals(Constant.IR_KTB_AID.CURRENT_TEMP.getAid())) {
                //温度控制
                // 需要当前模式;
                //temp为当前模式下所调节的温度
                if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR;
                    finalIRCode = irKey.getKey();
                } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                    irKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH;
                    finalIRCode = irKey.getKey();
                } else {
                    Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
                }
                // For a temperature request the new value is appended to the current mode's key,
                // and only cooling and heating qualify; for example, mode cold with value 24 gives
                // the AR key string followed by 24, whatever temperature was stored.
                if (finalIRCode != null) {
                    finalIRCode = finalIRCode + value;
                }
            }

            // The chosen key must exist in the library's rc_command map; the result carries only
            // that entry plus zip and v, each defaulting to 1, with v written out as version.
            if (finalIRCode != null && command != null) {
                JSONObject irCode = command.optJSONObject(finalIRCode);
                if (irCode != null) {
                    try {
                        JSONObject rc_json = new JSONObject();
                        int zip = irCodeJson.optInt("zip", 1);
                        int version = irCodeJson.optInt("v", 1);
                        rc_json.put("zip", zip);
                        rc_json.put("version", version);
                        JSONObject command_json = new JSONObject();
                        command_json.put(finalIRCode, irCode);
                        rc_json.put("rc_command", command_json);
                        return rc_json.toString();
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException:" + e.getMessage());
                        return null;
                    }
                }

            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {
        // Without a device the action stops with false before any sending.
        Device dev = container.getDevice();
        if (dev == null) {
            return false;
        }
        // Only the opt command with non-empty dvid and value can take the direct path; anything
        // else falls through to the parent with the value copied over.
        if (!TextUtils.isEmpty(cmd) && "opt".equals(cmd)) {
            if (!TextUtils.isEmpty(dvid) && !TextUtils.isEmpty(value) && cmd.equals("opt")) {
                //仅当当前控制的是第三方设备时才直接发送红外码
                JSONObject status = dev.getStatus();
                JSONObject asObj = null;
                // Starts as virtual, so a missing status or "as" object keeps the parent path; it
                // turns false only for no self id together with a third id other than none.
                boolean isVirtual = true;
                if (status != null) {
                    asObj = status.optJSONObject("as");
                    if (asObj != null) {
                        String currentSelfId = asObj.optString(Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid(), "");
                        if (currentSelfId.equals(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())) {
                            String currentThirdId = asObj.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "");
                            if (!currentThirdId.equals(Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue())) {
                                isVirtual = false;
                            }
                        }
                    }
                }
                if (isVirtual || dev.isVirtual()) {
                    super.value = value;
                    return super.perform(container, context, args);
                }
                // Only dvids[0] is passed to getOptCodeStr as the aid; later ids are ignored here.
                String[] dvids = dvid.split(",");
                // Shadows the field with its first comma-separated part.
                String value = this.value.split(",")[0];
                // Evaluates the part against the container using the inherited decimal and round
                // settings; decimal must parse as an int, or parseInt throws.
                String code = ParserUtil.calcExpress(container, value,
                        Integer.parseInt(decimal), round);
                String str = getOptCodeStr(dev, dvids[0], code);
                // When no code can be built, nothing is sent, yet true is still returned and the
                // parent path is not tried.
                if (str != null) {
                    // Sends the Util-converted JSON for this device id under the
                    // send-third-opt-code aid.
                    ViewGlobal.viewAction.sendCommand(dev.getId(), new String[]{Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid()},
                            new String[]{Util.convertJsonStrToMoudleType(str)});
                }
                return true;
            }
        }
        super.value = value;
        return super.perform(container, context, args);
    }

    @Override
    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
