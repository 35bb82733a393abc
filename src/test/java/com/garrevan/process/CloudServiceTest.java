package com.garrevan.process;

import static com.garrevan.stubs.Platform.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.cloud.CloudCallback;
import com.garrevan.cloud.CloudService2;
import com.garrevan.result.BroadcastResult;
import com.garrevan.result.ConnectResult;
import com.garrevan.result.LocalLoginResult;
import com.garrevan.result.LoginResult;
import com.garrevan.result.Result;
import com.garrevan.stubs.Appliance;
import com.garrevan.stubs.Frame;
import com.garrevan.stubs.LoginServer;
import com.garrevan.stubs.LongServer;
import com.garrevan.stubs.PlatformStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The cloud service's jobs, driven through its binder against the platform and appliance stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {

    static final String NAME = "13800000000";
    static final String PASSWORD = "secret1";

    PlatformStore store;
    PlatformStore.Account account;
    LongServer longServer;
    LoginServer loginServer;
    Appliance appliance;
    ServiceController<CloudService> controller;
    CloudService2 service;
    final Recorder callback = new Recorder();

    /** Records what the service reports; like the UI client, re-posts plain status codes on the bus. */
    static class Recorder extends CloudCallback.Stub {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onStatus(int code, String content) {
            events.add(new Object[] {code, content});
            // Codes 10002 to 10005 are only recorded, not re-posted; 10004 (kick-out) is read back
            // from events.
            if (code < 10002 || code > 10005) {
                BaseHandler.sendMsg(code, content);
            }
        }

        @Override
        public void onMessage(Message message) {
            // Results such as LoginResult and ConnectResult arrive as this parcel under the key
            // "message".
            Parcelable p = message.getData().getParcelable("message");
            events.add(p);
        }

        @Override
        public void onNotice(String json) {
            try {
                events.add(new JSONObject(json));
            } catch (Exception e) {
                fail(json);
            }
        }

        <T> T find(Class<T> type) {
            // Returns the first match in arrival order, or null so that await keeps polling.
            for (Object o : events) {
                if (type.isInstance(o)) {
                    return type.cast(o);
                }
            }
            return null;
        }

        /**
         * optString gives "" for a missing key, so notices without the key never match a non-empty
         * value.
         */
        JSONObject notice(String key, String value) {
            for (Object o : events) {
                if (o instanceof JSONObject && value.equals(((JSONObject) o).optString(key))) {
                    return (JSONObject) o;
                }
            }
            return null;
        }

        /**
         * Only Object[] entries come from onStatus; the boxed code is compared with equals.
         */
        int statusCount(int code) {
            int n = 0;
            for (Object o : events) {
                if (o instanceof Object[] && ((Object[]) o)[0].equals(code)) {
                    n++;
                }
            }
            return n;
        }
    }

    @Before
    public void setUp() throws Exception {
        Global.context = RuntimeEnvironment.getApplication();
        store = new PlatformStore();
        account = store.addAccount(NAME, PASSWORD);
        longServer = new LongServer(store);
        // A one-second heartbeat lets two beats arrive well within await.
        longServer.heartbeatSeconds = 1;
        loginServer = new LoginServer(store, longServer);
        // Login and broadcast both go to loopback, where the servers of this test listen.
        Server.loginAddr = "127.0.0.1";
        Server.loginPort = loginServer.port();
        Server.broadcastAddr = "127.0.0.1";
        // Status keys 1 and 2 start at 0 and 180; the query below expects 180 under key 2.
        appliance = new Appliance("dev0000000000001", "oven", "0123456789abcdef").with("1", "0").with("2", "180");
        controller = Robolectric.buildService(CloudService.class).create();
        // Binding through onBind drives the service as a client would, through its binder
        // interface.
        service = CloudService2.Stub.asInterface(controller.get().onBind(new Intent()));
        service.registerCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        // Fetched before destroy so the join below waits on the instance this test used.
        ConnectionManager cm = ConnectionManager.getInstance();
        controller.destroy();
        cm.join(5000); // nothing of this test may reach the next one's bus
        appliance.stopLan();
        loginServer.close();
        longServer.close();
    }

    LoginResult login(String password) throws Exception {
        service.login(new User(NAME, Util.md5(password, 32)), 10000);
        return await(() -> callback.find(LoginResult.class));
    }

    void signIn() throws Exception {
        // 1007 is the success code; ConnectResult follows once the long connection is up.
        assertEquals(1007, login(PASSWORD).getWhat());
        await(() -> callback.find(ConnectResult.class));
    }

    JSONObject send(String json, String mid) throws Exception {
        // Commands go through deleteRecord; the reply is picked out by its mid.
        service.deleteRecord(json);
        return await(() -> callback.notice("mid", mid));
    }

    @Test
    public void signInGetsSessionLongConnectionAndHeartbeats() throws Exception {
        LoginResult r = login(PASSWORD);
        assertEquals(1007, r.getWhat());
        assertEquals(0, r.getCode());
        assertEquals(account.uid, r.getUid());
        assertEquals(account.apiKey, r.getApiKey());
        assertEquals(NAME, r.getLoginName());

        ConnectResult c = await(() -> callback.find(ConnectResult.class));
        assertEquals(0, c.getCode());
        assertEquals(1, c.getMqttCode());
        assertTrue(service.isReady());
        assertFalse(service.isConnected());
        assertEquals(account.apiKey, service.getToken());

        // At least two heartbeats at one-second spacing show the long connection is being kept.
        await(() -> longServer.heartbeats(account.uid) >= 2);
        // 9012 (link up) reaches the callback once, though the callback re-posts it on the shared bus
        assertEquals(1, callback.statusCount(9012));
        // A callback echoing its own bus posts would grow the events list without bound; this cap
        // catches it.
        assertTrue(callback.events.size() < 20);
    }

    @Test
    public void queryAndOptReachTheApplianceAndItsRepliesAndPostsComeBack() throws Exception {
        store.addDevice(appliance, account.uid);
        signIn();
        String did = appliance.did;

        JSONObject q = send("{\"to\":\"" + did + "\",\"cmd\":\"query\",\"mid\":\"q1\"}", "q1");
        // wan is 1 on the cloud path; the LAN test below expects 0.
        assertEquals(1, q.getInt("wan"));
        assertEquals(did, q.getString("from"));
        assertEquals("180", q.getJSONObject("as").getString("2"));

        JSONObject o = send("{\"to\":\"" + did + "\",\"cmd\":\"opt\",\"mid\":\"o1\",\"as\":{\"1\":\"1\"}}", "o1");
        assertEquals("1", o.getJSONObject("as").getString("1"));
        // An opt also yields an unsolicited post carrying the new status.
        JSONObject post = await(() -> callback.notice("cmd", "post"));
        assertEquals("1", post.getJSONObject("as").getString("1"));
        assertEquals("1", appliance.status("1"));

        // A change made at the appliance is pushed without any query; poll until a notice shows
        // 200 under key 2.
        appliance.set("2", "200");
        await(() -> {
            JSONObject p = null;
            for (Object e : callback.events) {
                if (e instanceof JSONObject && "200".equals(((JSONObject) e).optJSONObject("as") == null
                        ? null : ((JSONObject) e).getJSONObject("as").optString("2"))) {
                    p = (JSONObject) e;
                }
            }
            return p;
        });
    }

    @Test
    public void pushedAlarmIsBroadcastToTheMessageReceiver() throws Exception {
        signIn();
        // The pushed alarm has to come out as a broadcast addressed to the message receiver.
        longServer.push(account.uid, new JSONObject("{\"cmd\":\"alarm\",\"from\":\"dev1\",\"aid\":[1,2,3],\"msg\":\"hot\",\"ts\":\"1\"}"));
        Intent intent = await(() -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("msgAlarm".equals(i.getAction())) {
                    return i;
                }
            }
            return null;
        });
        assertEquals(AppConfig.MSG_RECEIVER_NAME, intent.getComponent().getClassName());
        assertEquals("hot", new JSONObject(intent.getStringExtra("msgDetailInfo")).getString("msg"));
        assertEquals(account.uid, intent.getStringExtra("userId"));
        // Defaults to true so that a missing extra also fails.
        assertFalse(intent.getBooleanExtra("isOfflineMsg", true));
    }

    @Test
    public void lanDiscoveryAuthenticatesLocallyAndCommandsTravelOverLan() throws Exception {
        store.addDevice(appliance, account.uid);
        appliance.startLan();
        // Must come before addDevice so DBUtil is built on this test's application.
        freshDb();
        Device d = new Device();
        d.setId(appliance.did);
        // Local login needs the stored LAN pin and model of the device.
        d.setLanPin(appliance.lanPin);
        d.setModelId(appliance.model);
        DBUtil.instance().addDevice(d, account.uid);

        signIn();
        // No query task runs until the device has logged in over LAN; afterwards there is exactly
        // one.
        assertEquals(0, service.queryCount(appliance.did));
        service.stopService(); // app in foreground: LAN discovery runs
        LocalLoginResult r = await(() -> callback.find(LocalLoginResult.class));
        assertEquals(appliance.did, r.getDeviceId());
        assertFalse(r.isOld());
        assertEquals(1, service.queryCount(appliance.did));
        assertEquals(1, appliance.lanLinks());

        // With the cloud path down, the reply can only come over LAN, which wan 0 confirms.
        appliance.setCloudOnline(false);
        JSONObject o = send("{\"to\":\"" + appliance.did + "\",\"cmd\":\"opt\",\"mid\":\"L1\",\"as\":{\"2\":\"220\"}}", "L1");
        assertEquals(0, o.getInt("wan"));
        assertEquals(appliance.did, o.getString("from"));
        assertEquals("220", appliance.status("2"));
        JSONObject post = await(() -> callback.notice("cmd", "post"));
        assertEquals(0, post.getInt("wan"));
        assertEquals("220", post.getJSONObject("as").getString("2"));

        // cancelTask ends the device's query task; the count drops back to 0.
        service.cancelTask(appliance.did);
        await(() -> service.queryCount(appliance.did) == 0);
    }

    /** DBUtil keeps its first context; give it this test's application. */
    static void freshDb() throws Exception {
        // The field name must match DBUtil's singleton field, or this throws NoSuchFieldException.
        Field f = DBUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void pairingBroadcastFindsAnUnboundApplianceWithItsBindKey() throws Exception {
        // In pairing mode and never added to the store, so the appliance is unbound.
        appliance.setPairing(true);
        appliance.startLan();
        freshDb();
        signIn();
        // setNotify(true, null) starts the broadcast search that yields the BroadcastResult.
        service.setNotify(true, null);
        BroadcastResult r = await(() -> callback.find(BroadcastResult.class));
        assertEquals(appliance.did, r.getDeviceId());
        assertEquals(appliance.model, r.getDeviceType());
        // The key is the hex of bindKey over the LAN pin and the result's own timestamp, so it can
        // only be computed after the result arrives.
        assertEquals(PlatformStore.hex(Appliance.bindKey(appliance.lanPin, r.getTimestamp())), r.getKey());
        assertFalse(LoginSession.pairingMode);
        // An unbound device gets no query task.
        assertEquals(0, service.queryCount(appliance.did));
    }

    @Test
    public void kickOutReachesTheClientAndEndsTheSession() throws Exception {
        signIn();
        // The kick reason 2 comes back as the text "2" in status 10004.
        longServer.kick(account.uid, 2);
        Object[] status = await(() -> {
            for (Object e : callback.events) {
                if (e instanceof Object[] && ((Object[]) e)[0].equals(10004)) {
                    return (Object[]) e;
                }
            }
            return null;
        });
        assertEquals("2", status[1]);
        await(() -> !service.isReady());
        // A kick-out clears the stored password, unlike the silent-server case, which keeps it.
        assertFalse(LoginSession.hasPassword());
    }

    @Test
    public void receivedFramesNeedSyncNextSerialAndRightChecksum() throws Exception {
        signIn();
        int s = longServer.lastSerial(account.uid);
        // A lone 0xAA in the junk makes the reader need AA followed by BB, not AA alone, to
        // resync.
        byte[] junk = {0x00, 0x11, (byte) 0xAA, 0x22};
        byte[] n1 = frame(s + 1, "n1");
        byte[] framed = new byte[junk.length + n1.length];
        System.arraycopy(junk, 0, framed, 0, junk.length);
        System.arraycopy(n1, 0, framed, junk.length, n1.length);
        longServer.sendRaw(account.uid, framed);       // resyncs on AA BB
        longServer.sendRaw(account.uid, frame(s + 3, "n2")); // +2 accepted
        longServer.sendRaw(account.uid, frame(s + 7, "n3")); // +4 dropped
        byte[] n4 = frame(s + 4, "n4");
        // Byte 4 is the checksum; flipping one bit makes it mismatch.
        n4[4] ^= 1;                                     // bad checksum dropped
        longServer.sendRaw(account.uid, n4);
        // s+5 is +2 from the last accepted s+3, so it passes; since it is sent last, its arrival
        // shows n3 and n4 were already handled.
        longServer.sendRaw(account.uid, frame(s + 5, "n5"));
        await(() -> callback.notice("mid", "n5"));
        assertNotNull(callback.notice("mid", "n1"));
        assertNotNull(callback.notice("mid", "n2"));
        assertNull(callback.notice("mid", "n3"));
        assertNull(callback.notice("mid", "n4"));

        // A fresh Connection checks the serial rule directly, including the 16-bit wrap.
        Connection c = new Connection("d", null, false);
        assertTrue(c.judgeRecvSerial(0xFFFE));          // first one sets it
        assertTrue(c.judgeRecvSerial(0xFFFF));
        assertTrue(c.judgeRecvSerial(1));               // +2 across the wrap
        assertFalse(c.judgeRecvSerial(1));              // repeated
        // 5 is +4 from 1, beyond the +2 window.
        assertFalse(c.judgeRecvSerial(5));
    }

    byte[] frame(int serial, String mid) {
        // Serials wrap at 16 bits; frames are encrypted with the account key.
        return Frame.encode(17, null, serial & 0xFFFF,
                ("{\"cmd\":\"note\",\"mid\":\"" + mid + "\"}").getBytes(), account.key);
    }

    LoginResult failedLogin(String name, String password) throws Exception {
        // Cleared so find returns this attempt's result, not one from before.
        callback.events.clear();
        // The previous attempt's connection must be gone before the next login starts.
        await(() -> !service.isConnected());
        service.login(new User(name, Util.md5(password, 32)), 10000);
        return await(() -> callback.find(LoginResult.class));
    }

    @Test
    public void loginFailuresGive1009WithTheServersCodeOr1010OnSilence() throws Exception {
        LoginResult r = failedLogin("13900000000", PASSWORD);
        assertEquals(1009, r.getWhat());
        assertEquals(PlatformStore.CODE_NO_ACCOUNT, r.getCode());
        assertFalse(LoginSession.hasPassword());
        r = failedLogin(NAME, "wrong");
        assertEquals(1009, r.getWhat());
        assertEquals(PlatformStore.CODE_WRONG_PASSWORD, r.getCode());
        assertFalse(LoginSession.hasPassword());
        // With heldBy set, the login server refuses a correct password with 9992.
        account.heldBy = 2;
        r = failedLogin(NAME, PASSWORD);
        assertEquals(1009, r.getWhat());
        assertEquals(9992, r.getCode());
        assertFalse(LoginSession.hasPassword());

        // This socket queues the connection but never answers, so login times out with 1010 rather
        // than being refused with 1009.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Server.loginPort = silent.getLocalPort();
            r = failedLogin(NAME, PASSWORD);
            assertEquals(1010, r.getWhat());
            assertTrue(LoginSession.hasPassword()); // kept for the reconnect
            assertEquals(Global.context.getString(com.garrevan.zhongkongranbao.R.string.tip_server_unconnect), r.getMsg());
        }
    }
}
