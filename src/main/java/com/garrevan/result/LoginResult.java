/*
 * Carries a login outcome across processes: the base result fields plus login name, password,
 * login type, third-party credentials, API key and user id. The public constructors set only the
 * base fields, and the rest are filled through setters. The whole object round-trips through
 * writeToParcel and the private Parcel constructor, which must keep the same field order.
 */
package com.garrevan.result;

import android.os.Parcel;

/**
 * 登录服务器的登录结果
 */
public class LoginResult extends Result {

    private String loginName;
    private String password;
    private int loginType;
    private String thirdUsername;
    private String thirdPassword;
    private String apiKey;
    private String userId;

    /** 带结果码的结果(0为成功) */
    public LoginResult(int type, int what, int code) {
        // msg stays null, and the extra fields stay null or 0 until their setters are called.
        super(type, what, code, null);
    }

    /** 带提示文字的失败结果, 结果码即UI消息码 */
    public LoginResult(int type, int what, String msg) {
        // For example, LoginResult(t, 1009, "text") gets both what and code set to 1009.
        super(type, what, what, msg);
    }

    /**
     * Reads in exactly the order writeToParcel writes: first the base type, what, code and msg,
     * then loginName, password, loginType, thirdUsername, thirdPassword, apiKey and userId.
     * Changing one side without the other shifts every later field.
     */
    private LoginResult(Parcel in) {
        super(in);
        loginName = in.readString();
        password = in.readString();
        loginType = in.readInt();
        thirdUsername = in.readString();
        thirdPassword = in.readString();
        apiKey = in.readString();
        userId = in.readString();
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /** 第三方用户名 */
    public String getThirdUsername() {
        return thirdUsername;
    }

    public void setThirdUsername(String thirdUsername) {
        this.thirdUsername = thirdUsername;
    }

    /** 第三方密码 */
    public String getThirdPassword() {
        return thirdPassword;
    }

    public void setThirdPassword(String thirdPassword) {
        this.thirdPassword = thirdPassword;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Returns the field set by setUserId; the getter and setter have different names.
     */
    public String getUid() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(loginName);
        dest.writeString(password);
        dest.writeInt(loginType);
        dest.writeString(thirdUsername);
        dest.writeString(thirdPassword);
        dest.writeString(apiKey);
        dest.writeString(userId);
    }

    /**
     * Its own CREATOR is needed so that reading a parcelled LoginResult builds a LoginResult with
     * the extra fields instead of a plain Result.
     */
    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        public LoginResult createFromParcel(Parcel source) {
            return new LoginResult(source);
        }

        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
