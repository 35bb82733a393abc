/*
 * Sets up the application at process start: it publishes itself as the global context, initializes
 * the cache, copies the global user into the session and creates the location service. It then
 * creates the static client for the cloud service and binds to it, so activities can reach that
 * process through cloudServiceClient.
 */
package com.garrevan.lib;

import android.app.Application;

import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.Global;
import com.garrevan.lib.service.CloudServiceClient;
import com.garrevan.lib.service.LocationService;
import com.garrevan.lib.service.UserSession;

/**
 * 应用: 持有与云服务进程通信的客户端和应用级状态
 */
public class CloudWindowApp extends Application {

    /** 与云服务(CloudService)通信的客户端 */
    public static CloudServiceClient cloudServiceClient;
    /** 应用是否在前台 */
    public static boolean appInForeground;
    /** 云服务未登录时请求过设备状态, 待页面恢复时重新查询 */
    public static boolean statusQueryPending;

    /** 定位服务 */
    public LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that every later step in this method, and code run after it, can reach the
        // Application context.
        Global.context = this;
        CacheManager.initCache();
        // Copies the current reference only; if Global.user is later given a new object, loginUser
        // keeps pointing at the old one.
        UserSession.loginUser = Global.user;
        locationService = new LocationService(getApplicationContext());
        // The client is created before binding, because bindCloudService is called on the stored
        // static instance.
        cloudServiceClient = new CloudServiceClient(this);
        cloudServiceClient.bindCloudService();
    }
}
