/*
 * Static helpers that check Android runtime permissions and start permission requests. Each
 * request method passes a fixed request code, so the activity's permission-result callback can
 * tell which request is answering. The storage check decides what counts as granted from two
 * things: the device API level and the app's own target SDK, which it reads from the package
 * manager.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

public class PermissionUtil {

	/**
	 * Request codes handed to requestPermissions and returned in the activity's result callback;
	 * the values must stay distinct to keep results apart.
	 */
	public static final int REQUEST_OTHER_PERMISSON = 2;
	public static final int REQUEST_READ_PHONE_STATE_PERMISSON = 3;
	public static final int ACCESS_COARSE_LOCATION_PERMISSON = 4;
	public static final int INSTALL_PACKAGES_REQUESTCODE = 5;

    // Storage Permissions
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The read and write pair that verifyStoragePermissions requests together, although it checks
     * only write before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only PERMISSION_GRANTED yields true; a denied result returns false.
     */
    public static boolean checkPermission(Context activity,String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static void requestPermission(Activity activity,String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_OTHER_PERMISSON);
    }

    /**
     * Takes any permission string and differs from requestPermission only in the request code, so
     * its result arrives with code 3.
     */
    public static void requestReadPhoneStatePermission(Activity activity,String permission){
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_READ_PHONE_STATE_PERMISSON);
    }

    public static void requestAccessCoarseLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_PERMISSON);
    }

    public static void requestInstallPackagesPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
    }

    public static boolean selfStoragePermissionGranted(Context context) {
        // Stays 0 if the package lookup throws, and on API 23 or later a 0 falls into the
        // PermissionChecker branch below.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Below API 23 the app has its permissions from install, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0或以上,targetSdkVersion >= 23才能使用checkSelfPermission
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if(context.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // For apps targeting below API 23, PermissionChecker also counts an app-op denial
                // (for example, access the user revoked in settings) as not granted, which a plain
                // checkSelfPermission would not report.
                if(PermissionChecker.checkSelfPermission(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }

    }

	/**
	 * Checks if the app has permission to write to device storage
	 * 
	 * If the app does not has permission then the user will be prompted to
	 * grant permissions
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Asks for both read and write, and the answer comes back with REQUEST_EXTERNAL_STORAGE;
		// nothing is requested when write is already granted.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}
}
