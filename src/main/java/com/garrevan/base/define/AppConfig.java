package com.garrevan.base.define;

/**
 * 应用配置
 */
public class AppConfig {

    /** 平台编号(接口路径及登录的产品编号) */
    public static int PLATFORM_ID = 5;
    /** 应用编号 */
    public static final String APP_ID = "317";

    /** 推送消息接收者 */
    public static final String MSG_RECEIVER_NAME = "com.garrevan.zhongkongranbao.receiver.MsgReceiver";
    /** 推送消息广播所需的权限 */
    public static final String PERMISSION_SEND_MSG = "com.garrevan.zhongkongranbao.permission.SEND_MSG";
    /** 本应用页面的 Intent 类别 */
    public static final String CATEGORY_APP = "com.garrevan.zhongkongranbao.category.APP";

    /** 不支持多语言时应用的语言: 1 简体中文, 2 英文 */
    public static int sAppLanguage = 1;
    /** 是否使用沉浸式状态栏 */
    public static boolean sSupportImmersion = true;
}
