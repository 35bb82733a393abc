/*
 * Holds app-wide constants: storage paths on external storage, the product catalog id, the admin
 * server address, the local TCP login port, and enums that map login types and infrared
 * air-conditioner attributes and values to the codes used on the wire. The three path strings are
 * built from each other when the class loads. Reassigning BASE_PATH later does not change
 * SOFT_PATH or LOG_PATH. MENU_PATH is relative and has to be joined to BASE_PATH by the caller.
 */
package com.garrevan.base.define;

import android.os.Environment;

/**
 * 常量定义
 */
public class Constant {

    /** 外存根目录 */
    public static String BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/garrevan";
    /** 应用文件目录: 产品分类、设备配置、图片等 */
    public static String SOFT_PATH = BASE_PATH + "/cloudWindow";
    /** 日志及网络缓存目录 */
    public static String LOG_PATH = SOFT_PATH + "/log";
    /** 菜谱目录(相对 BASE_PATH) */
    public static final String MENU_PATH = "/cloudWindow/menu";

    /** 当前产品分类包 */
    public static String CURRENT_CATALOG_ID = "1511";
    /** 管理后台(菜谱下载) */
    public static String ADMIN_URL = "http://admin.iot-platform.example";
    /** 局域网内设备的 TCP 登录端口 */
    public static final int LOGIN_LOCAL_PORT = 7681;

    /** 用户登录方式: 密码登录 / 验证码登录 */
    public enum USER_LOGIN_TYPE {
        NORMAL(0), VALCODE(1);

        private final int type;

        USER_LOGIN_TYPE(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Reverse lookup from the integer code. Any unmatched code, e.g. 5, falls back to NORMAL
         * instead of throwing, unlike the built-in valueOf(String).
         */
        public static USER_LOGIN_TYPE valueOf(int type) {
            for (USER_LOGIN_TYPE t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return NORMAL;
        }
    }

    /** 红外空调伴侣的属性(dvid) */
    public enum IR_KTB_AID {
        /**
         * The attribute ids are the decimal strings 1 to 10. Callers should compare getAid()
         * rather than the enum ordinal, which runs 0 to 9.
         */
        SWITCH("1"), MODE("2"), CURRENT_TEMP("3"), CURRENT_SELF_ID("4"), CURRENT_THIRD_ID("5"),
        SEND_THIRD_OPT_CODE("6"), SEND_THIRD_MATCH_CODE("7"), MATCH_STATUS("8"), CODE_LIST("9"),
        CODEID_REPORT("10");

        private final String aid;

        IR_KTB_AID(String aid) {
            this.aid = aid;
        }

        public String getAid() {
            return aid;
        }
    }

    /** 红外空调伴侣的属性值 */
    public enum IR_KTB_AID_VALUE {
        /**
         * Values are scoped per attribute and repeat across constants: SWITCH_ON and MODE_COLD
         * both carry "1". A raw value can therefore only be read back together with its attribute
         * id.
         */
        SWITCH_OFF("0"), SWITCH_ON("1"),
        MODE_COLD("1"), MODE_HOT("2"), MODE_AUTO("3"), MODE_BLAST("4"), MODE_DEHUMIDIFICATION("5"),
        CURRENT_SELF_ID_NONE("0"), CURRENT_THIRD_ID_NONE("0");

        private final String value;

        IR_KTB_AID_VALUE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
