/*
 * Starts location updates through the app's LocationService and also starts the LocationSvc
 * service. One shared static listener receives the fixes. Each network or GPS fix is stored as
 * strings in Global.latitude and Global.longitude and combined into address. Other fix types leave
 * the previous values in place. Values appear only when the listener fires, not when init returns.
 */
package com.garrevan.zhongkongranbao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.util.Global;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.LocationService;
import com.garrevan.lib.service.LocationSvc;

/**
 * 定位: 取得手机位置, 用于售后服务页面(address)和设备绑定(Global.latitude/longitude)
 */
public class ServiceHelper {

    /** 最近一次定位的位置 "纬度,经度", 交给售后服务页面 */
    public static String address;

    /**
     * A single static instance lets init remove and re-add it, so repeated calls never register it
     * twice.
     */
    private static final BDAbstractLocationListener listener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes of any other type, such as failures or cached results, are ignored.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeGpsLocation) {
                Global.latitude = String.valueOf(location.getLatitude());
                Global.longitude = String.valueOf(location.getLongitude());
                // For example, latitude 30.25 and longitude 120.5 give "30.25,120.5".
                address = Global.latitude + "," + Global.longitude;
            }
        }
    };

    public static void init(Context context) {
        // The application object must be a CloudWindowApp, otherwise the cast throws
        // ClassCastException.
        LocationService service = ((CloudWindowApp) context.getApplicationContext()).locationService;
        // Removing before adding keeps exactly one registration across repeated init calls.
        service.removeLocationListener(listener);
        service.addLocationListener(listener);
        service.startLocation();
        // 百度定位之外, 再用系统定位取一次位置
        context.startService(new Intent(context, LocationSvc.class));
    }

    /** 添加设备前先定位, 绑定请求带上位置 */
    public static void showAddGuide(Activity activity) {
        // Only starts locating. The binding request can use Global's position only after a fix has
        // arrived.
        init(activity);
    }
}
