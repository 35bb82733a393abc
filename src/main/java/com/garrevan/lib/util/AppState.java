/*
 * Lazily created singleton that carries the client type and a mutable extras map. Public static
 * flags and settings sit beside it, and other code reads and writes them directly without going
 * through the instance.
 */
package com.garrevan.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用单例属性
 */
public class AppState {
    private static AppState instance = null;
    private static int version = 1;
    private EnumData.ClientType clientType;
    private Map<String, String> extras = new HashMap<String, String>();
    public static boolean debugLog;
    public static boolean forceUpdate;
    public static boolean nightMode;
    public static String serverUrl;
    public static int loadCount;
    public static boolean autoLogin;
    public static boolean showTips;
    public static boolean pushEnabled;

    private AppState() {

    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public void setClientType(EnumData.ClientType clientType) {
        this.clientType = clientType;
    }

    public Map<String, String> getExtras() {
        // Returns the map itself, not a copy, so changes made by callers are visible to every
        // holder of the instance.
        return extras;
    }

    public EnumData.ClientType getClientType() {
        return this.clientType;
    }
}
