/*
 * Fetches a single location fix and publishes it through Global. onCreate obtains the
 * LocationManager, and onStart relies on it to request updates, so the Android lifecycle order
 * matters. The first fix writes latitude and longitude as strings into Global. It then unregisters
 * the listener and stops the service. The service cannot be bound.
 */
package com.garrevan.lib.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.PermissionUtil;

public class LocationSvc extends Service implements LocationListener
{
    private static final String TAG = "LocationSvc";
    private LocationManager locationManager = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.i(TAG + "请求-经纬度为：", "lat=" + location.getLatitude() + " log=" + location.getLongitude());
        // String concatenation stores the full double text, for example "31.2304", not a formatted
        // or rounded value.
        Global.latitude = "" + location.getLatitude();
        Global.longitude = "" + location.getLongitude();
        // Updates were requested with zero time and distance limits, so the listener is removed
        // here to keep only this first fix.
        locationManager.removeUpdates(this);
        this.stopSelf();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        if (PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The network provider is preferred and GPS is the fallback. If neither exists, no
            // request is made and this method does not stop the service.
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationSvc.this);
            } else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationSvc.this);
            }
        } else {
            // Without coarse-location permission nothing is requested, and the Global coordinates
            // keep whatever values they already had.
            Log.e(TAG, "no ACCESS_COARSE_LOCATION permission");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}
}
