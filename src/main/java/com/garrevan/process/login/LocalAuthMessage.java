/*
 * Authenticates with a device on the LAN. getData looks up the device named in to for the current
 * user and builds a four-byte header from a random 16-bit value followed by 0 and 10. It passes
 * that header, the random value and the device's full LAN pin to Util.makeData as type 8, and
 * shortens the connection's heartbeat time to 10000. handle reads the first 16 bits of the reply
 * as a status and posts a LocalLoginResult only when it is 0.
 */
package com.garrevan.process.login;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.Device;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.process.LoginSession;
import com.garrevan.result.LocalLoginResult;

public class LocalAuthMessage extends ChannelMessage {
    private static final String TAG = "d";

    public LocalAuthMessage(String deviceId) {
        to = deviceId;
        time = System.currentTimeMillis();
    }

    @Override
    public byte[] getData(Connection connection) {
        byte[] hash = new byte[2];
        // The random value ranges over 0..65534 and is stored big-endian in both hash and the
        // first two header bytes.
        int code = (int) (Math.random() * 65535);
        hash[0] = (byte) ((code >> 8) & 0xFF);
        hash[1] = (byte) (code & 0xFF);
        byte[] head = new byte[4];
        head[0] = hash[0];
        head[1] = hash[1];
        head[2] = 0;
        head[3] = 10;
        Device device = DBUtil.instance().getDeviceByDid(to, LoginSession.currentUser.getUid());
        // For an unknown device no data is produced and the heartbeat time is left unchanged.
        if (device == null) {
            Log.e(TAG, "无效的设备");
            return null;
        }
        connection.setHeartbeatTime(10000);
        return Util.makeData((byte) 8, connection.getSendSerial(), head, hash,
                device.getFullLanPin());
    }

    @Override
    public boolean handle(byte[] data, byte[] repeatPackage) {
        if (data == null) {
            Log.e(TAG, "本地设备鉴权返回异常");
            return false;
        }
        int result = Util.getShort(data, 0);
        // Any nonzero status is only logged: no result is posted and false is returned.
        if (result == 0) {
            Log.i(TAG, "本地设备鉴权成功，设备上线");
            LoginSession.postResult(new LocalLoginResult(to, (byte) 0));
            return true;
        } else {
            Log.e(TAG, "本地设备登陆错误 ：" + result);
            return false;
        }
    }

    @Override
    public void timeout() {
        // 无需处理
    }

}
