/*
 * Relays GATT events for a connected Bluetooth LE device to the rest of the app as broadcasts with
 * string actions. When a connection comes up, it announces this and starts service discovery;
 * discovery, read, write and notification results each map to a success or failure action.
 * Characteristic values are sent as hex text in EXTRA_DATA. Unbinding closes the held
 * BluetoothGatt.
 */
package com.garrevan.lib.ble.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garrevan.base.util.Util;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

    private final static String logTag = BluetoothLeService.class
	    .getSimpleName();


    private BluetoothGatt bluetoothGatt;


    /**
     * 发送信号
     */
    private void broadcastAction(final String action) {
	final Intent intent = new Intent(action);
	sendBroadcast(intent);
    }

    /**
     * 发送数据
     */
    private void broadcastData(final String action,
	    final BluetoothGattCharacteristic characteristic) {

	final Intent intent = new Intent(action);

	// The raw characteristic bytes are converted with Util.byteToHex, so receivers read EXTRA_DATA
	// as a String.
	intent.putExtra("EXTRA_DATA", Util.byteToHex(characteristic.getValue()));
	sendBroadcast(intent);


    }

    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
	return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
	// The GATT connection is closed when the last client unbinds, before the default unbind
	// handling.
	close();
	return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();


    //GATT回调
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

	/**
	 * 状态改變時
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {


	    if (newState == BluetoothProfile.STATE_CONNECTED) {
		// The connected action is broadcast before discovery starts, so listeners hear it before
		// any discovery result.
		broadcastAction("ACTION_GATT_CONNECTED");
		Log.i("ble", "Connected to GATT server.");

		// 开始搜索服务
		boolean result=gatt.discoverServices();

                // If discovery cannot even be started, the same failure action is sent as for a
                // failed discovery callback, so listeners handle both cases in one place.
                if (!result)
                {
                    broadcastAction("ACTION_GATT_SERVICES_DISCOVERED_FAILED");
                }

		Log.i("ble", "Attempting to start service discovery:" + result);

	    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		Log.i(logTag, "Disconnected from GATT server.");
		broadcastAction("ACTION_GATT_DISCONNECTED");
	    }

	}

	//查到服务
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    if (status == BluetoothGatt.GATT_SUCCESS) {
		broadcastAction("ACTION_GATT_SERVICES_DISCOVERED");

	    } else {
		broadcastAction("ACTION_GATT_SERVICES_DISCOVERED_FAILED");

		Log.w(logTag, "onServicesDiscovered received: " + status);
	    }


	}


	//读Characteristic
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
					 BluetoothGattCharacteristic characteristic, int status) {
	    if (status == BluetoothGatt.GATT_SUCCESS) {
		// On success the value goes out with the read-success action. On failure only the failure
		// action is sent, with no data.
		broadcastData("ACTION_DATA_READ_SUCCESS", characteristic);
	    } else {
		broadcastAction("ACTION_DATA_READ_FAILED");
	    }

	}

	//写
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

	    if (status == BluetoothGatt.GATT_SUCCESS) {
		Log.i("seekcy", "write ok---");
		broadcastAction("ACTION_DATA_WRITE_SUCCESS");

	    } else {
		Log.i("seekcy", "write ok---");
		broadcastAction("ACTION_DATA_WRITE_FAILED");
	    }

	}

	//通知
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {


	    // Notified values are broadcast unconditionally, since this callback carries no status.
	    broadcastData("ACTION_DATA_AVAILABLE", characteristic);
	}

    };


    public void close() {

	// Safe to call more than once: after the first close the field is null, so later calls return
	// at once.
	if (bluetoothGatt == null) {
	    return;
	}
	bluetoothGatt.close();
	bluetoothGatt = null;
    }

}
