package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.stubs.Platform;
import com.garrevan.stubs.PlatformStore;
import com.garrevan.zhongkongranbao.view.HomeFragment;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.ShareDeviceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab's device list, its long-press menu and the screens it opens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeDevicesTest {

    @Rule
    public Platform platform = new Platform();

    private MainActivity main;

    /** The appliance's model has a resource package on the platform (the heater panel the app ships). */
    @Before
    public void setUp() throws Exception {
        platform.http.deviceInfo(Platform.DID).put("modelId", "heater01").put("firm", "gr").put("product", "wh")
                .put("resVer", "1").put("mac", "AC:CF:23:00:00:01");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            Path root = Paths.get("src/main/assets/virtual_heater");
            for (Path f : (Iterable<Path>) Files.walk(root).filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
            }
        }
        platform.http.putFile("/v2.0/app/resource/heater01/1", "gr_wh_heater_1.zip", zip.toByteArray());
        platform.start();
    }

    private ActivityController<MainActivity> signedIn() throws Exception {
        ActivityController<MainActivity> c = startFirstTime();
        signIn(c);
        main = c.get();
        await(() -> tile(0) != null && preview(0).getChildCount() > 0);
        return c;
    }

    private ViewGroup tile(int i) {
        ViewGroup list = main.findViewById(R.id.list_layout);
        return i < list.getChildCount() ? (ViewGroup) list.getChildAt(i) : null;
    }

    private ViewGroup preview(int i) {
        return tile(i).findViewById(R.id.preview_layout);
    }

    private String title(int i) {
        return ((TextView) tile(i).findViewById(R.id.title_txt)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Chooses an item of the list dialog on top. */
    static void pick(int item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /** Confirms the dialog on top (typing text first into its field when given). */
    static void confirm(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) d.findViewById(R.id.edit)).setText(text);
        }
        d.findViewById(R.id.confirm).performClick();
        idle();
    }

    @Test
    public void listShowsTheApplianceWithPreviewAndOnlineStateAndRefreshes() throws Exception {
        signedIn();
        assertEquals("燃气热水器", title(0));
        View offline = tile(0).findViewById(R.id.device_status);
        assertEquals(View.GONE, offline.getVisibility());

        platform.appliance.setCloudOnline(false);
        await(() -> offline.getVisibility() == View.VISIBLE);
        platform.appliance.setCloudOnline(true);
        await(() -> offline.getVisibility() == View.GONE);

        platform.http.deviceInfo(Platform.DID).put("name", "厨房热水器");
        ((HomeFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        await(() -> title(0).equals("厨房热水器"));
    }

    @Test
    public void deviceMenuRenamesPinsSharesAndDeletes() throws Exception {
        platform.store.addDevice(new com.garrevan.stubs.Appliance("dev0000000000002", "heater", "0123456789abcdef"), platform.account.uid);
        platform.http.describeDevice("dev0000000000002", "卫生间热水器", "heater", platform.account.uid);
        signedIn();
        await(() -> tile(1) != null);
        assertEquals("卫生间热水器", title(1));

        preview(0).performLongClick();
        pick(2);
        confirm("客厅热水器");
        await(() -> title(0).equals("客厅热水器"));
        assertEquals("客厅热水器", platform.http.deviceInfo(Platform.DID).getString("name"));

        preview(1).performLongClick();
        pick(1);
        await(() -> title(0).equals("卫生间热水器"));

        preview(0).performLongClick();
        pick(0);
        ShareDeviceActivity share = follow(ShareDeviceActivity.class);
        await(() -> share.findViewById(R.id.code).getVisibility() == View.VISIBLE);
        String token = decodeQr(((android.widget.ImageView) share.findViewById(R.id.code)).getDrawable());
        share.finish();

        PlatformStore.Account friend = platform.store.addAccount("13800000001", "pass5678");
        assertEquals(0, new org.json.JSONObject(get(platform, friend, "/v2.0/app/bind/" + token)).getInt("code"));
        assertTrue(platform.store.device("dev0000000000002").owners.contains(friend.uid));

        // delete: the host of a shared appliance is asked to transfer it first
        preview(0).performLongClick();
        pick(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && main.getString(R.string.host_delete_warn).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString()));
        confirm(null);
        pick(0);
        confirm(null);
        await(() -> tile(1) == null && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(friend.uid, platform.store.device("dev0000000000002").owners.iterator().next());
        assertFalse(platform.store.device("dev0000000000002").owners.contains(platform.account.uid));

        // delete: a lone owner only confirms
        preview(0).performLongClick();
        pick(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString().contains("客厅热水器"));
        confirm(null);
        await(() -> tile(0) == null);
        assertTrue(platform.store.devicesOf(platform.account.uid).isEmpty());
    }

    static String decodeQr(android.graphics.drawable.Drawable d) throws Exception {
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        com.google.zxing.LuminanceSource src = new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(src))).getText();
    }

    /** A signed GET to the platform as another account's app would send it. */
    static String get(Platform p, PlatformStore.Account a, String path) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(p.http.url() + path).openConnection();
        c.setRequestProperty("uid", a.uid);
        c.setRequestProperty("ts", ts);
        c.setRequestProperty("key", PlatformStore.md5(a.apiKey + ts));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
