package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.start;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.stubs.Appliance;
import com.garrevan.stubs.Panels;
import com.garrevan.stubs.Platform;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ChartView;
import com.garrevan.zhongkongranbao.view.DeviceActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Device panels: charts, recipes and IR, whose data come from the platform or the appliance. */
@RunWith(RobolectricTestRunner.class)
public class DevicePanel2Test {
    static final String DID2 = "dev0000000000002";

    @Rule
    public Platform platform = new Platform();
    private ActivityController<MainActivity> main;
    private ActivityController<DeviceActivity> shown;

    @Before
    public void setUp() {
        platform.start();
    }

    /** Signs in with the appliance's package being the panel {@code name}, taps its preview and returns the panel. */
    private XmlContainer openPanel(String name) throws Exception {
        return openPanel(name, "wh");
    }

    private XmlContainer openPanel(String name, String product) throws Exception {
        Panels.serve(platform.http, Platform.DID, name, "m200", "acme", product, "heater", "1");
        main = startFirstTime();
        signIn(main);
        await(() -> platform.message(2030));
        shadowOf(Looper.getMainLooper()).idle();
        return open(Platform.DID);
    }

    /** Taps the appliance's card on the home tab and returns its panel. */
    private XmlContainer open(String did) throws Exception {
        await(() -> DeviceViewManager.getDeviceView(did) != null && DeviceViewManager.getDeviceView(did).hasPreview());
        // with the appliance's status, not the raw template
        String status = platform.store.device(did).appliance.status("2") + "℃";
        await(() -> status.equals(text(DeviceViewManager.getDeviceView(did).getPreviewContainer(), "pvTemp")));
        ((android.view.View) DeviceViewManager.getDeviceView(did).getPreview().getParent()).performClick();
        shown = start(DeviceActivity.class);
        return await(() -> DeviceViewManager.getDeviceView(did).getMainContainer());
    }

    /** Leaves the open panel with the back key, back to the home tab. */
    private void back() {
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        main.pause().resume();
    }

    private static String text(XmlContainer panel, String name) {
        return ((TextView) panel.getView(name).getView()).getText().toString();
    }

    /** The panel's chart draws these values (the appliance's history) and its httpRequest action shows their peak. */
    private static void assertChart(XmlContainer panel, int... values) throws Exception {
        Field dataSet = ChartView.class.getDeclaredField("mDataSet");
        dataSet.setAccessible(true);
        XYSeries line = await(() -> {
            XYMultipleSeriesDataset d = (XYMultipleSeriesDataset) dataSet.get(panel.getView("history"));
            return d == null ? null : d.getSeriesAt(0);
        });
        assertEquals(values.length, line.getItemCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals(i + 1, line.getX(i), 0);
            assertEquals(values[i], line.getY(i), 0);
        }
        // the httpRequest action fetches the same history; its callback shows the peak
        panel.getView("peakBtn").getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int peak = java.util.Arrays.stream(values).max().getAsInt();
        await(() -> (peak + "℃").equals(text(panel, "peak")));
    }

    @Test
    public void eachHeatersChartDrawsItsOwnHistory() throws Exception {
        Appliance second = new Appliance(DID2, "heater", "fedcba9876543210").with("1", "0").with("2", "40");
        platform.store.addDevice(second, platform.account.uid);
        platform.http.describeDevice(DID2, "卫生间热水器", "heater", platform.account.uid);
        Panels.serve(platform.http, DID2, "chart", "m200", "acme", "wh", "heater", "1");
        for (int t : new int[] {50, 60, 70}) {
            platform.appliance.set("2", String.valueOf(t)); // changed on the appliance: posted, kept by the platform
        }
        for (int t : new int[] {52, 47, 63}) {
            second.set("2", String.valueOf(t));
        }
        assertChart(openPanel("chart"), 50, 60, 70);
        back(); // the other heater's card opens its own chart
        assertChart(open(DID2), 52, 47, 63);
    }

    private static void click(XmlContainer panel, String name) {
        panel.getView(name).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recipeIsDownloadedRunOnTheApplianceAndFollowedByThePanel() throws Exception {
        platform.http.putCookbook("7", new JSONObject("{\"cmd\":\"actsOpt\",\"id\":\"7\",\"name\":\"炖汤\",\"total\":\"2\","
                + "\"steps\":[{\"notice\":\"加热\",\"time\":\"10\",\"opts\":{\"2\":\"60\"}},"
                + "{\"notice\":\"保温\",\"time\":\"30\",\"opts\":{\"2\":\"40\"}}]}"));
        XmlContainer panel = openPanel("recipe");
        await(() -> "45℃".equals(text(panel, "temp")));
        ShadowWebView search = shadowOf((android.webkit.WebView) panel.getView("search").getView());
        assertTrue(search.getLastLoadedUrl().startsWith("http://m.baidu.com/"));
        assertNull(search.getJavascriptInterface("nativeJs")); // a page not the app's gets no bridge
        assertNull(search.getJavascriptInterface("menuJs"));
        click(panel, "load"); // not on the phone yet: the cookbook is downloaded and unzipped
        await(() -> new File(Constant.SOFT_PATH + "/menu/7/cmd.json").exists());
        click(panel, "load"); // now sent to the appliance
        await(() -> "炖汤".equals(text(panel, "menuName")));
        assertEquals("0", text(panel, "menuState"));
        click(panel, "start");
        await(() -> "第1步共2步".equals(text(panel, "menuStep")) && "60℃".equals(text(panel, "temp")));
        assertEquals("1", text(panel, "menuState"));
        click(panel, "next");
        await(() -> "第2步共2步".equals(text(panel, "menuStep")) && "40℃".equals(text(panel, "temp")));
        click(panel, "stop");
        await(() -> "3".equals(text(panel, "menuState")));
        assertEquals(2, platform.appliance.actsStep());
    }

    @Test
    public void irRemoteSendsTheCodeOfTheLibraryTheSocketUses() throws Exception {
        platform.http.putIRLibrary("r7", new JSONObject("{\"ar26\":{\"src\":\"0x26AA\"},\"off\":{\"src\":\"0x0FF0\"}}"));
        // a 16A socket (product 040) in cooling mode at 26℃ whose remote uses library r7
        platform.appliance.with("1", "0").with("2", "1").with("3", "26").with("4", "0").with("5", "r7");
        XmlContainer panel = openPanel("irsocket", "040");
        await(() -> "26℃".equals(text(panel, "temp")));
        File library = new File(Constant.SOFT_PATH + "/IRLibrary/r7.json");
        await(() -> library.exists() && library.length() > 0 // fetched when the status came, and written whole
                && new String(java.nio.file.Files.readAllBytes(library.toPath()), "UTF-8").trim().endsWith("}"));
        click(panel, "acOn");
        await(() -> platform.appliance.status("6") != null);
        JSONObject sent = new JSONObject(platform.appliance.status("6").replace('\'', '"'));
        assertEquals("0x26AA", sent.getJSONObject("rc_command").getJSONObject("ar26").getString("src"));
    }
}
