/*
 * Wraps a single TCP socket to a device hotspot, in the sequence connect, then sendData and
 * receiveData, then disconnect. connect reports failure by returning false and logging, while the
 * send and receive calls throw IOException.
 */
package com.garrevan.lib.util;

import com.garrevan.base.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 与设备热点的 TCP 连接(AP 配网)
 */
public class SocketClient {
    private static final String TAG = "SocketClient";
    /**
     * 5000 ms, used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 5000;

    private Socket socket;

    public boolean connect(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            // After this, a read that waits more than 5 s throws SocketTimeoutException.
            socket.setSoTimeout(TIMEOUT);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "连接失败:" + host + ":" + port + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Only works after connect has returned true.
     */
    public void sendData(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    /** 读满 buffer */
    public void receiveData(byte[] buffer) throws IOException {
        // Blocks until buffer.length bytes arrive, and throws EOFException if the peer closes
        // first. DataInputStream does not buffer, so a new wrapper on each call loses no bytes.
        new DataInputStream(socket.getInputStream()).readFully(buffer);
    }

    public void disconnect() {
        // The socket is closed but not set to null; closing an already closed socket does nothing.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
