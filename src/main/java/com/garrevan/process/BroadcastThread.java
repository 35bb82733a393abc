package com.garrevan.process;

import com.garrevan.base.define.Server;
import com.garrevan.base.util.Log;
import com.garrevan.process.login.LanBroadcastMessage;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * 局域网设备发现: 向 Server.broadcastAddr 的设备端口发送广播包(新协议帧及旧协议JSON),
 * 在同一端口上接收设备的回复并交给 LanBroadcastMessage 处理。
 */
public class BroadcastThread extends Thread {
    private static final String TAG = "BroadcastThread";
    /** 设备接收广播包的UDP端口 */
    public static final int BROADCAST_PORT = 7680;
    /** 等待设备回复的时长 */
    private static final int LISTEN_TIME = 1500;

    public BroadcastThread() {
        setName("BroadcastThread");
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            LanBroadcastMessage message = new LanBroadcastMessage();
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName(Server.broadcastAddr);
            // LanBroadcastMessage.getData does not use the connection, so null is passed. The call
            // also records the timestamp later put into BroadcastResult.
            byte[] data = message.getData(null);
            socket.send(new DatagramPacket(data, data.length, address, BROADCAST_PORT));
            // The JSON request goes to the same port as the frame, and it is skipped when null.
            byte[] legacy = message.buildGetLanDevRequest();
            if (legacy != null) {
                socket.send(new DatagramPacket(legacy, legacy.length, address, BROADCAST_PORT));
            }
            // There is one overall deadline: replies are collected until LISTEN_TIME ms have
            // passed in total, not per reply.
            long end = System.currentTimeMillis() + LISTEN_TIME;
            // Replies longer than 512 bytes are cut to the buffer size.
            byte[] buffer = new byte[512];
            while (true) {
                int left = (int) (end - System.currentTimeMillis());
                // This is checked before setSoTimeout, because a timeout of 0 would make receive
                // block forever.
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout(left);
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(dp);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // The shared message gets the sender address before handling, because its connect
                // calls use it.
                message.setDeviceAddress(dp.getAddress().getHostAddress());
                handleReply(message, dp.getData(), dp.getLength());
            }
        } catch (Exception e) {
            Log.e(TAG, "局域网广播失败:" + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** 回复为 0xAA 0xBB 帧(明文部分交给 handle)或旧协议的 JSON */
    private void handleReply(LanBroadcastMessage message, byte[] data, int length) {
        // Frame layout: AA BB, byte 3 is the payload length, byte 4 the checksum, and the payload
        // starts at byte 7.
        try {
            if (length >= 7 && data[0] == (byte) 0xAA && data[1] == (byte) 0xBB) {
                int len1 = data[3] & 0xFF;
                if (7 + len1 > length) {
                    Log.e(TAG, "广播回复长度错误");
                    return;
                }
                int sum = 0;
                // The checksum is the low byte of the sum of bytes 5 through the payload end. With
                // len1 = 3 it sums indices 5..9.
                for (int i = 5; i < 7 + len1; i++) {
                    sum += data[i] & 0xFF;
                }
                if ((sum & 0xFF) != (data[4] & 0xFF)) {
                    Log.e(TAG, "广播回复校验和错误");
                    return;
                }
                byte[] plain = new byte[len1];
                System.arraycopy(data, 7, plain, 0, len1);
                message.handle(plain, null);
            } else if (length > 0 && data[0] == '{') {
                message.handleLanDevInfo(new JSONObject(new String(data, 0, length, "utf-8")));
            }
        } catch (Exception e) {
            // A bad reply is logged and skipped, and listening goes on.
            Log.e(TAG, "广播回复格式错误:" + e.getMessage());
        }
    }
}
