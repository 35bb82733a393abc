/*
 * Models one device the app knows: identity and resource fields, connection flags, and a JSON
 * status whose "as" object maps numeric-string keys to string values. The constructor seeds a
 * placeholder "as" so that writes work before the first query. setStatus then replaces the whole
 * status and fills derived keys from the online flags, the local message database, VersionManager,
 * the locale and Bluetooth state. setOnline, setLanOnline, setGuess and updateStatus keep those
 * keys in step afterwards, and updateStatus(JSONObject) merges pushed "post" messages into "as"
 * and "asc".
 */
package com.garrevan.base.domain;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.TYPE;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    protected static final String TAG = Device.class.getSimpleName();

    protected String id;
    protected String name;
    protected String modelId;
    protected String firm;
    protected String product;
    protected String model;
    protected String resVer;
    protected boolean online;
    protected String pin;
    protected String lanPin;
    protected boolean lanOnline;
    protected boolean isFirstShow = true;
    protected String msgId;
    /**
     * Holds "as" for attribute values, and may also hold "asc" and "fids"; it is replaced
     * wholesale by setStatus.
     */
    protected JSONObject status;
    protected int order;
    protected String bindTime;
    protected boolean isDefault = false; // 是否是默认的设备
    protected String pid = "0"; // 0：普通设备；1：网关；其他：子设备
    protected JSONArray otaStatus;
    protected JSONObject menuStatus;
    /**
     * Starts true and is cleared only by setStatus.
     */
    protected boolean queryFailed = true; // 是否尚未同步完成
    protected boolean needReQuery = false;// 是否需要再次同步
    protected boolean host = false; // 是否是主设备
    protected boolean isOld = false; // 是否是旧版本的设备
    private long findTime; // 发现设备的时间
    private String mac;
    protected boolean isVirtual = false; // 是否是虚拟的设备
    private boolean isH5 = false;

    /**
     * The three guess values are cached here as well as in status, so they survive setStatus
     * replacing the status object.
     */
    private String guessKey;
    private String guessProduct;
    private String guessResult;
    private int currentSpeechIndex;// 当前播放的语音的索引
    private boolean nameChanged;// 记录设备名是否更改

    /**
     * The placeholder gives updateStatus and setGuess an "as" object to write into, because both
     * drop their writes when "as" is missing.
     */
    public Device() {
        // 查询到设备状态之前使用的默认状态
        try {
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBindTime() {
        return bindTime;
    }

    public int getCurrentSpeechIndex() {
        return currentSpeechIndex;
    }

    public int getDvidAuth(String did) {
        if (status == null) {
            return -1;
        }
        JSONObject asc = status.optJSONObject("asc");
        if (asc != null) {
            try {
                // 只检查是否设置了权限，权限值本身不返回
                asc.getInt(did);
            } catch (JSONException e) {
                Log.e(TAG, "dvid " + did + " 未设置权限");
            }
        }
        return -1;
    }

    public long getFindTime() {
        return findTime;
    }

    public String getFirm() {
        return firm;
    }

    /**
     * Null parts print as "null", so a missing model gives "a_b_null".
     */
    public String getFolderName() {
        return firm + "_" + product + "_" + model;
    }

    public String getFullLanPin() {
        return lanPin + lanPin;
    }

    public String getId() {
        return id;
    }

    public String getLanPin() {
        return lanPin;
    }

    public String getMac() {
        return mac;
    }

    public JSONObject getMenuStatus() {
        return menuStatus;
    }

    public String getModel() {
        return model;
    }

    public String getModelId() {
        return modelId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public JSONArray getOtaStatus() {
        return otaStatus;
    }

    public String getPid() {
        return pid;
    }

    public String getPin() {
        return pin;
    }

    public String getProduct() {
        return product;
    }

    public String getResVer() {
        return resVer;
    }

    /**
     * The cached guess values are written back into "as" on every read, so callers see them even
     * if the status JSON was swapped out.
     */
    public JSONObject getStatus() {
        setGuess(guessKey, guessProduct, guessResult);
        return status;
    }

    /**
     * For example firm "a", product "b", model "c" and resVer "2" give "a_b_c_2.zip"; this differs
     * from getFolderName only by the version and extension.
     */
    public String getZipFileName() {
        return firm + "_" + product + "_" + model + "_" + resVer + ".zip";
    }

    /**
     * A fault exists only when "fids" is non-empty and its first entry is not "-1": [] and ["-1"]
     * give false, and [3] gives true.
     */
    public boolean hasFault() {
        if (status.has("fids")) {
            JSONArray fids = status.optJSONArray("fids");
            return fids.length() != 0 && !fids.opt(0).toString().equals("-1");
        }
        return false;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    /**
     * The pid codes are described on the field; getting them right also decides isSubDevice.
     */
    public boolean isGateway() {
        return pid.equals("1");
    }

    public boolean isH5() {
        return isH5;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public boolean isOld() {
        return isOld;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    /**
     * Any pid other than "0" and "1" counts, including an empty string.
     */
    public boolean isSubDevice() {
        return !pid.equals("0") && !pid.equals("1");
    }

    /**
     * Only index 1 of the array is tested; optInt returns 0 when it is absent, so a one-element
     * array reads as not upgrading. For example [x, 3] gives true, while [x, 7] and [x, 0] give
     * false.
     */
    public boolean isUpgrading() {
        return otaStatus != null && otaStatus.length() != 0 && otaStatus.optInt(1) != 0 &&
                otaStatus.optInt(1) != 7 && otaStatus.optInt(1) != 8;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public void setCurrentSpeechIndex(int currentSpeechIndex) {
        this.currentSpeechIndex = currentSpeechIndex;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public void setFirstShow(boolean firstShow) {
        isFirstShow = firstShow;
    }

    /**
     * The cache is updated even when writing into status fails, and the JSONException from a
     * missing "as" is only printed. Null inputs are stored as "", "" and "0", the same defaults
     * setStatus uses.
     */
    public void setGuess(String key, String product, String result) {
        guessKey = key;
        guessProduct = product;
        guessResult = result;
        try {
            JSONObject as = status.getJSONObject("as");
            if (as != null) {
                as.put(String.valueOf(TYPE.DVID_GUESS_KEY), key == null ? "" : key);
                as.put(String.valueOf(TYPE.DVID_GUESS_PRODUCT), product == null ? "" : product);
                as.put(String.valueOf(TYPE.DVID_GUESS_REPORT_RESULT), result == null ? "0" : result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setH5(boolean isH5) {
        this.isH5 = isH5;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public void setIsVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    /**
     * The keys are written before the field changes, and the second key reads the current online
     * flag. With online false, setLanOnline(true) writes "1" to both keys; with online true, the
     * only-LAN key becomes "0".
     */
    public void setLanOnline(boolean lanOnline) {
        updateStatus(String.valueOf(TYPE.DVID_LAN_CHANGE), lanOnline ? "1" : "0");
        updateStatus(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE), isOnline() ? "0" : (lanOnline ? "1" : "0"));
        this.lanOnline = lanOnline;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMenuStatus(JSONObject menuStatus) {
        this.menuStatus = menuStatus;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    /**
     * Mirrors setLanOnline: with lanOnline true, setOnline(false) writes "0" for the online key
     * and "1" for the only-LAN key. With lanOnline false, the only-LAN key is always "0".
     */
    public void setOnline(boolean online) {
        updateStatus(String.valueOf(TYPE.DVID_ONLINE_CHANGE), online ? "1" : "0");
        updateStatus(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE), isLanOnline() ? (online ? "0" : "1") : "0");
        this.online = online;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    /**
     * The new object is assigned and queryFailed cleared before "as" is read, so a status without
     * "as" is kept while the JSONException propagates. Every derived key below is then
     * overwritten, so set the online flags first for these values to match.
     */
    public void setStatus(JSONObject status) throws JSONException {
        this.status = status;
        queryFailed = false;
        JSONObject as = this.status.getJSONObject("as");
        String value = isLanOnline() ? "1" : "0";
        as.put(String.valueOf(TYPE.DVID_LAN_CHANGE), value);

        String uid = null;
        if (Global.user != null) {
            uid = Global.user.getUid();
        }
        // With no logged-in user the lookup runs with a null uid.
        int msgCount = DBUtil.instance().getUnReadMsgCount(id, "typeDevice", uid);
        as.put(String.valueOf(TYPE.DVID_NOTIFY_CHANGE), String.valueOf(msgCount));

        // Unlike setOnline, which writes only the internet flag, this key is "1" when either
        // connection is up.
        value = (isOnline() || isLanOnline()) ? "1" : "0";
        as.put(String.valueOf(TYPE.DVID_ONLINE_CHANGE), value);

        value = (!isOnline() && isLanOnline()) ? "1" : "0";
        as.put(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE), value);

        // The value is "1" only when VersionManager holds a version for this id with a non-empty
        // new version.
        DeviceVersion ver = VersionManager.instance().getVersion(id);
        value = (ver == null || TextUtils.isEmpty(ver.getNewVersion())) ? "0" : "1";
        as.put(String.valueOf(TYPE.DEVICE_NEW_MODULE), value);

        value = Global.locale().toString();
        as.put(String.valueOf(TYPE.LOCALE_LANG), value);

        // A device below API 18, a missing adapter or Bluetooth turned off all give "0".
        if (Build.VERSION.SDK_INT >= 18) {// Android4.3以上，判定是否支持BLE功能
            BluetoothManager bluetoothManager = (BluetoothManager) Global.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {//蓝牙是否可用
                value = "1";
            } else {
                value = "0";
            }
        } else {
            value = "0";
        }
        as.put(String.valueOf(TYPE.DVID_BLE_OPEN), value);

        Log.i("report", "Init i guess dvid");
        as.put(String.valueOf(TYPE.DVID_GUESS_KEY), guessKey == null ? "" : guessKey);// 未进入发现界面之前先填充一个空字符串
        as.put(String.valueOf(TYPE.DVID_GUESS_PRODUCT), guessProduct == null ? "" : guessProduct);// 未进入发现界面之前先填充一个空字符串
        as.put(String.valueOf(TYPE.DVID_GUESS_REPORT_RESULT), guessResult == null ? "0" : guessResult);// 0 : 未进入发现过程
    }

    /**
     * Leaves out mac, findTime, isOld, isVirtual, isH5, menuStatus, nameChanged,
     * currentSpeechIndex and the guess fields.
     */
    @Override
    public String toString() {
        return "BaseDevice{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firm + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVer + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + isFirstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + isDefault +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", host=" + host +
                '}';
    }

    /**
     * Does nothing when status is null. A key is written only when Util.isNumeric accepts it, and
     * a missing "as" is printed and ignored.
     */
    public void updateStatus(String key, String v) {
        if (status == null) {
            return;
        }
        try {
            JSONObject object = status.getJSONObject("as");
            if (object != null && Util.isNumeric(key)) {
                object.put(key, v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only messages whose "cmd" is "post" are applied; others are ignored. Keys here are not
     * filtered through Util.isNumeric, unlike the single-key overload.
     */
    public void updateStatus(JSONObject object) throws JSONException {
        String cmd = object.optString("cmd");
        if ("post".equals(cmd)) {
            if (object.has("as")) {
                JSONObject as = object.getJSONObject("as");
                // Throws JSONException when the current status has no "as", after nothing has been
                // merged.
                JSONObject status_as = status.getJSONObject("as");
                Iterator it = as.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Values are read with getString and stored over any existing entry with the
                    // same key.
                    status_as.put(key, as.getString(key));
                }
            }
            if (object.has("asc")) {
                JSONObject asc = object.getJSONObject("asc");
                JSONObject status_asc = status.optJSONObject("asc");
                // When there is no "asc" yet, the incoming object itself is stored. Otherwise its
                // entries are merged one by one, keeping keys that are absent from the message.
                if (status_asc == null) {
                    status.put("asc", asc);
                } else {
                    Iterator it = asc.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        status_asc.put(key, asc.getString(key));
                    }
                }
            }
        }
    }
}
