/*
 * Sends a verification-code connect request (type 10) carrying two zero bytes and a 16-bit session
 * timeout, then checks the reply against the echoed package. Every failure path and the timeout
 * post a result to LoginSession. On success it takes the heartbeat interval from the echoed
 * package and posts a ConnectResult with the byte at index 9.
 */
package com.garrevan.process.login;

import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.process.ConnectionManager;
import com.garrevan.process.LoginSession;
import com.garrevan.result.ConnectResult;
import com.garrevan.result.Result;

public class LanConnectMessage extends ChannelMessage {
    private static final String TAG = "b";
    private String verificationCode = null;
    /**
     * Sent big-endian in data bytes 2 and 3: 40 becomes 0x00, 0x28.
     */
    private int sessionTimeout = 40;

    public LanConnectMessage(String code) {
        verificationCode = code;
        // time is an inherited field, stamped when the message is created.
        time = System.currentTimeMillis();
    }

    @Override
    public byte[] getData(Connection connection) {
        byte[] data = new byte[4];
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) ((sessionTimeout >> 8) & 0xFF);
        data[3] = (byte) (sessionTimeout & 0xFF);
        Log.d(TAG, "getData 验证码连接");
        // verificationCode must be non-null here, or getBytes throws. The user's password is
        // passed to Util.makeData alongside the code.
        return Util.makeData((byte) 10, connection.getSendSerial(), data, verificationCode.getBytes(),
                LoginSession.currentUser.getPassword());
    }

    @Override
    public boolean handle(byte[] data, byte[] repeatPackage) {
        // Any reply that is not exactly two bytes is reported as 1008 with the generic
        // error-response text.
        if (data.length != 2) {
            Log.e(TAG, "无效的连接返回");
            LoginSession.postResult(new ConnectResult(ConnectionManager.loginType,
                    1008, Util.getString(AppResource.StringRes.error_response)));
            return false;
        }

        // A two-byte reply with no echoed package is treated as an error code and posted with
        // 1008.
        if (repeatPackage == null) {
            int code = Util.getShort(data, 0);
            Log.e(TAG, "连接长连接服务器错误：" + code);
            LoginSession.postResult(new ConnectResult(ConnectionManager.loginType,
                    1008, code));
            return false;
        }

        int sendData = Util.getShort(data, 0);
        int repeatData = Util.getShort(repeatPackage, 0);
        // The reply's first 16 bits must equal the echoed package's first 16 bits, or the response
        // is rejected.
        if (sendData != repeatData) {
            Log.e(TAG, "非法的连接服务器返回" + sendData + "   " + repeatData);
            LoginSession.postResult(new ConnectResult(ConnectionManager.loginType,
                    1008, Util.getString(AppResource.StringRes.error_response)));
            return false;
        }
        // The heartbeat interval is read from bytes 2 and 3 of the echoed package.
        ConnectionManager.getInstance().setHeartbeatInterval(Util.getShort(repeatPackage, 2));
        byte mqttCode = repeatPackage[9];
        LoginSession.postResult(new ConnectResult(ConnectionManager.loginType, mqttCode));
        return true;
    }

    @Override
    public void timeout() {
        Log.e(TAG, "连接回复消息接收超时.");
        // A timeout posts a plain Result with -1 and 1010 rather than a ConnectResult.
        LoginSession.postResult(new Result(-1, 1010));
    }
}
