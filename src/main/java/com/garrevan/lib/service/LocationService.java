/*
 * Wraps one Baidu LocationClient, configured in the constructor with the options from
 * getLocationOption, and lets callers register listeners and start, re-request or stop
 * positioning. Start and stop both take the lock object, so their isStarted checks and the calls
 * that follow do not interleave across threads.
 */
package com.garrevan.lib.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationService {
    private LocationClient locationClient;
    private Object lock = new Object();
    private LocationClientOption locationOption;

    public LocationService(Context context) {
        locationClient = null;
        synchronized (lock) {
            if (locationClient == null) {
                locationClient = new LocationClient(context);
                locationClient.setLocOption(getLocationOption());
            }
        }
    }

    /**
     * Built lazily on the first call and cached, so every later call returns the same object the
     * constructor passed to setLocOption.
     */
    public LocationClientOption getLocationOption() {
        if (locationOption == null) {
            locationOption = new LocationClientOption();
            locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
            locationOption.setCoorType("bd09ll");//设置返回经纬度坐标类型
            locationOption.setScanSpan(3000);//设置发起定位请求的间隔，单位ms
            locationOption.setIsNeedAddress(true);//设置需要地址信息
            locationOption.setIsNeedLocationDescribe(true);//设置需要地址描述
            locationOption.setNeedDeviceDirect(false);//设置不需要设备方向结果
            locationOption.setLocationNotify(false);//设置gps有效时不按固定频率输出GPS结果
            locationOption.setIgnoreKillProcess(true);//设置stop的时候不杀死定位SDK的进程
            locationOption.setIsNeedLocationDescribe(true);//设置需要位置语义化结果
            locationOption.setIsNeedLocationPoiList(true);//设置需要POI结果
            locationOption.SetIgnoreCacheException(false);//设置收集CRASH信息
        }

        return locationOption;
    }

    /**
     * A null listener is ignored and reported by returning false; otherwise it is registered and
     * true is returned.
     */
    public boolean addLocationListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            locationClient.registerLocationListener(listener);
            return true;
        }

        return false;
    }

    /**
     * The first call starts the client; once it is running, each further call asks for one extra
     * fix through requestLocation instead of restarting.
     */
    public void startLocation() {
        synchronized (lock) {
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            } else if (locationClient != null && locationClient.isStarted()) {
                locationClient.requestLocation();
            }
        }
    }

    public void removeLocationListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

    public void stopLocation() {
        synchronized (lock) {
            // Stopping a client that is not running does nothing.
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }
        }
    }
}
