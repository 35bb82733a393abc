/*
 * Builds the LAN discovery broadcast and parses device replies to it. getData encodes the optional
 * local device id and a seconds timestamp, and records that timestamp. handle decodes a binary
 * reply: a device owned by the current user gets a local connection if none exists, and outside
 * pairing mode that is the end. Otherwise it parses the model and three flags; in pairing mode the
 * first addable device's key is hex-encoded and posted as a BroadcastResult. handleLanDevInfo does
 * the ownership-and-connect step for JSON "lanDevInfo" replies. deviceAddress must be set first,
 * since both connect paths use it.
 */
package com.garrevan.process.login;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Hex;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.process.ConnectionManager;
import com.garrevan.process.LoginSession;
import com.garrevan.result.BroadcastResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网广播包
 */
public class LanBroadcastMessage extends ChannelMessage {
    private static final String TAG = "a";
    /**
     * Target address for any connection opened from a reply; null until setDeviceAddress is
     * called.
     */
    private String deviceAddress;
    /**
     * Written by getData and copied into the BroadcastResult, so getData must run before handle
     * for the result to carry a time.
     */
    private String timestamp;

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * Returns true only for a "lanDevInfo" command whose "did" is one of the current user's
     * devices, whether or not a new connection was opened. It passes true as connect's last
     * argument, where the binary path passes false.
     */
    public boolean handleLanDevInfo(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("cmd") && jsonObject.has("did")) {
            String cmd = jsonObject.getString("cmd");
            String deviceId = jsonObject.getString("did");
            if ("lanDevInfo".equals(cmd)) {
                if (DBUtil.instance().getUserDeviceByDid(deviceId, LoginSession.currentUser.getUid()) != null) {
                    if (ConnectionManager.getInstance().findConnection(deviceId) == null) {
                        ConnectionManager.getInstance().connect(deviceId, deviceAddress,
                                Constant.LOGIN_LOCAL_PORT, true);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the bytes of what Util.getJsonString builds from the single cmd/getLanDev pair, or
     * null when that yields null.
     */
    public byte[] buildGetLanDevRequest() {
        String rawJson = Util.getJsonString(new String[] {
                "cmd"
        }, new Object[] {
                "getLanDev"
        });
        if (rawJson != null) {
            return rawJson.getBytes();
        } else {
            return null;
        }
    }

    @Override
    public byte[] getData(Connection connection) {
        // Layout is [id length][id bytes][4-byte big-endian seconds][2 zero bytes]. With no id,
        // len stays 0, so the same offsets fill a 7-byte array. Example: id "abc" gives len 3 and
        // a 10-byte array, with time at 4..7 and zeros at 8 and 9.
        int len = 0;
        String deviceId;
        byte[] msg;
        if (LoginSession.localDeviceId != null) {
            deviceId = LoginSession.localDeviceId;
            // A length in bytes, not characters, since the id is copied as default-charset bytes.
            len = deviceId.getBytes().length;
            msg = new byte[1 + len + 4 + 2];
            msg[0] = (byte) (len & 0xFF);
            System.arraycopy(deviceId.getBytes(), 0, msg, 1, len);
        } else {
            msg = new byte[7];
            msg[0] = 0;
        }
        int time = (int) (System.currentTimeMillis() / 1000);
        timestamp = String.valueOf(time);
        msg[len + 1] = (byte) ((time >> 24) & 0xFF);
        msg[len + 2] = (byte) ((time >> 16) & 0xFF);
        msg[len + 3] = (byte) ((time >> 8) & 0xFF);
        msg[len + 4] = (byte) (time & 0xFF);
        msg[len + 5] = 0;
        msg[len + 6] = 0;
        // The payload is wrapped with type byte 6 by Util.makeDataForLocal.
        return Util.makeDataForLocal((byte) 6, msg);
    }

    @Override
    public boolean handle(byte[] data, byte[] repeatPackage) {

        if (data == null) {
            Log.e(TAG, "广播数据返回异常");
            return false;
        }

        // Replies shorter than 10 bytes are rejected before any field is read.
        if (data.length < 10) {
            Log.e(TAG, "广播包数据返回异常");
            return false;
        }
        int pos = 0;
        // The first byte is the id length; 0 means the device reports no id.
        int count = data[pos] & 0xFF;
        String deviceId = null;
        if (count == 0) {
            Log.i(TAG, "设备尚未授权，需要进行授权.");
        } else {
            deviceId = new String(data, pos + 1, count);
            // This leaves pos on the last id byte, and the pos++ below moves it to the model
            // length byte. With count 3 the id is bytes 1..3 and the model length is byte 4; with
            // count 0 it is byte 1.
            pos += count;
            if (DBUtil.instance().getUserDeviceByDid(deviceId, LoginSession.currentUser.getUid()) != null) {
                if (ConnectionManager.getInstance().findConnection(deviceId) == null) {
                    ConnectionManager.getInstance().connect(deviceId, deviceAddress,
                            Constant.LOGIN_LOCAL_PORT, false);
                }
                // A known device outside pairing mode stops here. In pairing mode parsing
                // continues so the key can still be reported.
                if (!LoginSession.pairingMode) {
                    return true;
                }
            }
        }
        pos++;
        count = data[pos] & 0xFF;
        String type = new String(data, pos + 1, count);
        // pos now points just past the model string, at the first of three one-byte flags.
        pos += 1 + count;
        StringBuilder sb = new StringBuilder();
        sb.append("设备型号：").append(type);
        if (deviceId != null) {
            sb.append("  ID：").append(deviceId);
        }
        // These flags are read in order: data format (0 means JSON), LAN control (1 means
        // supported), then pairing state (1 means addable).
        sb.append((data[pos++] & 0xFF) == 0 ? "  数据为JSON" : "  数据为二进制");
        sb.append((data[pos++] & 0xFF) == 1 ? "  支持局域网控制" : "  不支持局域网控制");
        if ((data[pos++] & 0xFF) == 1) {
            sb.append("  配网状态，可被添加");
            if (LoginSession.pairingMode) {
                // Clearing the flag means only the first addable reply in pairing mode posts a
                // result; later ones are only logged.
                LoginSession.pairingMode = false;
                // The key is length-prefixed at pos and reported as a hex string.
                count = data[pos] & 0xFF;
                byte[] key = new byte[count];
                System.arraycopy(data, pos + 1, key, 0, count);
                String fullKey = Hex.encodeHexStr(key);
                sb.append("  Key为：").append(fullKey);
                // deviceId is null here when the reply carried no id.
                BroadcastResult result = new BroadcastResult(deviceId, type, fullKey, timestamp);
                LoginSession.postResult(result);
            }
        } else {
            sb.append("  工作状态，不能被添加");
        }

        Log.i(TAG, sb.toString());
        return true;
    }

    @Override
    public void timeout() {
        // 无需处理
    }

}
