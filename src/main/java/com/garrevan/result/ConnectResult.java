package com.garrevan.result;

import android.os.Parcel;

/**
 * 长连接服务器的连接结果
 */
public class ConnectResult extends Result {

    /**
     * The two failure constructors leave this at 0.
     */
    private byte mqttCode;

    /** 带提示文字的失败结果, 结果码即UI消息码 */
    public ConnectResult(int type, int what, String msg) {
        super(type, what, what, msg);
    }

    /** 带错误码的失败结果 */
    public ConnectResult(int type, int what, int code) {
        super(type, what, code, null);
    }

    /**
     * 连接成功
     * @param mqttCode 1 表示推送已开启
     */
    public ConnectResult(int type, byte mqttCode) {
        super(type, 1007, 0, null);
        this.mqttCode = mqttCode;
    }

    /**
     * The read order must match writeToParcel: superclass fields first, then mqttCode.
     */
    private ConnectResult(Parcel in) {
        super(in);
        mqttCode = in.readByte();
    }

    /** 推送状态 */
    public int getMqttCode() {
        return mqttCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(mqttCode);
    }

    public static final Creator<ConnectResult> CREATOR = new Creator<ConnectResult>() {
        public ConnectResult createFromParcel(Parcel source) {
            return new ConnectResult(source);
        }

        public ConnectResult[] newArray(int size) {
            return new ConnectResult[size];
        }
    };
}
