package com.garrevan.result;

import android.os.Parcel;

/**
 * 局域网广播发现的待添加(配网状态)设备
 */
public class BroadcastResult extends Result {

    private String deviceId;
    private String deviceType;
    private String key;
    private String timestamp;

    public BroadcastResult(String deviceId, String deviceType, String key, String timestamp) {
        super(-1, 0, 0, null);
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        // key is the hex form of the device's key bytes. deviceId is null when the device reported
        // an id length of 0.
        this.key = key;
        this.timestamp = timestamp;
    }

    /**
     * Fields are read in the order writeToParcel writes them, so a change on one side needs the
     * same change on the other.
     */
    private BroadcastResult(Parcel in) {
        super(in);
        deviceId = in.readString();
        deviceType = in.readString();
        key = in.readString();
        timestamp = in.readString();
    }

    /** 设备id */
    public String getDeviceId() {
        return deviceId;
    }

    /** 设备型号 */
    public String getDeviceType() {
        return deviceType;
    }

    /** 设备返回的key(16进制) */
    public String getKey() {
        return key;
    }

    /** 广播包的时间戳 */
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceId);
        dest.writeString(deviceType);
        dest.writeString(key);
        dest.writeString(timestamp);
    }

    public static final Creator<BroadcastResult> CREATOR = new Creator<BroadcastResult>() {
        public BroadcastResult createFromParcel(Parcel source) {
            return new BroadcastResult(source);
        }

        public BroadcastResult[] newArray(int size) {
            return new BroadcastResult[size];
        }
    };
}
