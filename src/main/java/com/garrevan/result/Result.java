/*
 * Holds a result as a login type, a UI message code, a result code and an optional text, and
 * writes and reads those four fields through Parcel so subclasses can extend them.
 */
package com.garrevan.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息进程返回给UI进程的结果(通过Bundle的"message"传递)
 * i(): 结果码, 0为成功; j(): UI消息码(1007成功, 1008返回异常, 1009登录失败, 1010超时); h(): 提示文字
 */
public class Result implements Parcelable {

    /** 无回复(超时)的结果码 */
    private static final int CODE_TIMEOUT = 10006;

    protected int type;
    protected int what;
    protected int code;
    protected String msg;

    /**
     * 无回复的结果(超时)
     * @param type 登录类型
     * @param what UI消息码
     */
    public Result(int type, int what) {
        // Used when no reply arrived, so msg is left null.
        this.type = type;
        this.what = what;
        this.code = CODE_TIMEOUT;
    }

    protected Result(int type, int what, int code, String msg) {
        this.type = type;
        this.what = what;
        this.code = code;
        this.msg = msg;
    }

    /**
     * The order type, what, code, msg must match writeToParcel; subclasses read their own fields
     * right after these.
     */
    protected Result(Parcel in) {
        type = in.readInt();
        what = in.readInt();
        code = in.readInt();
        msg = in.readString();
    }

    /** 结果码 */
    public int getCode() {
        return code;
    }

    /** UI消息码 */
    public int getWhat() {
        return what;
    }

    /** 提示文字 */
    public String getMsg() {
        return msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this first and append their fields after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(what);
        dest.writeInt(code);
        dest.writeString(msg);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
