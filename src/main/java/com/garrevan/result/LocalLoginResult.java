package com.garrevan.result;

import android.os.Parcel;

/**
 * 局域网设备鉴权成功(设备局域网上线)
 */
public class LocalLoginResult extends Result {

    private String deviceId;
    private byte isOld;

    /**
     * @param deviceId 设备id
     * @param isOld 1 为旧协议设备
     */
    public LocalLoginResult(String deviceId, byte isOld) {
        super(-1, 0, 0, null);
        this.deviceId = deviceId;
        this.isOld = isOld;
    }

    /**
     * Reads follow writeToParcel order: superclass fields, deviceId, then isOld.
     */
    private LocalLoginResult(Parcel in) {
        super(in);
        deviceId = in.readString();
        isOld = in.readByte();
    }

    /** 设备id */
    public String getDeviceId() {
        return deviceId;
    }

    /** 是否旧协议设备 */
    public boolean isOld() {
        // Only the byte 1 counts as old, and LocalAuthMessage posts 0.
        return isOld == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceId);
        dest.writeByte(isOld);
    }

    public static final Creator<LocalLoginResult> CREATOR = new Creator<LocalLoginResult>() {
        public LocalLoginResult createFromParcel(Parcel source) {
            return new LocalLoginResult(source);
        }

        public LocalLoginResult[] newArray(int size) {
            return new LocalLoginResult[size];
        }
    };
}
