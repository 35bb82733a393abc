package com.garrevan.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an appliance. It keeps its own status (attribute id → value), answers "query" with
 * it, applies "opt" and posts every change ("post") to the platform it is registered with and to
 * its authenticated LAN links. On the LAN (127.0.0.1 here) it answers discovery broadcasts on UDP
 * {@link #DISCOVERY_PORT} (cmd 6 → [idLen][id][typeLen][type][fmt 0][lan 1][pairing] and, in
 * pairing mode, [16][MD5(lanPin + ts)]), leaves pairing on cmd 0x14 with its id, and accepts the
 * app's TCP link on {@link #LAN_PORT}: local auth cmd 8 (plain r, encrypted r ‖ 00 0A under
 * lanPin×2) answered by cmd 11 with result 0, heartbeats answered by cmd 2, JSON as cmd 17.
 * It accepts "upgrade" (kept as {@link #lastUpgrade}) and reports its firmware progress as
 * "otaPost"; when its platform link goes down or up the platform posts "offline"/"online".
 * It keeps the history of every value it posted (the platform's charts are drawn from it). It runs a recipe:
 * "actsOpt" loads its steps, "actsStart"/"actsStep"/"actsStop" (or "acts" with actsType start/stop) start it, go to
 * a step (applying the step's opts) and stop it; each is answered by "actsPost" with the recipe id, status
 * (0 loaded, 1 running, 3 stopped), step and the step's time left.
 */
public class Appliance {
    public static final int DISCOVERY_PORT = 7680;
    public static final int LAN_PORT = 7681;

    /** Where a reply or post is delivered. */
    public interface Sink {
        void send(JSONObject json);
    }

    public final String did;
    public final String model;
    /** 16 chars; the LAN key is lanPin twice. */
    public final String lanPin;
    private final JSONObject status = new JSONObject();
    private volatile boolean pairing;
    private volatile boolean cloudOnline = true;
    private JSONObject upgrade;
    /** The recipe loaded by actsOpt (null if none), its status and step. */
    private JSONObject acts;
    private String actsStatus = "0";
    private int actsStep;
    /** The platform it is registered with (set by PlatformStore.addDevice). */
    volatile PlatformStore platform;
    private final List<LanLink> lanLinks = new CopyOnWriteArrayList<>();
    /** Every posted change: {attribute id, value}, oldest first. */
    private final List<String[]> history = new CopyOnWriteArrayList<>();
    private DatagramSocket discovery;
    private TcpServer lanServer;

    public Appliance(String did, String model, String lanPin) {
        this.did = did;
        this.model = model;
        this.lanPin = lanPin;
    }

    public synchronized Appliance with(String key, Object value) {
        try {
            status.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public synchronized String status(String key) {
        return status.optString(key, null);
    }

    public void setPairing(boolean pairing) {
        this.pairing = pairing;
    }

    /** The appliance's link to the platform goes down or up: the platform tells the bound accounts (cmd offline/online). */
    public void setCloudOnline(boolean online) {
        cloudOnline = online;
        PlatformStore p = platform;
        if (p != null && p.cloud != null) {
            try {
                p.cloud.fromDevice(did, new JSONObject().put("cmd", online ? "online" : "offline").put("from", did));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    /** Bind key the appliance hands out in pairing mode for a discovery timestamp. */
    public static byte[] bindKey(String lanPin, String ts) {
        return PlatformStore.md5Bytes(lanPin + ts);
    }

    /** A change made on the appliance itself: applied and posted. */
    public void set(String key, Object value) {
        JSONObject changed = new JSONObject();
        synchronized (this) {
            try {
                status.put(key, value);
                changed.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        post(changed);
    }

    /** Handles a command from the app (via the platform or LAN): replies, then posts what changed. */
    public void receive(JSONObject cmd, Sink reply) {
        JSONObject changed = new JSONObject();
        JSONObject answer;
        try {
            answer = handle(cmd, changed);
        } catch (JSONException e) {
            return;
        }
        reply.send(answer);
        if (changed.length() > 0) {
            post(changed);
        }
    }

    private synchronized JSONObject handle(JSONObject cmd, JSONObject changed) throws JSONException {
        String name = cmd.optString("cmd");
        JSONObject reply = new JSONObject();
        reply.put("cmd", name);
        reply.put("mid", cmd.optString("mid"));
        reply.put("from", did);
        if (cmd.has("sid")) {
            reply.put("sid", cmd.optString("sid"));
        }
        if ("query".equals(name)) {
            reply.put("code", "0");
            reply.put("as", new JSONObject(status.toString()));
        } else if ("opt".equals(name) && cmd.optJSONObject("as") != null) {
            JSONObject as = cmd.getJSONObject("as");
            JSONObject applied = new JSONObject();
            for (Iterator<String> it = as.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = as.get(k);
                if (!String.valueOf(v).equals(status.optString(k, null))) {
                    changed.put(k, v);
                }
                status.put(k, v);
                applied.put(k, v);
            }
            reply.put("code", "0");
            reply.put("as", applied);
        } else if (name.startsWith("acts")) {
            return acts(cmd, reply, changed);
        } else if ("upgrade".equals(name)) {
            upgrade = new JSONObject(cmd.toString());
            reply.put("code", "0");
        } else {
            reply.put("code", "1");
        }
        return reply;
    }

    private JSONObject acts(JSONObject cmd, JSONObject reply, JSONObject changed) throws JSONException {
        String name = "acts".equals(cmd.optString("cmd")) ? "acts" + Character.toUpperCase(cmd.optString("actsType").charAt(0))
                + cmd.optString("actsType").substring(1) : cmd.optString("cmd");
        if ("actsOpt".equals(name)) {
            acts = new JSONObject(cmd.toString());
            actsStatus = "0";
            actsStep = 0;
        } else if (acts == null) {
            return reply.put("code", "1");
        } else if ("actsStart".equals(name) || "actsStep".equals(name)) {
            actsStatus = "1";
            actsStep = "actsStart".equals(name) ? 1 : Integer.parseInt(cmd.getString("realStep"));
            JSONObject step = acts.getJSONArray("steps").optJSONObject(actsStep - 1);
            JSONObject opts = step == null ? null : step.optJSONObject("opts");
            for (Iterator<String> it = opts == null ? null : opts.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                status.put(k, opts.get(k));
                changed.put(k, opts.get(k));
            }
        } else if ("actsStop".equals(name)) {
            actsStatus = "3";
        } else {
            return reply.put("code", "1");
        }
        JSONObject step = acts.getJSONArray("steps").optJSONObject(actsStep - 1);
        return reply.put("cmd", "actsPost").put("code", "0").put("id", acts.optString("id")).put("status", actsStatus)
                .put("step", String.valueOf(actsStep)).put("realStep", String.valueOf(actsStep))
                .put("left", step == null ? "" : step.optString("time"));
    }

    /** The recipe step the appliance is at (0: none started). */
    public synchronized int actsStep() {
        return actsStep;
    }

    /** The last upgrade command the appliance accepted (null if none). */
    public synchronized JSONObject lastUpgrade() {
        return upgrade;
    }

    /** The appliance reports its firmware upgrade's progress (cmd otaPost: status 2 downloading, 6 writing, 7 done, 4/8 failed). */
    public void otaPost(int status, int percent) throws JSONException {
        JSONObject ota = new JSONObject().put("cmd", "otaPost").put("from", did).put("status", status).put("percent", percent);
        synchronized (this) {
            ota.put("type", upgrade == null ? 0 : upgrade.optInt("type"));
        }
        PlatformStore p = platform;
        if (cloudOnline && p != null && p.cloud != null) {
            p.cloud.fromDevice(did, ota);
        }
    }

    /** The values the appliance posted for an attribute, oldest first. */
    public List<String> history(String key) {
        List<String> values = new java.util.ArrayList<>();
        for (String[] h : history) {
            if (h[0].equals(key)) {
                values.add(h[1]);
            }
        }
        return values;
    }

    private void post(JSONObject changed) {
        for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
            String k = it.next();
            history.add(new String[] {k, changed.optString(k)});
        }
        JSONObject post = new JSONObject();
        try {
            post.put("cmd", "post");
            post.put("from", did);
            post.put("as", changed);
        } catch (JSONException e) {
            return;
        }
        PlatformStore p = platform;
        if (cloudOnline && p != null && p.cloud != null) {
            p.cloud.fromDevice(did, post);
        }
        for (LanLink l : lanLinks) {
            l.sendJson(post);
        }
    }

    /** Starts answering discovery and accepting LAN links on 127.0.0.1. */
    public void startLan() throws IOException {
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT));
        Thread t = new Thread(this::discoveryLoop, "appliance-discovery");
        t.setDaemon(true);
        t.start();
        lanServer = new TcpServer(LAN_PORT, "appliance-lan") {
            @Override
            protected void serve(Socket s) throws IOException {
                serveLan(s);
            }
        };
    }

    public void stopLan() {
        if (discovery != null) {
            discovery.close();
        }
        if (lanServer != null) {
            lanServer.close();
        }
        lanLinks.clear();
    }

    /** Authenticated LAN links. */
    public int lanLinks() {
        return lanLinks.size();
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                discovery.receive(dp);
                Frame f = Frame.read(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
                if (f == null || !f.checksumOk(null)) {
                    continue;
                }
                if (f.cmd == 0x14) {
                    if (did.equals(new String(f.plain, StandardCharsets.UTF_8))) {
                        pairing = false;
                    }
                } else if (f.cmd == 6 && f.plain.length >= 7) {
                    byte[] reply = discoveryReply(f.plain);
                    if (reply != null) {
                        discovery.send(new DatagramPacket(reply, reply.length, dp.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed or bad packet
            }
        }
    }

    private byte[] discoveryReply(byte[] req) {
        int idLen = req[0] & 0xFF;
        if (req.length < idLen + 5) {
            return null;
        }
        String asked = new String(req, 1, idLen, StandardCharsets.UTF_8);
        // a pairing probe names the product code the app is adding
        if (idLen > 0 && !did.equals(asked) && !(pairing && model.equals(asked))) {
            return null;
        }
        long ts = ((req[idLen + 1] & 0xFFL) << 24) | ((req[idLen + 2] & 0xFF) << 16)
                | ((req[idLen + 3] & 0xFF) << 8) | (req[idLen + 4] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] id = did.getBytes(StandardCharsets.UTF_8);
        byte[] type = model.getBytes(StandardCharsets.UTF_8);
        out.write(id.length);
        out.write(id, 0, id.length);
        out.write(type.length);
        out.write(type, 0, type.length);
        out.write(0);
        out.write(1);
        out.write(pairing ? 1 : 0);
        if (pairing) {
            byte[] key = bindKey(lanPin, String.valueOf(ts));
            out.write(key.length);
            out.write(key, 0, key.length);
        }
        return Frame.clear(7, out.toByteArray());
    }

    private class LanLink {
        final OutputStream out;
        int serial = (int) (Math.random() * 10000);

        LanLink(OutputStream out) {
            this.out = out;
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        void sendJson(JSONObject json) {
            try {
                synchronized (this) {
                    serial = (serial + 1) & 0xFFFF;
                    write(Frame.encode(17, null, serial, json.toString().getBytes(StandardCharsets.UTF_8),
                            lanPin + lanPin));
                }
            } catch (IOException e) {
                lanLinks.remove(this);
            }
        }
    }

    private void serveLan(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        LanLink link = new LanLink(s.getOutputStream());
        String key = lanPin + lanPin;
        boolean authed = false;
        try {
            Frame f;
            while ((f = Frame.read(in)) != null) {
                if (f.cmd == 1) {
                    link.write(Frame.clear(2, new byte[0]));
                    continue;
                }
                byte[] opened = f.open(key);
                boolean ok = opened != null && f.checksumOk(opened);
                if (f.cmd == 8) {
                    ok = ok && f.plain.length == 2 && opened.length >= 4
                            && opened[2] == f.plain[0] && opened[3] == f.plain[1];
                    link.write(Frame.clear(11, Frame.u16(ok ? 0 : 1)));
                    if (!ok) {
                        return;
                    }
                    if (!authed) {
                        authed = true;
                        lanLinks.add(link);
                    }
                } else if (f.cmd == 17 && authed && ok) {
                    try {
                        receive(new JSONObject(new String(Frame.dataOf(opened), StandardCharsets.UTF_8)),
                                link::sendJson);
                    } catch (JSONException e) {
                        // not JSON: dropped
                    }
                }
            }
        } finally {
            lanLinks.remove(link);
        }
    }
}
