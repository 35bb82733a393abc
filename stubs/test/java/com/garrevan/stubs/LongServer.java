package com.garrevan.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's long-connection server. Handshake cmd 10 (plain sessionId from the
 * login server, encrypted [00 00][timeout u16]) is answered by cmd 11 (plain 00 00; encrypted
 * 00 00 ‖ heartbeat interval u16 ‖ 5 reserved ‖ mqttCode), or by a plain error code for an unknown
 * session. Then: heartbeats (bare AA BB 01) are answered by cmd 2; cmd 5 unsubscribes and cmd 4
 * re-subscribes the link to device messages; JSON (cmd 17) naming a device ("to") of the account
 * is carried to that appliance and its replies and posts back to the account's links. The platform
 * side pushes JSON (alarm/fault/notify/message) with {@link #push} and kicks a client out (cmd 3)
 * with {@link #kick}.
 */
public class LongServer extends TcpServer {
    private final PlatformStore store;
    private final List<Link> linksUp = new CopyOnWriteArrayList<>();
    /** Heartbeat interval (seconds) told to clients. */
    public volatile int heartbeatSeconds = 15;
    /** 1 = push enabled. */
    public volatile int mqttCode = 1;

    /** One authenticated client link. */
    private static class Link {
        final OutputStream out;
        final String uid;
        final String key;
        int serial = (int) (Math.random() * 10000);
        volatile boolean subscribed = true;
        volatile int heartbeats;

        Link(OutputStream out, String uid, String key) {
            this.out = out;
            this.uid = uid;
            this.key = key;
        }

        synchronized void send(int cmd, byte[] data) throws IOException {
            serial = (serial + 1) & 0xFFFF;
            out.write(Frame.encode(cmd, null, serial, data, key));
            out.flush();
        }

        void sendJson(JSONObject json) {
            try {
                send(17, json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // link gone
            }
        }
    }

    public LongServer(PlatformStore store) throws IOException {
        super(0, "LongServer");
        this.store = store;
        store.cloud = this;
    }

    @Override
    protected void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        Link link = null;
        try {
            Frame f;
            while ((f = Frame.read(in)) != null) {
                if (link == null) {
                    if (f.cmd != 10) {
                        continue;
                    }
                    link = handshake(f, out);
                    if (link == null) {
                        return;
                    }
                    linksUp.add(link);
                    continue;
                }
                switch (f.cmd) {
                    case 1:
                        link.heartbeats++;
                        synchronized (link) {
                            out.write(Frame.clear(2, new byte[0]));
                            out.flush();
                        }
                        break;
                    case 4:
                        link.subscribed = true;
                        break;
                    case 5:
                        link.subscribed = false;
                        break;
                    case 17: {
                        byte[] opened = f.open(link.key);
                        if (opened != null && opened.length >= 2 && f.checksumOk(opened)) {
                            route(link, new String(Frame.dataOf(opened), StandardCharsets.UTF_8));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } finally {
            if (link != null) {
                linksUp.remove(link);
            }
        }
    }

    private Link handshake(Frame f, OutputStream out) throws IOException {
        String sid = new String(f.plain, StandardCharsets.US_ASCII);
        String uid = store.sessionUid(sid);
        PlatformStore.Account a = uid == null ? null : store.accountByUid(uid);
        byte[] opened = a == null ? null : f.open(a.key);
        if (opened == null || !f.checksumOk(opened)) {
            out.write(Frame.clear(11, Frame.u16(PlatformStore.CODE_BAD_SESSION)));
            out.flush();
            return null;
        }
        Link link = new Link(out, uid, a.key);
        byte[] body = new byte[10];
        body[2] = (byte) (heartbeatSeconds >> 8);
        body[3] = (byte) heartbeatSeconds;
        body[9] = (byte) mqttCode;
        synchronized (link) {
            link.serial = (link.serial + 1) & 0xFFFF;
            out.write(Frame.encode(11, Frame.u16(0), link.serial, body, a.key));
            out.flush();
        }
        return link;
    }

    /** Carries a client's JSON to the appliance it names, or answers that it is not reachable. */
    private void route(final Link from, String text) {
        try {
            JSONObject json = new JSONObject(text);
            PlatformStore.DeviceRecord r = store.device(json.optString("to"));
            if (r != null && r.owners.contains(from.uid) && r.appliance.isCloudOnline()) {
                r.appliance.receive(json, from::sendJson);
            } else {
                JSONObject reply = new JSONObject();
                reply.put("cmd", json.optString("cmd"));
                reply.put("mid", json.optString("mid"));
                reply.put("code", PlatformStore.CODE_DEVICE_OFFLINE);
                from.sendJson(reply);
            }
        } catch (JSONException e) {
            // not JSON: dropped
        }
    }

    /** An appliance's own message (post) goes to the subscribed links of the accounts it is bound to. */
    void fromDevice(String did, JSONObject json) {
        PlatformStore.DeviceRecord r = store.device(did);
        if (r == null) {
            return;
        }
        for (Link l : linksUp) {
            if (l.subscribed && r.owners.contains(l.uid)) {
                l.sendJson(json);
            }
        }
    }

    /** Pushes a JSON message (alarm, fault, notify, message) to an account's links. */
    public void push(String uid, JSONObject json) {
        for (Link l : linksUp) {
            if (l.uid.equals(uid)) {
                l.sendJson(json);
            }
        }
    }

    /** Kicks an account's clients out: cmd 3 carrying the client type that took over (1..5). */
    public void kick(String uid, int clientType) throws IOException {
        for (Link l : linksUp) {
            if (l.uid.equals(uid)) {
                l.send(3, new byte[] {(byte) clientType});
            }
        }
    }

    /** Last serial sent on an account's first link (-1 if none). */
    public int lastSerial(String uid) {
        for (Link l : linksUp) {
            if (l.uid.equals(uid)) {
                synchronized (l) {
                    return l.serial;
                }
            }
        }
        return -1;
    }

    /** Writes raw bytes to an account's links, e.g. frames built by a protocol test. */
    public void sendRaw(String uid, byte[] bytes) throws IOException {
        for (Link l : linksUp) {
            if (l.uid.equals(uid)) {
                synchronized (l) {
                    l.out.write(bytes);
                    l.out.flush();
                }
            }
        }
    }

    /** Heartbeats received from an account's links. */
    public int heartbeats(String uid) {
        int n = 0;
        for (Link l : linksUp) {
            if (l.uid.equals(uid)) {
                n += l.heartbeats;
            }
        }
        return n;
    }
}
