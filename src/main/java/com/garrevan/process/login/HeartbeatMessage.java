/*
 * Builds the keep-alive payload: a newline-terminated text frame for connections marked old, and a
 * fixed three-byte binary frame otherwise; timeouts are ignored.
 */
package com.garrevan.process.login;

import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;

public class HeartbeatMessage extends ChannelMessage {

    @Override
    public byte[] getData(Connection connection) {
        if (connection.isOld()) {
            return "{0}\n".getBytes();
        } else {
            byte[] data = new byte[3];
            data[0] = (byte) 0xAA;
            data[1] = (byte) 0xBB;
            data[2] = 1;
            return data;
        }
    }

    @Override
    public void timeout() {
        // 无需处理
    }
}
