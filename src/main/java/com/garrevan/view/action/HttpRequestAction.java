/*
 * Builds an HTTP request from comma-separated parameter names and a value template, sends it on a
 * worker thread, and reports the outcome by firing a callback condition. perform resolves the URL,
 * prefixes the server base and calls requestData. requestData checks the network, then starts a
 * thread that picks one of two JSON builders, sends a blocking request, and retries when it times
 * out. The response is stored in data, and the status goes into the inherited value field: "1" on
 * success, otherwise error text. clear raises clearFlag so an in-flight thread drops its result,
 * and getData unwraps a nested "data" object.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.Device;
import com.garrevan.base.request.HttpBlockRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：http 请求
 */
public class HttpRequestAction extends BaseAction implements DataProvider {
    private static final String TAG = HttpRequestAction.class.getSimpleName();

    /**
     * Comma-separated parameter names, matched by position to the comma-separated pieces of the
     * resolved values template.
     */
    private String params;
    private String values;
    private String url;
    /**
     * Resolved through getRealValue on every attempt, so it can be bound to data rather than
     * fixed.
     */
    private String method = "post";
    /**
     * Fired after every outcome, including success, network unavailable, retries exhausted and a
     * non-timeout error.
     */
    private Condition callbackCondition;
    /**
     * Last response body, written from the worker thread and read through getData.
     */
    private JSONObject data;
    /**
     * Set by clear and reset by perform; the worker checks it before sending and again after the
     * blocking call returns.
     */
    private boolean clearFlag = false;
    /**
     * Compared with the string "true"; any other text makes a 16A socket use the plain JSON
     * builder.
     */
    private String needTransfer = "true";

    /**
     * 获取third opt code.
     * @param aid
     * @param value
     *
     * @return json string or null
     */
    private String getOptCodeStr(Device device, String aid, String value) {
        // Returns null for any missing input, so the caller treats null as unable to build a
        // command.
        if(device == null || aid == null ){
            return null;
        }
        if(value == null){
            return null;
        }
        JSONObject irLib = IRDeviceGlobal.getIRLib(device);
        if (irLib == null) {
            return null;
        }
        // rc_command maps key codes to IR command objects; only the entry for the computed code is
        // forwarded.
        JSONObject rc_command = irLib.optJSONObject("rc_command");
        JSONObject status = device.getStatus();
        String currentTemp  = null;
        String currentMode  = null;
        // The current temperature and mode are read from the status "as" object and stay null when
        // it is absent.
        if((status != null) && (status.optJSONObject("as") != null)) {
            JSONObject as = status.optJSONObject("as");
            currentTemp = as.optString(Constant.IR_KTB_AID.CURRENT_TEMP.getAid(), "");
            currentMode = as.optString(Constant.IR_KTB_AID.MODE.getAid(), "");
        }
        com.garrevan.base.util.Log.i(TAG, "getOptCodeStr currentTemp,currentMode:" + currentTemp + "," + currentMode);
        // Switching off needs neither temperature nor mode, so only that case skips the empty
        // checks below; every other branch can then rely on currentTemp and currentMode being
        // non-empty.
        boolean isSwitchOff = aid.equals(Constant.IR_KTB_AID.SWITCH.getAid())
                && value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_OFF.getValue());
        if (!isSwitchOff && TextUtils.isEmpty(currentTemp)) {
            return null;
        }
        if (!isSwitchOff && TextUtils.isEmpty(currentMode)) {
            return null;
        }
        String code  = null;
        if (aid.equals(Constant.IR_KTB_AID.SWITCH.getAid())) {
            if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_ON.getValue())) {
                if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                    // For example, switching on in cold mode at current temperature "26" gives the
                    // AR key followed by "26".
                    code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey() + currentTemp;
                } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                    code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey() + currentTemp;
                } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {
                    code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())) {
                    code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                } else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())){
                    code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                }else {
                    com.garrevan.base.util.Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
                }
            } else if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_OFF.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.OFF.getKey();
            }
        } else if (aid.equals(Constant.IR_KTB_AID.MODE.getAid())) {
            // Only cold and hot codes carry a temperature suffix; auto, blast and dehumidification
            // use the bare key.
            boolean needTemp = false;
            if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                needTemp = true;
            } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                needTemp = true;
            } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
            } else if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())){
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
            }else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
            }else {
                com.garrevan.base.util.Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
            }
            if (code != null && needTemp) {
                code = code + currentTemp;
            }
        } else if (aid.equals(Constant.IR_KTB_AID.CURRENT_TEMP.getAid())) {
            // A temperature change is only supported in cold or hot mode. The new value is
            // appended, so value "24" in hot mode gives the AH key followed by "24".
            if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
            } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                code = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
            } else {
                com.garrevan.base.util.Log.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
            }
            if (code != null) {
                code = code + value;
            }
        }

        // The command is built only when a code was chosen and exists in rc_command; an unknown
        // mode or temperature yields null.
        if (code == null || rc_command == null ) {
            return  null;
        } else {
            JSONObject ir = rc_command.optJSONObject(code);
            if(ir == null){
                return  null;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // zip and version fall back to 1 when the library omits "zip" or "v".
                jsonObject.put("zip", irLib.optInt("zip", 1));
                jsonObject.put("version", irLib.optInt("v", 1));
                JSONObject resultRC = new JSONObject();
                resultRC.put(code, rc_command.optJSONObject(code));
                jsonObject.put("rc_command", resultRC);
                JSONObject resultAs = new JSONObject();
                // "as" echoes the requested aid and value next to the single selected command.
                resultAs.put(aid, value);
                jsonObject.put("as", resultAs);
                return jsonObject.toString();
            } catch (JSONException e) {
                com.garrevan.base.util.Log.e(TAG, "JSONException:" + e.getMessage());
                return null;
            }

        }
    }

    /**
     * The type is chosen by the first character: "[" gives a JSONArray and "{" gives a JSONObject.
     * Any other start, or malformed text, returns null.
     */
    private Object isJson(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        Object json = null;
        try {
            if (jsonStr.startsWith("[")) {
                json = new JSONArray(jsonStr);
            } else if (jsonStr.startsWith("{")) {
                json = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private String makeIRJsonParam(XmlContainer container, Object... datasource) {
        // Returns null when names or values are unset, and requestData sends that null as the
        // parameters.
        if (params == null || values == null) {
            return null;
        }
        String tempValue = getRealValue(container, values, "0", "down", datasource);

        String[] params1 = params.split(",");
        String[] values1 = tempValue.split(",");

        JSONObject object = new JSONObject();

        try {
            // When there are more values than names nothing is added, and the result is "{}".
            if (params1.length >= values1.length) {
                boolean isNeedSendThirdOptCode =  needConvertCode(container.getDevice());
                String dvid = null;
                String value = null;

                for (int i = 0; i < values1.length; i++) {
                    // For sockets that need a third-party code, dvid and value are held back
                    // instead of copied, so they can be replaced below.
                    if (isNeedSendThirdOptCode && ("dvid".equals(params1[i]) || "value".equals(params1[i]))) {
                        if ("dvid".equals(params1[i])) {
                            dvid = values1[i];
                        } else if ("value".equals(params1[i])) {
                            value = values1[i];
                        }
                    } else {
                        object.put(params1[i], values1[i]);
                    }
                }
               // Both must be present. If getOptCodeStr cannot build a command, the whole
               // parameter string becomes null rather than a partial object.
               if(dvid != null && value != null){
                  String optCode = getOptCodeStr(container.getDevice(), dvid, value);
                   if (optCode == null) {
                       return null;
                   } else {
                       // The original dvid is replaced by the send-third-opt-code aid, and value
                       // carries the converted command JSON.
                       object.put("dvid", Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid());
                       object.put("value", Util.convertJsonStrToMoudleType(optCode));
                   }
               }
                // Only the first unmatched name gets "", so names "a,b,c,d" with values "1,2" give
                // {"a":"1","b":"2","c":""}, and d is dropped.
                if (params1.length > values1.length) {
                    object.put(params1[values1.length], "");
                }
            }
        } catch (Exception e) {
            com.garrevan.base.util.Log.e(TAG, "xml中IR http参数解析异常，请检查");
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * 生成json参数.
     * <br>参数以#,$作为括号时，以http的json格式进行传入值。
     *
     * @param container XmlContainer
     * @param datasources Object...
     *
     * @return String json param
     */
    private String makeJsonParam(XmlContainer container, Object... datasources) {
        if(params == null || values == null){
            return null;
        }
        String tempValue = getRealValue(container, values, "0", "down", datasources);
        String[] params1 = params.split(",");
        JSONObject json = new JSONObject();

        try {
            // A "#" switches to embedded-JSON mode: every "#" becomes "{" and every "$" becomes
            // "}". For example, #"k":1$ becomes {"k":1} and is stored under the first parameter
            // name.
            boolean blnHasSpecialSign = tempValue.contains("#");
            if (blnHasSpecialSign) {
                String transformedValue = tempValue.replace("#", "{").replace("$", "}");

                Object jsonObj = isJson(transformedValue);

                // If the transformed text does not parse as JSON, it is stored as a plain string
                // instead.
                if (jsonObj == null) {
                    json.put(params1[0], transformedValue);
                } else {
                    json.put(params1[0], jsonObj);
                }
            } else {
                // Without "#", names and values pair by position as in makeIRJsonParam, including
                // the single trailing "" for one extra name and "{}" when values outnumber names.
                String[] values1 = tempValue.split(",");
                if (params1.length >= values1.length) {
                    for (int i = 0; i < values1.length; i++) {
                        json.put(params1[i], values1[i]);
                    }

                    if (params1.length > values1.length) {
                        json.put(params1[values1.length], "");
                    }
                }
            }

        } catch (JSONException e) {
            com.garrevan.base.util.Log.e(TAG, "xml中http参数解析异常，请检查");
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * 判断设备是否需要发送third opt code.
     * <br>16A插座的current_self_id为空值且current_third_id不为空值时需要。
     *
     * @param device Device
     *
     * @return boolean
     */
    private boolean needConvertCode(Device device) {
        // True only for a 16A socket whose status "as" has a self id equal to the none value and a
        // third id that differs from its none value. A missing status or "as" gives false.
        boolean isNeed = false;
        if (ViewUtil.is16ASocketType(device)) {
            JSONObject statusJsonObject = device.getStatus();
            if (statusJsonObject != null) {
                JSONObject xmlAs = statusJsonObject.optJSONObject("as");
                if (xmlAs != null) {
                    String aid = Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid();
                    String selfId = xmlAs.optString(aid, "");
                    if (selfId.equals(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())) {
                        aid = Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid();
                        String thirdID = xmlAs.optString(aid, "");
                        if (!thirdID.equals(Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue())) {
                            isNeed = true;
                        }
                    }
                }
            }
        }
        return isNeed;
    }


    private void requestData(final XmlContainer container, Context context,
                             final String url, final Object... args) {
        // Without a network no thread is started; the tip text becomes the value and the callback
        // fires at once on the caller's thread.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            value = Util.getString(ResourceIds.string.tip_network_unavailable);
            com.garrevan.base.util.Log.i(TAG, "Request data fail:" + value);
            ActionUtil.performAction(container, callbackCondition, name);
            return;
        }

        // Each call starts its own thread, and retries recurse inside it, so several requests from
        // repeated perform calls can overlap and all write the same data and value fields.
        new Thread() {
            private void request(int count) {
                String method1 = getRealValue(container, method, "0", "down", args);
                com.garrevan.base.util.Log.i(TAG, "url： " + url + " method: " + method1);

                String params1 = null;
                // The IR builder is used only for 16A sockets while needTransfer is "true".
                if (ViewUtil.is16ASocketType(container.getDevice()) && needTransfer.equals("true")) {
                    params1 = makeIRJsonParam(container, args);
                } else {
                    params1 = makeJsonParam(container, args);
                }

                HttpBlockRequest request = new HttpBlockRequest(url, method1, params1);

                // Blocks this worker thread until the request finishes or times out.
                HttpHelper.sendRequest(request);

                // If clear ran during the send, the result is discarded: data and value stay
                // unchanged and no callback fires.
                if (clearFlag) {
                    return;
                }

                JSONObject jsonObject = request.getData();
                // data is overwritten even on failure, so getData reflects the latest attempt.
                data = jsonObject;
                if (request.isSuccess()) {
                    value = "1";
                    com.garrevan.base.util.Log.i(TAG, "Request data ok");

                    ActionUtil.performAction(container, callbackCondition, name);
                } else {
                    if (request.isTimeout()) {
                        com.garrevan.base.util.Log.e(TAG,
                                "Request data error, try again:" + count);
                        // Attempts are numbered from 1. A third timeout raises count to 4, so at
                        // most three attempts are made before the unreachable-server tip is
                        // reported.
                        ++count;
                        if (count <= 3) {
                            request(count);
                            return;
                        }

                        value = Util.getString(ResourceIds.string.tip_server_unconnect);
                        com.garrevan.base.util.Log.i(TAG, "Request data fail:" + value);
                        ActionUtil.performAction(container, callbackCondition, name);
                    } else {
                        // Non-timeout failures are not retried; the request's error text becomes
                        // the value.
                        value = request.getError();
                        com.garrevan.base.util.Log.i(TAG, "Request data fail:" + value);
                        ActionUtil.performAction(container, callbackCondition, name);
                    }
                }
            }

            @Override
            public void run() {
                // Covers a clear that arrives between start and run, which skips the request
                // entirely.
                if (clearFlag) {
                    return;
                }

                request(1);
            }
        }.start();
    }

    public void removeData() {

    }

    @Override
    public void clear() {
        // Only stops the callback of a request in flight; data and value keep their last contents.
        clearFlag = true;
    }

    @Override
    public JSONObject getData() {
        // Returns the nested "data" object when it is a non-empty object, otherwise the whole
        // response. For example, {"data":{"a":1}} gives {"a":1}, but {"data":{}} gives the full
        // body.
        if(data != null && data.has("data")){
            JSONObject dataObj = data.optJSONObject("data");
            if(dataObj == null || dataObj.length() <= 0){
                return data;
            }else {
                return dataObj;
            }
        }else {
        return data;
        }
    }

    @Override
    public String getValue() {
        // "0" is reported until the first request records a status.
        if (value == null) {
            return "0";
        } else {
            return value;
        }
    }

    @Override
    public boolean perform(XmlContainer container, Context context,
                           Object... args) {
        // Reset first so that a clear from an earlier run does not suppress this request's
        // callback.
        clearFlag = false;
        String url1 = getRealValue(container, url, "0", "down", args);
        // The resolved URL is relative and is appended to the server base.
        url1 = Server.httpServer_V20 + url1;
        requestData(container, context, url1, args);
        // Always returns true; success or failure is only reported later through
        // callbackCondition.
        return true;
    }

    /**
     * Sets callback condition.
     *
     * @param callbackCondition Condition
     */
    public void setCallbackCondition(Condition callbackCondition) {
        this.callbackCondition = callbackCondition;
    }


}
