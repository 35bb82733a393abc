/*
 * Stand-in for the Baidu location SDK's client. It reads the phone's last known location from
 * Android's LocationManager (network first, then GPS) and hands it to the registered listeners,
 * once on start and on each requestLocation, then every scan span while started.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            requestLocation();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        handler.post(tick);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    @SuppressLint("MissingPermission")
    public void requestLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BDLocation result;
        Location l = null;
        int type = BDLocation.TypeNetWorkLocation;
        try {
            l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) {
                l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
            }
        } catch (SecurityException e) {
            l = null;
        }
        // Coordinates are Android's cached last fix, with no fresh fix requested, and stay as the
        // provider gives them whatever coorType was set. The Baidu SDK computes a new fix and
        // returns it in the requested type, such as bd09ll.
        result = l == null ? new BDLocation(BDLocation.TypeServerError, 0, 0)
                : new BDLocation(type, l.getLatitude(), l.getLongitude());
        for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
            listener.onReceiveLocation(result);
        }
    }
}
