/*
 * Singleton that runs a Bluetooth LE scan and feeds each recognised beacon into BeaconRegistry.
 * initialize must run first: it stores the context and adapter that isSupported, startScan and
 * stopScan depend on. Each scan result is parsed; a beacon is time-stamped, the matching Device
 * gets that time unless an alarm is active, and the registry is updated.
 */
package com.garrevan.lib.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.lib.ble.beacon.Beacon;
import com.garrevan.lib.ble.service.BLEService;
import com.garrevan.lib.service.DeviceManager;

public class BeaconScanner {

    /**
     * Volatile so the double-checked lock in getInstance cannot hand out a partly built instance.
     */
    private static volatile BeaconScanner instance;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;


    /**
     * 扫描
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // device为发现的蓝牙
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // A null result means the record was not recognised as a beacon, and it is dropped.
            Beacon beacon = BeaconRegistry.parseBeacon(device, rssi, scanRecord);
            if(beacon!=null){
                Log.i("BLE","查找到ble设备："+beacon.toString());
                // Must precede getTime below, otherwise the Device would get a zero time.
                beacon.setTime(System.currentTimeMillis());

                Device d=DeviceManager.getInstance().findDevice(beacon.getProximityUuid());
                // While BLEService reports an alarm the Device's find time is frozen, but the
                // registry below is still updated.
                if(d!=null && !BLEService.alarming){
                    d.setFindTime(beacon.getTime());
                }

                //将beacon更新到列表
                BeaconRegistry.getInstance().addOrUpdate(beacon);

            }

        }
    };

    private BeaconScanner() {
    }

    public static BeaconScanner getInstance() {
	if (instance == null) {
	    synchronized (BeaconScanner.class) {
		if (instance == null) {
		    instance = new BeaconScanner();
		}
	    }
	}
	return instance;
    }


    public boolean isSupported(){
	try{
	    // Before initialize the context is null; the resulting exception is logged and false is
	    // returned.
	    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}catch (Exception e){
	    Log.e("ble","isSuportBeacon",e);
	}
	return false;
    }

    public boolean initialize(Context context) {
	synchronized (this) {

	    this.context = context;
	    if (isSupported()) {
		// 获取蓝牙管理器
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
			Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = null;

		bluetoothAdapter = bluetoothManager.getAdapter();
		// 检查蓝牙设备
		if (bluetoothAdapter != null) {
		    // The adapter stays stored even when Bluetooth is off, so startScan can succeed after
		    // it is turned on.
		    return bluetoothAdapter.isEnabled();
		}

	    }
	    return false;
	}
    }




    /**
     * 开始搜索
     */
    public boolean startScan() {
	if (bluetoothAdapter == null) {
	    return false;
	}

	if (!bluetoothAdapter.isEnabled()) {
	    return false;
	}

	// Returns whether the platform accepted the scan; results arrive on scanCallback.
	return bluetoothAdapter.startLeScan(scanCallback);

    }


    /**
     * 停止搜索
     */
    public void stopScan() {
	if (bluetoothAdapter != null) {
	    // The same callback object used to start must be passed here, or the scan keeps running.
	    bluetoothAdapter.stopLeScan(scanCallback);
	}
    }



}
