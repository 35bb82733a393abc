/*
 * Exposes one device's controls and data to JavaScript in a WebView, with every call tied to the
 * device id fixed at construction. Most methods look that id up in DeviceManager each time.
 * Missing devices are logged, and virtual devices get a toast instead of the action. Permitted
 * actions are posted to BaseHandler as numeric messages or sent as ActsMessage or DeviceOptMessage
 * through MessageDispatcher. httpReq runs a blocking request and returns the response or an error
 * JSON string. For virtual devices, opt changes the status locally instead of sending a command.
 */
package com.garrevan.lib.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.request.HttpAsyncRequest;
import com.garrevan.base.request.HttpBlockRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.core.WebViewActivity;
import com.garrevan.lib.message.query.ActsMessage;
import com.garrevan.lib.message.query.DeviceOptMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.UserSession;
import com.garrevan.view.action.WeatherAction;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.MenuManager;
import com.garrevan.view.util.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBridge {
    private static final String TAG = "b";
    /**
     * Used only by openURL as the context that starts WebViewActivity; other launches and checks
     * go through Global.context.
     */
    private Activity activity;
    /**
     * The id every lookup, message and database query uses; it never changes after construction,
     * so one bridge serves exactly one device.
     */
    private String deviceId;

    public DeviceBridge(String str, Activity activity) {
        this.deviceId = str;
        this.activity = activity;
    }

    // Sends the request, retrying on timeout up to the third attempt.
    private String requestWithRetry(int i, HttpBlockRequest httpBlockRequest) {
        // The same request object is sent again on each retry, so any state it keeps from the
        // previous attempt carries over.
        HttpHelper.sendRequest(httpBlockRequest);
        String string;
        // Success is checked before timeout, so a response that is both successful and flagged as
        // timed out is still returned as data.
        if (httpBlockRequest.isSuccess()) {
            string = httpBlockRequest.getData().toString();
            return string;
        } else if (httpBlockRequest.isTimeout()) {
            Log.e(TAG, "Request data error, try again:" + i);
            int i2 = i + 1;
            // Attempts are counted from the i passed in; httpReq starts at 1. Timeouts at attempts
            // 1 and 2 recurse with 2 and 3, and a timeout at attempt 3 makes i2 = 4. That returns
            // the error JSON, so the request is sent at most three times.
            if (i2 > 3) {
                string = Util.getString(AppResource.string.tip_server_unconnect);
                Log.i(TAG, "Request data fail:" + string);
                return "{\"code\":-1,\"msg\":\"" + string + "\"}";
            }
            return requestWithRetry(i2, httpBlockRequest);
        } else {
            // Non-timeout failures are not retried; the request's error text is returned inside a
            // {"code":-1,"msg":...} string, the same shape as the final timeout case.
            string = httpBlockRequest.getError();
            Log.i(TAG, "Request data fail:" + string);
            return "{\"code\":-1,\"msg\":\"" + string + "\"}";
        }
    }

    @JavascriptInterface
    public void about(String str, String str2, String str3, String str4) {
        // This lookup and the two guards below recur in most methods here: a null device only
        // logs, and a virtual device only shows the virtual_device_no_opera toast.
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            JSONObject jSONObject = null;
            try {
                jSONObject = new JSONObject();
                // A key is added only for a non-null argument, so the page can omit any of the
                // four; showReset and showUpgrade are stored as the strings passed, not as
                // booleans.
                if (str != null) {
                    jSONObject.put("helpUrl", str);
                }
                if (str2 != null) {
                    jSONObject.put("questionUrl", str2);
                }
                if (str3 != null) {
                    jSONObject.put("showReset", str3);
                }
                if (str4 != null) {
                    jSONObject.put("showUpgrade", str4);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If a put throws, the exception is printed and the partly filled object is still
            // posted.
            BaseHandler.sendMsg(2039, jSONObject);
        }
    }

    @JavascriptInterface
    public void call(String str) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call; the
        // number is appended to "tel:" as given. This runs without any device lookup.
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + str));
        Global.context.startActivity(intent);
    }

    @JavascriptInterface
    public void close() {
        BaseHandler.sendMsg(2060);
    }

    @JavascriptInterface
    public void closeURL() {
        // Does nothing unless the current global context is a WebViewActivity; the menu-loaded
        // flag is reset before message 2090 is posted.
        if (Global.context instanceof WebViewActivity) {
            MenuManager.getInstance().setMenuLoaded(false);
            BaseHandler.sendMsg(2090);
        }
    }

    @JavascriptInterface
    public void deleteDevice() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts message 2036 with no payload; the receiver gets nothing that identifies the
            // device.
            BaseHandler.sendMsg(2036);
        }
    }

    @JavascriptInterface
    public void deviceUsers() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Same guards as deleteDevice; posts 2055 without a payload.
            BaseHandler.sendMsg(2055);
        }
    }

    @JavascriptInterface
    public void editName() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts 2035 without a payload once the device is present and not virtual.
            BaseHandler.sendMsg(2035);
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        return this.deviceId;
    }

    @JavascriptInterface
    public String getDeviceName() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            // Falls back to the cached device when the live list lacks it, so a name can still be
            // returned for a device that is not currently loaded; "" when neither has it.
            findDevice = DeviceManager.getInstance().findCachedDevice(this.deviceId);
        }
        return findDevice != null ? findDevice.getName() : "";
    }

    @JavascriptInterface
    public int getUnreadMsgNum() {
        // Counts unread "typeDevice" messages for this device and Global.user's uid; this reads
        // Global.user, while getUser reads UserSession.loginUser.
        return DBUtil.instance().getUnReadMsgCount(this.deviceId, "typeDevice", Global.user.getUid());
    }

    @JavascriptInterface
    public String getUser() {
        if (!UserSession.isLoggedIn()) {
            // Returns null both when no user is logged in and when building the JSON fails, so the
            // page cannot tell these cases apart.
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("name",
                    TextUtils.isEmpty(UserSession.loginUser.getNickname()) ? UserSession.loginUser.getLoginName() : UserSession.loginUser.getNickname());
            jSONObject.put("telephone",
                    Global.locale().toString().contains("zh_CN") ? UserSession.loginUser.getTelephone() : UserSession.loginUser.getEmail());
            jSONObject.put("uid", UserSession.loginUser.getUid());
            return jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getWeather() {
        // Returns only the cached "weather" value, or null if none is cached; nothing is fetched
        // here.
        return CacheManager.getString("weather", null);
    }

    @JavascriptInterface
    public void guess(String str, String str2, String str3) {
        // Argument order changes on the way through: the second parameter is passed before the
        // first, and the third goes last.
        ViewGlobal.viewAction.sendProductValue(this.deviceId, str2, str, str3);
    }

    @JavascriptInterface
    public void httpAsyncReq(String str, String str2, String str3, String str4, boolean z) {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // The device's own id goes first, followed by the four strings in the order given; the
            // result is not returned to JavaScript.
            HttpAsyncRequest httpAsyncRequest = new HttpAsyncRequest(findDevice.getId(), str, str2, str3, str4);
            httpAsyncRequest.setNeedLogin(z);
            HttpHelper.send(httpAsyncRequest);
        }
    }

    @JavascriptInterface
    public String httpReq(String str, String str2, String str3, boolean z) {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
            return null;
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
            return null;
        } else {
            HttpBlockRequest httpBlockRequest = new HttpBlockRequest(str, str2, str3);
            httpBlockRequest.setNeedLogin(z);
            // Blocks the calling thread for up to three attempts; the return is the response data,
            // an error JSON string, or null from the device guards above.
            return requestWithRetry(1, httpBlockRequest);
        }
    }

    @JavascriptInterface
    public void menuNextStep(String str) {
        // The menu commands here do not look up the device or reject virtual ones; each builds an
        // ActsMessage for the id and sends it through MessageDispatcher.
        ActsMessage actsMessage = new ActsMessage(this.deviceId);
        actsMessage.setCmd("actsStep");
        actsMessage.setRealStep(str);
        MessageDispatcher.getInstance().sendMessage(actsMessage);
    }

    @JavascriptInterface
    public void menuPause() {
        ActsMessage actsMessage = new ActsMessage(this.deviceId);
        actsMessage.setCmd("actsPause");
        MessageDispatcher.getInstance().sendMessage(actsMessage);
    }

    @JavascriptInterface
    public void menuStart() {
        ActsMessage actsMessage = new ActsMessage(this.deviceId);
        actsMessage.setCmd("actsStart");
        MessageDispatcher.getInstance().sendMessage(actsMessage);
    }

    @JavascriptInterface
    public void menuStop() {
        ActsMessage actsMessage = new ActsMessage(this.deviceId);
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice != null) {
            // The local menu status is cleared before the stop command is sent, and only when the
            // device is found; the command is sent either way.
            findDevice.setMenuStatus(null);
        }
        actsMessage.setCmd("actsStop");
        MessageDispatcher.getInstance().sendMessage(actsMessage);
    }

    @JavascriptInterface
    public void openURL(String str, boolean z) {
        // Unlike call and closeURL, this starts the page from the bound activity, passing the URL,
        // this device id and the needTitle flag as extras.
        Intent intent = new Intent(this.activity, WebViewActivity.class);
        intent.putExtra("url", str);
        intent.putExtra("deviceId", this.deviceId);
        intent.putExtra("needTitle", z);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void opt(String str, String str2) {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "没有找到设备");
            return;
        }
        DeviceOptMessage deviceOptMessage;
        // Real devices receive a DeviceOptMessage that holds both the raw comma-separated strings
        // and their split arrays. The key and value counts are compared only in the virtual branch
        // below.
        if (!findDevice.isVirtual()) {
            deviceOptMessage = new DeviceOptMessage(this.deviceId);
            deviceOptMessage.setCmd("opt");
            deviceOptMessage.setKeyString(str);
            deviceOptMessage.setKeys(str.split(","));
            deviceOptMessage.setValueString(str2);
            deviceOptMessage.setValues(str2.split(","));
            MessageDispatcher.getInstance().sendMessage(deviceOptMessage);
        } else {
            String[] split = str2.split(",");
            String[] split2 = str.split(",");
            // Keys and values pair by index. For example, keys "power,mode" and values "1,2" give
            // {"power":"1","mode":"2"} and str3 {"as":{"power":"1","mode":"2"},"from":"<id>"}.
            // Counts that differ only log an error and change nothing.
            if (split.length == split2.length) {
                int i;
                JSONObject jSONObject = new JSONObject();
                for (i = 0; i < split.length; i++) {
                    try {
                        jSONObject.put(split2[i], split[i]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String str3 = "{\"as\":" + jSONObject.toString() + ",\"from\":\"" + findDevice.getId() + "\"}";
                // The simulated report is posted first, then the device status is updated key by
                // key, and finally the view is refreshed from str3 parsed back into a JSONObject.
                BaseHandler.sendMsg(2061, str3);
                for (i = 0; i < split.length; i++) {
                    findDevice.updateStatus(split2[i], split[i]);
                }
                try {
                    DeviceViewManager.setDeviceValues(findDevice, new JSONObject(str3));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                Log.e(TAG, "操作参数有误");
            }
        }
    }

    @JavascriptInterface
    public String query() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            findDevice = DeviceManager.getInstance().findCachedDevice(this.deviceId);
        }
        // Uses the same live-then-cached lookup as getDeviceName; returns "" when there is no
        // device or no status, otherwise the status's string form.
        return (findDevice == null || findDevice.getStatus() == null) ? "" : findDevice.getStatus().toString();
    }

    @JavascriptInterface
    public String reqWeather() {
        String weather = getWeather();
        // The cached value is read before the refresh starts, so the caller receives the previous
        // weather, or null on the first call. A later call can pick up the refreshed value.
        WeatherAction.getWeather(Global.context);
        return weather;
    }

    @JavascriptInterface
    public void shareDevice() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Unlike the payload-free actions above, this one posts the device id with message
            // 2032.
            BaseHandler.sendMsg(2032, this.deviceId);
        }
    }

    @JavascriptInterface
    public void shareFriend() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            BaseHandler.sendMsg(2034, this.deviceId);
        }
    }

    @JavascriptInterface
    public void shareFriend(String str) {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts the same 2034 message as the no-argument overload, but the payload is a JSON
            // string that pairs deviceId with the page's data instead of the bare id.
            BaseHandler.sendMsg(2034, Util.getJsonString(new String[]{"deviceId", "data"}, new Object[]{this.deviceId, str}));
        }
    }

    @JavascriptInterface
    public void showMsg() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts 2033 with the device id as payload.
            BaseHandler.sendMsg(2033, this.deviceId);
        }
    }

    @JavascriptInterface
    public void startSpeechSynthesize(String str, int i, boolean z) {
        // Virtual devices are not rejected here; only a missing device stops the call.
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
            return;
        }
        Log.d(TAG, "startSpeechSynthesize speechStr,realStep,forcePlay: " + str + "," + i + "," + z);
        int currentSpeechIndex = findDevice.getCurrentSpeechIndex();
        Log.d(TAG, "startSpeechSynthesize currentSpeechIndex: " + currentSpeechIndex);
        // Skips a repeated step unless forcePlay is set. For example, with index 2 stored, a call
        // with i = 2 and z false does nothing, while i = 3 stores 3 and posts the text.
        if (z || currentSpeechIndex != i) {
            findDevice.setCurrentSpeechIndex(i);
            BaseHandler.sendMsg(2089, str);
        }
    }

    @JavascriptInterface
    public void updateWifi() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts 2037 without a payload after the usual device guards.
            BaseHandler.sendMsg(2037);
        }
    }

    @JavascriptInterface
    public void upgrade() {
        Device findDevice = DeviceManager.getInstance().findDevice(this.deviceId);
        if (findDevice == null) {
            Log.e(TAG, "未找到设备");
        } else if (findDevice.isVirtual()) {
            Util.showToast(AppResource.string.virtual_device_no_opera);
        } else {
            // Posts 2038 without a payload after the usual device guards.
            BaseHandler.sendMsg(2038);
        }
    }
}
