package com.garrevan.stubs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.process.ConnectionManager;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud platform and one appliance on this machine, for a test that runs the app: the login,
 * long-connection and HTTP stand-ins over one {@link PlatformStore}, with one account that has one
 * bound appliance. {@link #start} points the app's {@code Server} settings at them and starts the
 * app's CloudService (created by {@link HostApp}); everything stops after the test.
 */
public class Platform extends ExternalResource {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "pass1234";
    public static final String DID = "dev0000000000001";

    public final PlatformStore store = new PlatformStore();
    public PlatformStore.Account account;
    public Appliance appliance;
    public LongServer longServer;
    public LoginServer loginServer;
    public HttpPlatform http;
    /** Every message the app's bus carried since the test began. */
    public final List<Message> bus = new CopyOnWriteArrayList<>();
    private boolean started;
    private BaseHandler recorder;

    @Override
    protected void before() throws IOException {
        account = store.addAccount(PHONE, PASSWORD);
        appliance = new Appliance(DID, "heater", "0123456789abcdef").with("1", "0").with("2", "45");
        store.addDevice(appliance, account.uid);
        longServer = new LongServer(store);
        loginServer = new LoginServer(store, longServer);
        http = new HttpPlatform(store);
        try {
            http.describeDevice(DID, "燃气热水器", "heater", account.uid);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        record();
    }

    private void record() {
        recorder = new BaseHandler(msg -> {
            bus.add(Message.obtain(msg));
            return false;
        });
        recorder.addSelf(recorder);
    }

    /** Destroys the app's cloud service and waits for its connection thread to end. */
    private void stopService() {
        ConnectionManager cm = ConnectionManager.getInstance();
        HostApp.cloudService.destroy();
        try {
            cm.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Points the app at the stand-ins and starts its cloud service. */
    public Platform start() {
        Server.loginAddr = "127.0.0.1";
        Server.loginPort = loginServer.port();
        Server.httpServer = http.url();
        Server.httpServer_V20 = Server.httpServer + "/v2.0";
        Server.broadcastAddr = "127.0.0.1";
        Server.mallServer = http.url();
        com.garrevan.base.define.Constant.ADMIN_URL = http.url(); // cookbooks for recipes
        HostApp.cloudService.create();
        started = true;
        return this;
    }

    /**
     * Ends the app's process and starts it again (the Application and its cloud service are
     * created anew; what the app saved on storage stays), as a user reopening the app.
     */
    public void restartApp() {
        stopService();
        ((HostApp) org.robolectric.RuntimeEnvironment.getApplication()).restart();
        bus.clear();
        record();
        HostApp.cloudService.create();
    }

    /** The payload of the first bus message with this code, once one came (null until then). */
    public Object message(int what) {
        for (Message m : bus) {
            if (m.what == what) {
                return m.obj == null ? Boolean.TRUE : m.obj;
            }
        }
        return null;
    }

    /** True once the app has taken in (2003) every device list the platform answered. */
    public boolean listsTakenIn() {
        return bus.stream().filter(m -> m.what == 2003).count() >= http.deviceLists.get();
    }

    /**
     * Runs the app's main looper until probe gives non-null / true (15 s at most), moving the app's
     * clock on by a frame each round so that layout, animations and delayed tasks go on.
     */
    public static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
            for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            T v = probe.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    @Override
    protected void after() {
        if (started) {
            stopService();
        }
        appliance.stopLan();
        http.close();
        loginServer.close();
        longServer.close();
        // the app's threads may still post to the bus; the next test's set-up must not deliver that to this test's screens
        recorder.clear();
    }
}
