/*
 * Holds one beacon sighting: identity values, the advertising device's address, signal strength,
 * transmit power and discovery time, all filled through setters. Only the UUID, address, RSSI and
 * time can be read back individually; name, major, minor and transmit power appear only in
 * toString.
 */
package com.garrevan.lib.ble.beacon;

/**
 * Beacon
 */
public class Beacon {
	

    /**
     * RSSI 阈值
     */
    public static int rssiThreshold = -90;


    /**
     * 名称
     */
    private String name;
    /**
     * 主要标识符
     */
    private int major;
    /**
     * 次要标识符
     */
    private int minor;
    /**
     * UUID 16字节
     */
    private String proximityUuid;
    /**
     * 蓝牙mac地址
     */
    private String bluetoothAddress;
    /**
     * RSSI 信号强度
     */
    private int rssi;

    /**
     * 发射功率
     */
    private int txPower;
    /**
     * 发现此信标的时间
     */
    private long time;

    /**
     * BeaconScanner passes this to DeviceManager.findDevice to match the sighting to a known
     * Device.
     */
    public String getProximityUuid() {
	return proximityUuid;
    }

    public void setMajor(int major) {
	this.major = major;
    }

    /**
     * BeaconScanner stamps this with System.currentTimeMillis at discovery, in milliseconds since
     * the epoch.
     */
    public void setTime(long time) {
	this.time = time;
    }


    public void setName(String name) {
	this.name = name;
    }

    public String getBluetoothAddress() {
	return bluetoothAddress;
    }

    public void setMinor(int minor) {
	this.minor = minor;
    }

    public void setProximityUuid(String proximityUuid) {
	this.proximityUuid = proximityUuid;
    }

    public int getRssi() {
	return rssi;
    }

    public void setTxPower(int txPower) {
	this.txPower = txPower;
    }


    public void setBluetoothAddress(String bluetoothAddress) {
	this.bluetoothAddress = bluetoothAddress;
    }


    public long getTime() {
	return time;
    }

    public void setRssi(int rssi) {
	this.rssi = rssi;
    }


    /**
     * The discovery time is left out of this text.
     */
    @Override
    public String toString() {
	return "Beacon{" +
		"name='" + name + '\'' +
		", major=" + major +
		", minor=" + minor +
		", proximityUuid='" + proximityUuid + '\'' +
		", bluetoothAddress='" + bluetoothAddress + '\'' +
		", rssi=" + rssi +
		", txPower=" + txPower +
		'}';
    }
}
