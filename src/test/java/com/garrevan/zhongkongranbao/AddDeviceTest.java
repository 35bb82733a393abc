package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static com.garrevan.zhongkongranbao.AppStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.scanlib.camera.ScanManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garrevan.lib.util.DeviceProvisioner;
import com.garrevan.stubs.Panels;
import com.garrevan.stubs.Platform;
import com.garrevan.stubs.ProvisioningAppliance;
import com.garrevan.zhongkongranbao.view.APBindDeviceActivity;
import com.garrevan.zhongkongranbao.view.AddFailReasonActivity;
import com.garrevan.zhongkongranbao.view.AddGuideActivity;
import com.garrevan.zhongkongranbao.view.CategoryListActivity;
import com.garrevan.zhongkongranbao.view.DeviceAboutActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.ResetGuide;
import com.garrevan.zhongkongranbao.view.ScanCodeActivity;
import com.garrevan.zhongkongranbao.view.SmartBindStepTwo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Adding appliances: category list, add guide, smart-config, EasyLink, AP mode and QR scan. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    static final String ROUTER = "HomeWifi";
    static final String ROUTER_PWD = "router-pwd";
    static final String NEW_DID = "dev0000000000099";

    @Rule
    public Platform platform = new Platform();
    private ProvisioningAppliance added;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        platform.start();
        // The catalog zip and the guides must be on the stub server before the app starts, because
        // the category list and the guide screens load them on first use.
        platform.http.putFile("/v2.0/app/catalog/1511/zip", "1511.zip", catalogZip());
        // Index 2 is listed before index 1. lastPageNext expects index 2's text on the last page,
        // which proves the pages follow the index and not the array order.
        JSONArray guide = new JSONArray()
                .put(new JSONObject().put("index", 2).put("desc", "按住配网键 5 秒").put("image", png("/guide/2.png")))
                .put(new JSONObject().put("index", 1).put("desc", "接通电源").put("image", png("/guide/1.png")));
        platform.http.putGuide("GASHTR", 1, guide);
        platform.http.putGuide("WIFIHT", 1, guide);
        platform.http.putGuide("GASHTR", 2, guide);
        // Firm, product and model "001" match product id 11, the gas heater, so its panel package
        // is found.
        Panels.serve(platform.http, null, "heater", "GASHTR", "001", "001", "001", "1"); // the product's panel package
        connectWifi();
    }

    @After
    public void tearDown() {
        // Stops the phone Wi-Fi thread. addTimeout is static and some tests lower it, so it goes
        // back to 60 s here to keep it from reaching later tests.
        wifiRunning = false;
        DeviceProvisioner.addTimeout = 60 * 1000;
        if (added != null) {
            added.stop();
        }
    }

    private String png(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return platform.http.putFile(path, path.substring(path.lastIndexOf('/') + 1), out.toByteArray());
    }

    private static JSONObject product(String name, String modelId, String addType, int id) throws Exception {
        // The model is "00" plus the last digit of the id: 11 gives "001" and 12 gives "002".
        return new JSONObject().put("name", name).put("modelId", modelId).put("addType", addType).put("firm", "001")
                .put("product", "001").put("model", "00" + id % 10).put("desc", "").put("icon", "heater").put("id", id)
                .put("publishFlag", 1);
    }

    private byte[] catalogZip() throws Exception {
        JSONObject heaters = new JSONObject().put("name", "热水器").put("desc", "").put("icon", "heater").put("id", 1)
                .put("publishFlag", 1).put("children", new JSONArray()
                        .put(product("燃气热水器 G1", "GASHTR", "100", 11))
                        .put(product("WiFi 热水器", "WIFIHT", "101", 12)));
        JSONObject catalog = new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("children", new JSONArray().put(heaters))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip holds the catalog JSON and the icon image that the "icon" fields name.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("1511.json"));
            zip.write(catalog.toString().getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("images/heater.png"));
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        return out.toByteArray();
    }

    /** The phone is on the router's Wi-Fi with address 127.0.0.1. */
    private static void connectWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ROUTER);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void clickItem(Activity a, String name) throws Exception {
        ListView list = a.findViewById(R.id.category_list);
        // The await yields null until the adapter is set, then returns the row count.
        int n = await(() -> list.getAdapter() == null ? null : list.getAdapter().getCount());
        for (int i = 0; i < n; i++) {
            // Each row is built fresh with no recycled view, so its name can be read even when it
            // is not on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.category_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Signed in, home add button → category → product → its guide, paged to the last page's next button. */
    private AddGuideActivity openGuide(String product) throws Exception {
        main = startFirstTime();
        signIn(main);
        await(() -> DeviceManager.getInstance().findDevice(Platform.DID));
        main.get().findViewById(R.id.btn_add).performClick();
        clickItem(follow(CategoryListActivity.class), "热水器");
        clickItem(follow(CategoryListActivity.class), product);
        return follow(AddGuideActivity.class);
    }

    /** Pages the guide to its last page and taps its next button. */
    private static void lastPageNext(AddGuideActivity guide) throws Exception {
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // Two pages, one for each guide entry set up in setUp.
        await(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        idle();
        // The pager keeps more than one page as a child, and their order is not the page order, so
        // the last page is found as the one whose next button is visible.
        View last = await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View b = pager.getChildAt(i).findViewById(R.id.next_step_btn);
                if (b.getVisibility() == View.VISIBLE) {
                    return pager.getChildAt(i);
                }
            }
            return null;
        });
        assertEquals("按住配网键 5 秒", ((TextView) last.findViewById(R.id.desc_txt)).getText().toString());
        await(() -> ((ImageView) last.findViewById(R.id.desc_pic)).getDrawable());
        last.findViewById(R.id.next_step_btn).performClick();
    }

    /**
     * Checks that the bind screen names the router the phone is on, then sends the typed password.
     */
    private static SmartBindStepTwo smartConfig(AddGuideActivity guide, String password) throws Exception {
        lastPageNext(guide);
        SmartBindStepTwo smart = follow(SmartBindStepTwo.class);
        assertEquals(ROUTER, ((TextView) smart.findViewById(R.id.bind_wifi_name)).getText().toString());
        type(smart, R.id.bind_wifi_password, password);
        smart.findViewById(R.id.bind_step2_btn).performClick();
        return smart;
    }

    private void newAppliance(String type) {
        newAppliance(NEW_DID, type);
    }

    private void newAppliance(String did, String type) {
        added = new ProvisioningAppliance(did, type, "fedcba9876543210", ROUTER, ROUTER_PWD);
        // The appliance is in the store with no owner, so a later owner check shows that this bind
        // made the account its owner.
        platform.store.addDevice(added, platform.account.uid).owners.clear();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // Walks the whole view tree, depth first, for a TextView showing exactly this text.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void assertOnHomeList(String name) throws Exception {
        assertOnHomeList(NEW_DID, name);
    }

    /** The appliance did is on the home list under this name. */
    private void assertOnHomeList(String did, String name) throws Exception {
        await(() -> DeviceManager.getInstance().findDevice(did));
        // Resuming the home screen makes it build its list again with the new appliance.
        main.resume();
        await(() -> shows(main.get().findViewById(R.id.list_layout), name));
    }

    @Test
    public void smartConfigFromTheCategoryListBindsTheNewAppliance() throws Exception {
        newAppliance("GASHTR");
        added.startSmartConfig();
        SmartBindStepTwo smart = smartConfig(openGuide("燃气热水器 G1"), ROUTER_PWD);
        await(() -> smart.isFinishing());
        // The appliance receives the SSID, the password and then the addOver command, separated by
        // NUL characters.
        assertEquals(ROUTER + "\0" + ROUTER_PWD + "\0{\"cmd\":\"addOver\",\"did\":\"" + NEW_DID + "\"}", added.received);
        assertTrue(platform.store.device(NEW_DID).owners.contains(platform.account.uid));
        assertOnHomeList("燃气热水器 G1");
    }

    @Test
    public void wrongRouterPasswordTimesOutOpensTheFailReasonsAndTheRetryBinds() throws Exception {
        // A short time-out lets the wrong password fail quickly. It goes back to 60 s before the
        // retry, so the retry is not cut short.
        DeviceProvisioner.addTimeout = 1500;
        newAppliance("GASHTR");
        added.with("2", "50");
        added.startSmartConfig();
        SmartBindStepTwo smart = smartConfig(openGuide("燃气热水器 G1"), "wrong-pwd");
        await(() -> platform.message(3024));
        await(() -> smart.findViewById(R.id.btn_fail_reason).getVisibility() == View.VISIBLE);
        assertEquals(ROUTER + "\0wrong-pwd", added.received);
        assertEquals(smart.getString(R.string.tip_add_device_fail), ShadowToast.getTextOfLatestToast());
        smart.findViewById(R.id.btn_fail_reason).performClick();
        follow(AddFailReasonActivity.class).finish(); // back to the bind screen: again, with the right password
        DeviceProvisioner.addTimeout = 60 * 1000;
        type(smart, R.id.bind_wifi_password, ROUTER_PWD);
        smart.findViewById(R.id.bind_step2_btn).performClick();
        await(() -> smart.isFinishing());
        assertOnHomeList("燃气热水器 G1");
        await(() -> shows(main.get().findViewById(R.id.list_layout), "50℃")); // its preview, with its status
    }

    @Test
    public void easyLinkProductBindsThroughTheModule() throws Exception {
        DeviceProvisioner.addTimeout = 3000;
        newAppliance("WIFIHT");
        added.startEasyLink();
        SmartBindStepTwo smart = smartConfig(openGuide("WiFi 热水器"), "wrong-pwd");
        await(() -> (ROUTER + "\0wrong-pwd").equals(added.received));
        // After the stop, the test waits 4 s, past the 3 s time-out, and then checks that no
        // time-out message ever came.
        smart.findViewById(R.id.add_device_progress).performClick(); // stopped by the user: no time-out follows
        long later = System.currentTimeMillis() + 4000;
        await(() -> System.currentTimeMillis() > later);
        assertNull(platform.message(3024));
        DeviceProvisioner.addTimeout = 60 * 1000;
        type(smart, R.id.bind_wifi_password, ROUTER_PWD);
        smart.findViewById(R.id.bind_step2_btn).performClick();
        await(() -> smart.isFinishing());
        assertEquals(ROUTER + "\0" + ROUTER_PWD, added.received);
        assertOnHomeList("WiFi 热水器");
    }

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not look in
     * superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Shows the camera a QR code: two preview frames (NV21) holding it, upright and upside down, as a hand moves it
     * (the reader misses about one drawn code in three hundred one way up, and reads it the other).
     */
    private static void showCode(String text) throws Exception {
        ScanManager sm = ScanManager.getInstance();
        // The camera field stays null until the scanner has opened it, so the await waits for
        // that.
        Camera camera = await(() -> (Camera) field(sm, "camera"));
        int w = (Integer) field(sm, "previewWidth"), h = (Integer) field(sm, "previewHeight");
        // The code is drawn at the preview size, so each matrix cell is one luma pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        for (int turn = 0; turn < 2; turn++) {
            // NV21 is a w×h luma plane followed by half as many bytes of interleaved chroma:
            // 640×480 gives 460800 bytes. Filling with 128 makes the chroma neutral, and only the
            // luma is drawn.
            byte[] frame = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The second turn reads the matrix from the opposite corner, which is the code
                    // turned by 180°. Dark cells become 0 and light cells 255.
                    frame[y * w + x] = m.get(turn == 0 ? x : w - 1 - x, turn == 0 ? y : h - 1 - y) ? 0 : (byte) 255;
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    private ScanCodeActivity openScan() throws Exception {
        main = startFirstTime();
        signIn(main);
        main.get().findViewById(R.id.btn_add).performClick();
        follow(CategoryListActivity.class).findViewById(R.id.btn_scan_code).performClick();
        ScanCodeActivity scan = follow(ScanCodeActivity.class);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // Robolectric's fake surface never calls its callbacks by itself, so they are called here
        // by hand.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        return scan;
    }

    @Test
    public void scanningAnIllegalCodeSaysSoThenADeviceCodeBindsIt() throws Exception {
        String did = "dev000000000000099";
        newAppliance(did, "100001001001");
        added.with("2", "50");
        ScanCodeActivity scan = openScan();
        showCode("hello");
        // The dialog with the illegal-code text is waited for; any other dialog is ignored. It is
        // dismissed before the next code is shown.
        Dialog illegal = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && shows(d.getWindow().getDecorView(), scan.getString(R.string.illegal_code)) ? d : null;
        });
        illegal.dismiss();
        showCode("http://example.invalid/add?100001001001-" + did + "-fedcba9876543210fedcba9876543210");
        await(() -> scan.isFinishing());
        assertTrue(platform.store.device(did).owners.contains(platform.account.uid));
        assertOnHomeList(did, "燃气热水器 G1");
        await(() -> shows(main.get().findViewById(R.id.list_layout), "50℃"));
    }

    @Test
    public void scanningAShareTokenAcceptsTheShare() throws Exception {
        newAppliance("GASHTR");
        platform.http.describeDevice(NEW_DID, "客厅热水器", "GASHTR", "host"); // named by the account that bound it
        String token = platform.http.shareToken(NEW_DID);
        ScanCodeActivity scan = openScan();
        showCode(token);
        await(() -> scan.isFinishing());
        assertEquals(scan.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());
        assertOnHomeList("客厅热水器");
    }

    @Test
    public void scanningAProductCodeOpensItsGuide() throws Exception {
        ScanCodeActivity scan = openScan();
        // The catalog must hold the model before its code is scanned.
        await(() -> ProductCatalog.getInstance().getModel("GASHTR"));
        showCode("GASHTR");
        await(() -> scan.isFinishing());
        AddGuideActivity guide = follow(AddGuideActivity.class);
        assertEquals("GASHTR", guide.getIntent().getStringExtra("deviceCode"));
    }

    /** The bound appliance, taken off the router, waiting for smart-config again (to a router with this password). */
    private void boundApplianceInProvisioning(String routerPwd) throws Exception {
        // The existing appliance is given a model with a guide, so the rebind and reset flows can
        // reach its guide.
        platform.http.deviceInfo(Platform.DID).put("modelId", "GASHTR");
        added = new ProvisioningAppliance(Platform.DID, "heater", "0123456789abcdef", ROUTER, routerPwd);
        added.startSmartConfig();
    }

    @Test
    public void rebindFromTheDeviceMenuSendsTheNewWifi() throws Exception {
        String newPwd = "一楼" + ROUTER_PWD; // its bytes hold 0x80 (一 = E4 B8 80), a value the length code carries as is
        boundApplianceInProvisioning(newPwd);
        added.answerByUdp = true;
        main = startFirstTime();
        signIn(main);
        View item = await(() -> main.get().findViewById(R.id.preview_layout));
        item.performLongClick();
        ListView menu = await(() -> ShadowDialog.getLatestDialog() == null ? null
                : findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // Picks the fifth entry of the long-press menu.
        menu.performItemClick(null, 4, 4);
        AddGuideActivity guide = follow(AddGuideActivity.class);
        assertEquals(3, guide.getIntent().getIntExtra("oper_type", 0));
        SmartBindStepTwo smart = smartConfig(guide, newPwd);
        await(() -> smart.isFinishing());
        assertEquals(smart.getString(R.string.tip_update_wifi_success), ShadowToast.getTextOfLatestToast());
        // The check uses startsWith because more may follow the SSID and password.
        assertTrue(added.received.startsWith(ROUTER + "\0" + newPwd));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void resetFromDeviceAboutUnbindsTheAppliance() throws Exception {
        boundApplianceInProvisioning(ROUTER_PWD);
        main = startFirstTime();
        signIn(main);
        await(() -> DeviceManager.getInstance().findDevice(Platform.DID));
        // the panel's "about" opens the device's about page
        Robolectric.buildActivity(DeviceAboutActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DeviceAboutActivity.class).putExtra("deviceId", Platform.DID)).setup().get()
                .findViewById(R.id.reset_layout).performClick();
        follow(ResetGuide.class).findViewById(R.id.next_btn).performClick();
        AddGuideActivity guide = follow(AddGuideActivity.class);
        SmartBindStepTwo smart = smartConfig(guide, ROUTER_PWD);
        // The reset ends with the appliance unbound: no account owns it any more.
        await(() -> smart.isFinishing() && guide.isFinishing());
        assertTrue(platform.store.device(Platform.DID).owners.isEmpty());
    }

    /** The phone's Wi-Fi: joins the network the app enables (address 127.0.0.1, DHCP server 127.0.0.1). */
    private volatile boolean wifiRunning;

    private void phoneWifi(ScanResult... visible) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(visible));
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address with its first byte lowest: 7F 00 00 01 reads as 127.0.0.1.
        dhcp.serverAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiConfiguration saved = new WifiConfiguration();
        // Saved network SSIDs are kept in double quotes.
        saved.SSID = "\"" + ROUTER + "\"";
        wifi.addNetwork(saved);
        wifiRunning = true;
        // Stands in for the phone joining a network. Whenever the app enables a different network,
        // the connection info switches to that SSID. `joined` makes each enable apply only once,
        // and the loop ends when wifiRunning is cleared.
        Thread t = new Thread(() -> {
            Object joined = null;
            while (wifiRunning) {
                android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
                if (last != null && !last.equals(joined)) {
                    joined = last;
                    WifiConfiguration c = shadowOf(wifi).getWifiConfiguration(last.first);
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(c.SSID);
                    try {
                        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
                    } catch (java.net.UnknownHostException e) {
                        return;
                    }
                    shadowOf(wifi).setConnectionInfo(info);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so that one left running cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        return r;
    }

    private APBindDeviceActivity apMode(String password) throws Exception {
        AddGuideActivity guide = openGuide("燃气热水器 G1");
        guide.findViewById(R.id.btn_ap_mode).performClick();
        lastPageNext(follow(AddGuideActivity.class));
        APBindDeviceActivity ap = follow(APBindDeviceActivity.class);
        type(ap, R.id.bind_wifi_password, password);
        ap.findViewById(R.id.bind_step2_btn).performClick();
        // Tells the screen that scan results are ready, so it reads the list phoneWifi set.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return ap;
    }

    @Test
    public void apModeJoinsTheHotspotThenBindsThroughPairingDiscovery() throws Exception {
        newAppliance("GASHTR");
        added.startHotspot();
        // The router is protected, while the appliance's hotspot is open ("[ESS]" only).
        phoneWifi(network(ROUTER, "[WPA2-PSK-CCMP][ESS]"), network("X_GASHTR_01", "[ESS]"));
        APBindDeviceActivity ap = apMode(ROUTER_PWD);
        await(() -> ap.isFinishing());
        wifiRunning = false;
        assertEquals(ROUTER + "\0" + ROUTER_PWD, added.received);
        assertTrue(platform.store.device(NEW_DID).owners.contains(platform.account.uid));
        assertOnHomeList("燃气热水器 G1");
    }

    @Test
    public void apModeWithALockedApplianceShowsItsMessage() throws Exception {
        newAppliance("GASHTR");
        added.locked = true;
        added.startHotspot();
        phoneWifi(network(ROUTER, "[WPA2-PSK-CCMP][ESS]"), network("X_GASHTR_01", "[ESS]"));
        APBindDeviceActivity ap = apMode(ROUTER_PWD);
        // A locked appliance refuses the bind; the screen shows the type-mismatch toast and offers
        // the fail reasons.
        await(() -> platform.message(3055));
        await(() -> ap.findViewById(R.id.btn_fail_reason).getVisibility() == View.VISIBLE);
        wifiRunning = false;
        assertEquals(ap.getString(R.string.tip_device_type_not_matching), ShadowToast.getTextOfLatestToast());
    }
}
