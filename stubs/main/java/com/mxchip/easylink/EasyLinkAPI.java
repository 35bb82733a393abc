/*
 * Stand-in for the MXCHIP EasyLink SDK (no registry serves it). EasyLink hands the router's SSID and
 * password to an unconfigured module and then waits for the module to report back over FTC (a TCP
 * connection to the phone). Here the credentials go out as one UDP datagram of JSON
 * {ssid, password, user, ftcPort} to {@link #configHost}:{@link #configPort}, repeated every second
 * until stopped, and the first line the module sends to the FTC port is handed to the listener.
 */
package com.mxchip.easylink;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyLinkAPI {

    /** Where the credentials are sent (the module's listening address in tests). */
    public static String configHost = "127.0.0.1";
    public static int configPort = 7684;

    private volatile boolean sending;
    private ServerSocket ftcServer;

    public EasyLinkAPI(Context context) {
    }

    public void startEasyLink_FTC(Context context, final String ssid, final String password, final String user,
            final FTCListener listener) {
        try {
            ftcServer = new ServerSocket(0);
        } catch (IOException e) {
            return;
        }
        final ServerSocket server = ftcServer;
        sending = true;
        new Thread("EasyLinkSend") {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] data = new JSONObject().put("ssid", ssid).put("password", password).put("user", user)
                            .put("ftcPort", server.getLocalPort()).toString().getBytes("UTF-8");
                    while (sending) {
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(configHost), configPort));
                        Thread.sleep(1000);
                    }
                } catch (IOException | JSONException | InterruptedException e) {
                    sending = false;
                }
            }
        }.start();
        new Thread("EasyLinkFTC") {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    sending = false;
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                    listener.onFTCfinished(s.getInetAddress().getHostAddress(), line);
                } catch (IOException e) {
                    // stopped
                }
            }
        }.start();
    }

    public void stopEasyLink() {
        sending = false;
    }

    public void stopFTC() {
        if (ftcServer != null) {
            try {
                ftcServer.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
