package com.garrevan.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an appliance that is not yet on the router (provisioning mode), on 127.0.0.1. It
 * knows the router it should join (SSID and password) and takes them from the phone in one of
 * three ways:
 * <ul>
 * <li>smart-config: listens on UDP {@link #SMART_PORT} for the length-coded datagrams (3 per value:
 * L1 = sn(+64 when L2 holds the value as is), L2 = value(+128), L3 = ((L1^L2)&0x7F)|0x80; sn 1 = the
 * payload length N, sn i+1 = payload[i-1]); from the payload [ip0..3][portHi][portLo][password \0
 * ssid][0][flags][xor] it answers {"cmd":"addOK",did,type,pin} by TCP to ip:port (reading the app's
 * addOver) or, with {@link #answerByUdp}, by UDP to ip:port+1;</li>
 * <li>EasyLink: listens on UDP {@link #EASYLINK_PORT} for {ssid,password,user,ftcPort} and sends the
 * addOK line to the phone's FTC port (the datagram's source address);</li>
 * <li>AP mode: its hot-spot accepts TCP on {@link Appliance#LAN_PORT}: frame AA BB 17 [len][sum] 00 00
 * [ssidLen][ssid][pwdLen][pwd][mode][codeLen][code] answered by 9 bytes whose last two are the
 * status (0 ok, 2301 locked), after which it joins the router: LAN discovery in pairing mode.</li>
 * </ul>
 * Wrong credentials get no answer; it keeps listening for the next attempt. The addOK pin is the LAN pin twice
 * (the app's bind-sign key).
 */
public class ProvisioningAppliance extends Appliance {
    public static final int SMART_PORT = 7683;
    public static final int EASYLINK_PORT = 7684;

    public final String type;
    private final String routerSsid;
    private final String routerPassword;
    public volatile boolean answerByUdp;
    public volatile boolean locked;
    /** What it last decoded from the phone: ssid \0 password. */
    public volatile String received;
    private final List<AutoCloseable> open = new ArrayList<>();

    public ProvisioningAppliance(String did, String type, String lanPin, String routerSsid, String routerPassword) {
        super(did, type, lanPin);
        this.type = type;
        this.routerSsid = routerSsid;
        this.routerPassword = routerPassword;
    }

    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        open.add(s);
        return s;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Waits for smart-config datagrams. */
    public ProvisioningAppliance startSmartConfig() throws IOException {
        DatagramSocket s = udp(SMART_PORT);
        daemon("appliance-smartconfig", () -> {
            List<Integer> lengths = new ArrayList<>();
            int[] payload = null;
            boolean[] seen = null;
            byte[] buf = new byte[512];
            while (!s.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(dp);
                } catch (IOException e) {
                    return;
                }
                if (dp.getLength() == 0) {
                    lengths.clear();
                    continue;
                }
                lengths.add(dp.getLength());
                if (lengths.size() < 3) {
                    continue;
                }
                int l1 = lengths.get(0), l2 = lengths.get(1), l3 = lengths.get(2);
                if (l3 != (((l1 ^ l2) & 0x7F) | 0x80)) {
                    lengths.remove(0);
                    continue;
                }
                lengths.clear();
                int sn = l1 > 64 ? l1 - 64 : l1;
                int value = l1 > 64 ? l2 : l2 - 128;
                if (sn == 1) {
                    if (payload == null || payload.length != value) {
                        payload = new int[value];
                        seen = new boolean[value];
                    }
                } else if (payload != null && sn - 2 < payload.length) {
                    payload[sn - 2] = value;
                    seen[sn - 2] = true;
                    if (complete(seen) && smartConfigReceived(payload)) {
                        return;
                    }
                }
            }
        });
        return this;
    }

    private static boolean complete(boolean[] seen) {
        for (boolean b : seen) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    private boolean smartConfigReceived(int[] p) {
        int xor = 0;
        for (int i = 0; i < p.length - 1; i++) {
            xor ^= p[i];
        }
        if (p.length < 9 || xor != p[p.length - 1]) {
            return false;
        }
        String ip = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
        int port = (p[4] << 8) | p[5];
        byte[] tail = new byte[p.length - 9];
        for (int i = 0; i < tail.length; i++) {
            tail[i] = (byte) p[6 + i];
        }
        String text = new String(tail, StandardCharsets.UTF_8);
        int zero = text.indexOf('\0');
        if (zero < 0) {
            return false;
        }
        String password = text.substring(0, zero);
        String ssid = text.substring(zero + 1);
        received = ssid + "\0" + password;
        if (!routerSsid.equals(ssid) || !routerPassword.equals(password)) {
            return false; // keeps listening for the next attempt
        }
        try {
            byte[] line = (addOk().toString() + "\n").getBytes(StandardCharsets.UTF_8);
            if (answerByUdp) {
                try (DatagramSocket d = new DatagramSocket()) {
                    d.send(new DatagramPacket(line, line.length, InetAddress.getByName(ip), port + 1));
                }
            } else {
                try (Socket sc = new Socket(ip, port)) {
                    sc.getOutputStream().write(line);
                    received += "\0" + new BufferedReader(new InputStreamReader(sc.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                }
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return true;
    }

    private JSONObject addOk() throws JSONException {
        return new JSONObject().put("cmd", "addOK").put("did", did).put("type", type).put("pin", lanPin + lanPin);
    }

    /** Waits for EasyLink credentials. */
    public ProvisioningAppliance startEasyLink() throws IOException {
        DatagramSocket s = udp(EASYLINK_PORT);
        daemon("appliance-easylink", () -> {
            byte[] buf = new byte[512];
            while (!s.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(dp);
                    JSONObject cfg = new JSONObject(new String(buf, 0, dp.getLength(), StandardCharsets.UTF_8));
                    received = cfg.optString("ssid") + "\0" + cfg.optString("password");
                    if (routerSsid.equals(cfg.optString("ssid")) && routerPassword.equals(cfg.optString("password"))) {
                        Thread.sleep(500); // joins the router, then reports to the phone
                        try (Socket sc = new Socket(dp.getAddress(), cfg.getInt("ftcPort"))) {
                            sc.getOutputStream().write((addOk() + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                        return;
                    }
                } catch (IOException | JSONException | InterruptedException e) {
                    // closed or not a config datagram
                }
            }
        });
        return this;
    }

    /** Opens its hot-spot's config port (the AP mode exchange). */
    public ProvisioningAppliance startHotspot() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), LAN_PORT));
        open.add(server);
        daemon("appliance-hotspot", () -> {
            while (!server.isClosed()) {
                try (Socket sc = server.accept()) {
                    if (hotspotExchange(new DataInputStream(sc.getInputStream()), sc.getOutputStream())) {
                        server.close();
                        startLan();
                        return;
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    private boolean hotspotExchange(DataInputStream in, OutputStream out) throws IOException {
        byte[] header = new byte[7];
        in.readFully(header);
        if ((header[0] & 0xFF) != 0xAA || (header[1] & 0xFF) != 0xBB || header[2] != 23) {
            return false;
        }
        byte[] p = new byte[header[3] & 0xFF];
        in.readFully(p);
        int i = 0;
        String ssid = new String(p, i + 1, p[i], StandardCharsets.UTF_8);
        i += 1 + p[i];
        String password = new String(p, i + 1, p[i], StandardCharsets.UTF_8);
        i += 1 + p[i];
        received = ssid + "\0" + password;
        boolean ok = routerSsid.equals(ssid) && routerPassword.equals(password);
        int status = locked ? 2301 : ok ? 0 : 1;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {(byte) 0xAA, (byte) 0xBB, 24, 2, 0, 0, 0}, 0, 7);
        reply.write(status & 0xFF);
        reply.write(status >> 8);
        out.write(reply.toByteArray());
        out.flush();
        if (status == 0) {
            setPairing(true);
        }
        return status == 0;
    }

    /** Stops listening (and its LAN side). */
    public void stop() {
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception e) {
                // already closed
            }
        }
        stopLan();
    }
}
