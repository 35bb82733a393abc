/*
 * Holds process-wide mutable state in public static fields: connection mode, current device id,
 * location, the normal, third-party and device users, app context and language flag, all read and
 * written directly by callers. The helpers act on that state: a string counter, device-user setup
 * that also persists to CacheManager, a saved-login check, and locale selection, which needs
 * context assigned first.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.DeviceUser;
import com.garrevan.base.domain.User;
import com.garrevan.base.manager.CacheManager;

import java.util.Locale;

/**
 * 节点全局变量
 */
public class Global {

    public static boolean isRemote = true; // true 为远程, false 为局域网
    public static String curDid; // 当前手机连接的设备id

    public static String latitude;
    public static String longitude;
    public static boolean SplashActivityIsFinished;

    public static String sProjectWholePath = "file:///mnt/sdcard/garrevan/cloudWindow";


    public static int sUserLoginType = Constant.USER_LOGIN_TYPE.NORMAL.getType();
    public static User user = new User();
    public static User thirdUser = new User();
    public static DeviceUser deviceUser = new DeviceUser();
    public static AppVersion appVersion;
    public static boolean isConnected;
    public static boolean isDeviceUser; // 是否为设备账户(非用户账户)
    /**
     * Shared counter behind id() and nid(); it starts at 0, so the first nid() call returns "1".
     */
    private static int id;

    public static Context context;

    public static boolean needHideNav;

    public static String galanzSession;

    public static boolean notSupportMultiLan;

    /**
     * Reads the counter without advancing it, so after nid() returned "3" this also returns "3".
     */
    public static String id() {
        return String.valueOf(id);
    }

    public static String nid() {
        id++;
        return String.valueOf(id);
    }

    /**
     * Keys and values are paired by array position, so DEVICE_ID gets deviceId and DEVICE_PIN gets
     * devicePin.
     */
    public static void initDeviceUser(String deviceId, String devicePin) {
        deviceUser.setId(deviceId);
        deviceUser.setPin(devicePin);
        CacheManager.addCache(new String[] { "DEVICE_ID", "DEVICE_PIN" }, new Object[] { deviceId, devicePin });
    }

    /**
     * Only a non-empty password counts as a saved login; both null and "" give false.
     */
    public static boolean isSaveLogin() {
        if (!TextUtils.isEmpty(Global.user.getPassword())) {
            return true;
        } else {
            return false;
        }
    }

    // 不支持多语言时按应用设置的语言返回: 1 为简体中文, 2 为英文
    public static Locale locale() {
        if (notSupportMultiLan) {
            if (1 == AppConfig.sAppLanguage) {
                return Locale.CHINA;
            } else if (2 == AppConfig.sAppLanguage) {
                return Locale.US;
            }
        }
        // Reached when multi-language is supported or sAppLanguage is neither 1 nor 2; a null
        // context here throws NullPointerException.
        return context.getResources().getConfiguration().locale; // 跟随系统语言及地区
    }
}
