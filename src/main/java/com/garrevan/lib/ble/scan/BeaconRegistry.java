/*
 * Recognises beacon advertisements in raw scan-record bytes and keeps the beacons it is given in
 * one shared list, sorted from strongest to weakest signal. The static parseBeacon builds a Beacon
 * from one record. Two fixed four-byte patterns give a placeholder beacon. A record with the 0x02
 * 0x15 marker has its UUID, major, minor and transmit power read at offsets counted from the
 * marker. addOrUpdate stores results, replacing the entry with the same address, and findByUuid
 * looks them up.
 */
package com.garrevan.lib.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.garrevan.base.util.Log;
import com.garrevan.lib.ble.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeaconRegistry {

    private static volatile BeaconRegistry instance = new BeaconRegistry();

    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();

    private BeaconRegistry() {
    }

    /**
     * 解析设备
     */
    public static Beacon parseBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {

        // The marker is tried at start offsets 2 to 5. On a match, startByte stays at that offset
        // and every field below is read relative to it. With no match at any offset, null is
        // returned.
        boolean isBeacon = false;
        int startByte = 2;
        for (; startByte <= 5; startByte++) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15) {
                isBeacon = true;
                break;
            }

            // These two patterns are not decoded further. They return at once with zero ids, an
            // all-zero UUID, txPower -55 and the measured rssi.
            if (((int) scanRecord[startByte] & 0xff) == 0x2d && ((int) scanRecord[startByte + 1] & 0xff) == 0x24 && ((int) scanRecord[startByte + 2] & 0xff) == 0xbf && ((int) scanRecord[startByte + 3] & 0xff) == 0x16) {
                Beacon beacon = new Beacon();
                beacon.setMajor(0);
                beacon.setMinor(0);
                beacon.setProximityUuid("00000000-0000-0000-0000-000000000000");
                beacon.setTxPower(-55);
                beacon.setRssi(rssi);
                if (device != null) beacon.setBluetoothAddress(device.getAddress());
                return beacon;

            }
            if (((int) scanRecord[startByte] & 0xff) == 0xad && ((int) scanRecord[startByte + 1] & 0xff) == 0x77 && ((int) scanRecord[startByte + 2] & 0xff) == 0x00 && ((int) scanRecord[startByte + 3] & 0xff) == 0xc6) {
                Beacon beacon = new Beacon();
                beacon.setMajor(0);
                beacon.setMinor(0);
                beacon.setProximityUuid("00000000-0000-0000-0000-000000000000");
                beacon.setTxPower(-55);
                beacon.setRssi(rssi);
                if (device != null) beacon.setBluetoothAddress(device.getAddress());
                return beacon;

            }

        }
        if (!isBeacon) return null;
        Beacon beacon = new Beacon();
        // Major and minor are unsigned big-endian 16-bit values. For example, bytes 0x01 0x02 give
        // 1 * 256 + 2 = 258, and 0xFF 0xFF give 65535.
        int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
        int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
        // Transmit power is kept as one signed byte, so 0xC5 becomes -59.
        byte txPower = scanRecord[startByte + 24];
        beacon.setMajor(major);
        beacon.setMinor(minor);
        beacon.setTxPower(txPower);
        beacon.setRssi(rssi);


        // proximity uuid
        byte[] proximityUuidBytes = new byte[16];
        // The 16 bytes after the marker become 32 lowercase hex digits. The pieces are appended
        // with no separator, so the stored UUID keeps that plain form; findByUuid compares it
        // ignoring case.
        System.arraycopy(scanRecord, startByte + 4, proximityUuidBytes, 0, 16);
        String hexString = toHex(proximityUuidBytes);
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0, 8));
        sb.append(hexString.substring(8, 12));
        sb.append(hexString.substring(12, 16));
        sb.append(hexString.substring(16, 20));
        sb.append(hexString.substring(20, 32));
        beacon.setProximityUuid(sb.toString());
        if (device != null) {
            beacon.setBluetoothAddress(device.getAddress());
            beacon.setName(device.getName());
        }
        String scan = toHex(scanRecord);
        if (!TextUtils.isEmpty(scan)) {

            String deviceinfo = scan.substring(86, 106);
            Integer.parseInt(deviceinfo.substring(4, 6), 16);
            Integer.parseInt(deviceinfo.substring(6, 8), 16);

        }
        return beacon;
    }

    public static BeaconRegistry getInstance() {
        return instance;
    }


    /**
     * Each byte is masked to 0-255 and padded to two digits, so 0x0A gives "0a". A null or empty
     * array returns null, not an empty string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder("");
        if (bytes == null || bytes.length <= 0)
            return null;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2)
                buffer.append(0);
            buffer.append(hv);
        }
        return buffer.toString();
    }


    /**
     * 查找对应beacon
     */
    public Beacon findByUuid(String uuid) {
        // Returns the first entry whose UUID matches ignoring case, or null. uuid must be non-null
        // because equalsIgnoreCase is called on it.
        for (Beacon dev : beacons) {
            if (uuid.equalsIgnoreCase(dev.getProximityUuid())) {
                return dev;
            }
        }
        return null;
    }


    public void addOrUpdate(Beacon device) {

        if (device == null) {
            Log.d("BLE", "device==null ");
                return;
        }

        int f = 0;
        boolean isAdd = false;
        for (f = 0; f < beacons.size(); f++) {
            if (beacons.get(f).getBluetoothAddress().equals(device.getBluetoothAddress())) {
                // Inserting the new beacon after the match and then removing index f replaces the
                // old entry in place, so the list holds one entry for that address.
                beacons.add(f + 1, device);
                beacons.remove(f);
                isAdd = true;
                break;
            }
        }
        // 添加
        if (!isAdd) {
            beacons.add(device);
        }

        // 按信号强度从强到弱排序
        Collections.sort(beacons, new Comparator() {
            public int compari2(Beacon v1, Beacon v2) {

                return v2.getRssi() - v1.getRssi();
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compari2((Beacon) lhs, (Beacon) rhs);
            }
        });
    }
}
