/*
 * Wraps android.util.Log. Debug and info output depends on the mutable DEBUG flag, while w and e
 * print regardless of it. Null messages print as the text null. The overloads with remote set also
 * pass the line, prefixed with the tag and ending in a newline, to NetLogManager.
 */
package com.garrevan.base.util;

import com.garrevan.base.manager.NetLogManager;

/**
 * 日志工具: 包装 android.util.Log, 允许空消息; 带 remote 标志的日志同时发给 NetLogManager
 */
public class Log {

    /**
     * Public and non-final, so it can be switched at runtime. It gates only d and i.
     */
    public static boolean DEBUG = true;

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.d(tag, text(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.i(tag, text(msg));
        }
    }

    /**
     * The remote send happens even when DEBUG is false, because only the local i call checks the
     * flag.
     */
    public static void i(String tag, String msg, boolean remote) {
        i(tag, msg);
        if (remote) {
            NetLogManager.instance().sendLog(tag + ": " + text(msg) + "\n");
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, boolean remote) {
        e(tag, msg);
        if (remote) {
            NetLogManager.instance().sendLog(tag + ": " + text(msg) + "\n");
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, text(msg), tr);
    }
}
