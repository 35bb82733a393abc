/*
 * Robolectric tests that sign in against the Platform rule, which serves a panel package for the
 * appliance, and then drive the panel opened from the home tab. openFromHome waits for the package
 * to be loaded and for the preview to show live status before tapping it. Each test then follows
 * the screen that tap opened and works the panel's widgets by name through text and click. The
 * assertions check both sides: what the panel shows and what the appliance or the platform now
 * holds.
 */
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
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.lib.device.DeviceBridge;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.stubs.Panels;
import com.garrevan.stubs.Platform;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.zhongkongranbao.view.DeviceAboutActivity;
import com.garrevan.zhongkongranbao.view.DeviceActivity;
import com.garrevan.zhongkongranbao.view.ModuleView;
import com.garrevan.zhongkongranbao.view.DeviceUsersActivity;
import com.garrevan.zhongkongranbao.view.MsgListActivity;
import com.garrevan.zhongkongranbao.view.ShareDeviceActivity;
import com.garrevan.zhongkongranbao.view.ShowDevice;
import com.garrevan.zhongkongranbao.view.VirtualActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Device panels: a panel downloaded for the appliance, opened from the home tab and used to control it. */
@RunWith(RobolectricTestRunner.class)
public class DevicePanelTest {

    /**
     * The platform as a JUnit rule; setUp starts it before each test so that sign-in and downloads
     * have a server to reach.
     */
    @Rule
    public Platform platform = new Platform();

    @Before
    public void setUp() {
        platform.start();
    }

    /** Signs in with the appliance listed under a model whose package is the panel {@code name}; taps its preview. */
    private MainActivity openFromHome(String name) throws Exception {
        // Uses the same model, firm, product and version values that the missing-package test
        // writes into deviceInfo; the refresh test serves a second package under them.
        Panels.serve(platform.http, Platform.DID, name, "m100", "acme", "wh", "heater", "1");
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        // the package is downloaded, unzipped and loaded (2030): the list shows the preview
        await(() -> platform.message(2030));
        // Runs the work posted to the main looper, so the list has drawn the loaded package before
        // its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The tap below only works once the device view has its preview and the platform's lists
        // have been taken in.
        await(() -> DeviceViewManager.getDeviceView(Platform.DID) != null && DeviceViewManager.getDeviceView(Platform.DID).hasPreview()
                && platform.listsTakenIn());
        // with the appliance's status, not the raw template
        await(() -> "45℃".equals(text(DeviceViewManager.getDeviceView(Platform.DID).getPreviewContainer(), "pvTemp")));
        // The tap on the preview starts the panel screen, and callers pick it up with follow.
        main.get().findViewById(R.id.preview_layout).performClick();
        return main.get();
    }

    /**
     * Reads the text of the panel widget registered under name, assuming that widget is a
     * TextView.
     */
    private static String text(XmlContainer panel, String name) {
        return ((TextView) panel.getView(name).getView()).getText().toString();
    }

    /**
     * Clicks a named widget, then drains the main looper so work its handler posted has run before
     * the next assertion.
     */
    private static void click(XmlContainer panel, String name) {
        panel.getView(name).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A module-upgrade notice for the appliance whose panel is open, the app in front, opens the upgrade prompt. */
    @Test
    public void moduleUpgradeNoticeOnTheOpenPanelOpensTheUpgradePrompt() throws Exception {
        // The appliance's panel is opened first, so the notice below names the appliance whose
        // panel is in front.
        openFromHome("heater");
        follow(DeviceActivity.class);
        platform.longServer.push(platform.account.uid, new org.json.JSONObject("{\"cmd\":\"notify\",\"type\":\"upgrade\",\"from\":\""
                + Platform.DID + "\",\"otaType\":0,\"ver\":\"1.0\",\"newVer\":\"1.1\",\"cancel\":1,\"info\":\"修复\",\"ts\":\"1700000000000\"}"));
        // The prompt is the next activity the application was asked to start, and its moduleInfo
        // extra carries the notice's version fields.
        android.content.Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ModuleView.class.getName(), next.getComponent().getClassName());
        assertEquals("1.1", ((com.garrevan.lib.message.channel.UpdateMessage) next.getSerializableExtra("moduleInfo")).getNewVersion());
    }

    @Test
    public void panelIsDownloadedOpenedFromHomeAndControlsTheAppliance() throws Exception {
        openFromHome("heater");
        DeviceActivity activity = follow(DeviceActivity.class);
        XmlContainer panel = DeviceViewManager.getDeviceView(Platform.DID).getMainContainer();
        // The first status arrives asynchronously, so the panel's temperature is waited for rather
        // than read at once.
        await(() -> "45℃".equals(text(panel, "temp")));
        panel.getView("power").getView().performClick();
        // The power click must reach the appliance before the panel's state text is expected to
        // change.
        await(() -> "1".equals(platform.appliance.status("1")));
        await(() -> "已开机".equals(text(panel, "state")));

        // seekbar dragged to its end: opt 75, the appliance posts it, the relation moves the text
        View bar = panel.getView("tempBar").getView();
        // A down event and an up event at the bar's last pixel, with no move between them, set the
        // bar to its end.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1, 0));
        await(() -> "75℃".equals(text(panel, "temp")));
        assertEquals("75", platform.appliance.status("2"));

        // a change made on the appliance itself shows after a query
        platform.appliance.with("2", "50");
        // The await below only passes after this click, the query that brings the appliance's 50
        // to the panel.
        panel.getView("refresh").getView().performClick();
        await(() -> "50℃".equals(text(panel, "temp")));

        // offline: the banner shows and the panel is locked but for its menu
        platform.appliance.setCloudOnline(false);
        // Both the appliance's cloud state and the long-connection offline push are changed before
        // the banner is awaited.
        platform.longServer.push(platform.account.uid, new JSONObject().put("cmd", "offline").put("did", Platform.DID));
        await(() -> activity.findViewById(R.id.offline_status_layout).getVisibility() == View.VISIBLE);
        assertFalse(panel.getView("power").getView().isEnabled());
        assertTrue(panel.getView("menuBtn").getView().isEnabled());
    }

    @Test
    public void panelMenuReachesTheDeviceScreens() throws Exception {
        openFromHome("heater");
        DeviceActivity activity = follow(DeviceActivity.class);
        XmlContainer panel = DeviceViewManager.getDeviceView(Platform.DID).getMainContainer();
        ListView menu = (ListView) panel.getView("menu").getView();
        // Index i is menu row i. Rows 0 (rename) and 1 (delete) open dialogs instead of screens,
        // so they hold null and the loop starts at 2.
        Class<?>[] screens = {null, null, ShareDeviceActivity.class, DeviceUsersActivity.class, MsgListActivity.class,
                DeviceAboutActivity.class};
        for (int i = 2; i < screens.length; i++) {
            click(panel, "menuBtn");
            menu.performItemClick(null, i, i);
            Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // rename: the name dialog, the platform renames it, the panel's title follows
        click(panel, "menuBtn");
        menu.performItemClick(null, 0, 0);
        // The rename dialog is the latest dialog shown: R.id.edit takes the new name and
        // R.id.confirm sends it.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        ((EditText) dialog.findViewById(R.id.edit)).setText("厨房热水器");
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> "厨房热水器".equals(text(panel, "title")));
        // The platform's record holds the new name too, so the rename went through the server and
        // not only the view.
        assertEquals("厨房热水器", platform.http.deviceInfo(Platform.DID).getString("name"));
        // delete: the user list is asked for, the only user (the host) is asked to confirm
        click(panel, "menuBtn");
        menu.performItemClick(null, 1, 1);
        // The delete row is expected to bring up a dialog other than the rename one, still
        // showing.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageWithoutDesignOpensAsH5WithTheCloudBridge() throws Exception {
        // The h5heater package opens ShowDevice, a web page, instead of DeviceActivity's designed
        // panel.
        openFromHome("h5heater");
        ShowDevice page = follow(ShowDevice.class);
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web_device));
        DeviceBridge cloud = (DeviceBridge) web.getJavascriptInterface("cloud");
        assertEquals("燃气热水器", cloud.getDeviceName());
        // The two comma lists pair up by position: dvid 1 gets 1 and dvid 2 gets 60.
        cloud.opt("1,2", "1,60"); // as the page's script would
        await(() -> "60".equals(platform.appliance.status("2")));
        // The bridge reports the new status to the page by loading a javascript:post( URL whose
        // JSON has dvid 2 at 60.
        await(() -> web.getLastLoadedUrl().startsWith("javascript:post(") && web.getLastLoadedUrl().contains("\"2\":\"60\""));
        // query returns JSON whose as object holds the statuses by dvid; dvid 1 reads 1 after the
        // opt call.
        await(() -> "1".equals(new JSONObject(cloud.query()).getJSONObject("as").getString("1")));
        // the device's page stays local: a web link is handed to the browser, away from the bridge
        WebView view = page.findViewById(R.id.web_device);
        // A result of true means the WebView does not load the link itself; the activity started
        // for it carries the link as its data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/"));
        assertEquals("http://other.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void virtualDemoDeviceOpensInThePanelAndAnswersLocally() throws Exception {
        // No sign-in is needed here, because the demo device is reached through visual_layout, not
        // through the platform's device list.
        MainActivity main = startFirstTime().get();
        main.findViewById(R.id.visual_layout).performClick();
        VirtualActivity list = follow(VirtualActivity.class);
        ListView devices = (ListView) list.findViewById(R.id.virtual_list);
        // the row and the panel's title show the name from the demo's config.xml; a demo is never offline
        assertEquals("燃气热水器", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());
        devices.performItemClick(null, 0, 0);
        DeviceActivity activity = follow(DeviceActivity.class);
        // The demo's panel is registered under the id virtual_heater, not under a platform device
        // id.
        XmlContainer panel = DeviceViewManager.getDeviceView("virtual_heater").getMainContainer();
        assertEquals("燃气热水器", text(panel, "title"));
        assertEquals(View.GONE, activity.findViewById(R.id.offline_status_layout).getVisibility());
        await(() -> "45℃".equals(text(panel, "temp")));
        // The demo answers locally, so once click has idled the looper, the new values are
        // asserted straight away without await.
        click(panel, "power");
        assertEquals("已开机", text(panel, "state"));
        click(panel, "up");
        // The up button raises the temperature from 45 to 50.
        assertEquals("50℃", text(panel, "temp"));
        click(panel, "menuBtn"); // "reset": power off and 45 in one command
        ((ListView) panel.getView("menu").getView()).performItemClick(null, 0, 0);
        // This menu row is clicked without the click helper, so the looper is drained here before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45℃", text(panel, "temp"));
        assertEquals("已关机", text(panel, "state"));
    }

    @Test
    public void foodListMessageBoardSceneAndWeatherAreFetchedFromThePlatform() throws Exception {
        // Two food items and one message are put on the platform before sign-in, so the first
        // fetches already return them.
        platform.http.addFood(Platform.DID, "牛奶", 3);
        platform.http.addFood(Platform.DID, "鸡蛋", 10);
        platform.http.leaveMessage(platform.account.uid, Platform.PHONE);
        // Both of the rule's actions target Platform.DID, which is why the scene widget below
        // shows one group with two children.
        assertEquals(1, platform.http.putRule(platform.account.uid, new JSONObject().put("name", "回家").put("enable", 1) // the panel's scene
                .put("toData", new org.json.JSONArray("[{\"did\":\"" + Platform.DID + "\",\"dvid\":\"1\",\"value\":\"1\",\"info\":\"电源等于开\"},"
                        + "{\"did\":\"" + Platform.DID + "\",\"dvid\":\"2\",\"value\":\"50\",\"info\":\"水温等于50\"}]"))));
        platform.http.putWeather(new JSONObject("{\"now\":{\"temperature\":\"26\",\"weather_code\":\"01\",\"weather\":\"多云\","
                + "\"aqiDetail\":{\"pm2_5\":\"35\"}},\"f1\":{\"day_air_temperature\":\"30\",\"night_air_temperature\":\"21\"}}"));
        openFromHome("fridge");
        follow(DeviceActivity.class);
        XmlContainer panel = DeviceViewManager.getDeviceView(Platform.DID).getMainContainer();
        // The food and board widgets are compound views, and their ListViews are found inside them
        // by the library's resource ids.
        ListView foods = (ListView) panel.getView("foods").getView().findViewById(ResourceIds.IdRes.food_list_view);
        ListView board = (ListView) panel.getView("board").getView().findViewById(ResourceIds.IdRes.xlistview);
        await(() -> foods.getAdapter().getCount() == 2);
        await(() -> board.getAdapter().getCount() > 2); // the message between the list's header and footer
        // the scene widget lists what the scene sets, per appliance; the weather action moves the weather dvids
        android.widget.ExpandableListAdapter scene = ((android.widget.ExpandableListView) panel.getView("scene").getView()
                .findViewById(ResourceIds.IdRes.mlist)).getExpandableListAdapter();
        await(() -> scene.getGroupCount() == 1);
        assertEquals("燃气热水器", scene.getGroup(0));
        // Child 1 is the second toData entry, the one that sets dvid 2 to 50.
        assertEquals(2, scene.getChildrenCount(0));
        assertEquals("50", ((java.util.Map<?, ?>) scene.getChild(0, 1)).get("value"));
        // The values 26 and 多云 are the now temperature and weather of the weather JSON put above.
        await(() -> "26℃".equals(text(panel, "outTemp")) && "多云".equals(text(panel, "weather")));
    }

    @Test
    public void changedPackageIsFetchedAgainWhenTheListRefreshes() throws Exception {
        // The panel is opened first, so the heater package is already unzipped before the fridge
        // package replaces it.
        MainActivity main = openFromHome("heater");
        Panels.serve(platform.http, Platform.DID, "fridge", "m100", "acme", "wh", "heater", "1"); // same version, new md5
        SwipeRefreshLayout pull = main.findViewById(R.id.device_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh(); // the user pulls the list down
        // The firm, product and type are the same as before, so the new package lands in the old
        // acme_wh_heater folder.
        File design = new File(Constant.SOFT_PATH + "/acme_wh_heater/design.xml");
        await(() -> { // the folder is emptied and unzipped anew meanwhile
            try {
                return new String(Files.readAllBytes(design.toPath()), "UTF-8").contains("<food");
            } catch (java.nio.file.NoSuchFileException e) {
                // The file can be missing while the folder is emptied and refilled, and that poll
                // then simply answers false.
                return false;
            }
        });
    }

    @Test
    public void missingPackageIsAskedForAgainWhenTheDeviceIsTapped() throws Exception {
        // The model is known but no package is served yet, so the first download after sign-in
        // fails.
        platform.http.deviceInfo(Platform.DID).put("modelId", "m100").put("firm", "acme").put("product", "wh").put("resVer", "1");
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        await(() -> platform.message(2030)); // the download failed: not on the platform yet
        Panels.serve(platform.http, Platform.DID, "heater", "m100", "acme", "wh", "heater", "1");
        // a later device-list refresh may still be asking (and failing): tap again once it has failed, as a user would
        DeviceTypeManager types = DeviceTypeManager.getInstance();
        // Each poll either finds the device normal and stops, or, when the device is neither
        // normal nor loading, taps again and expects the loading tip as a toast. While it is
        // loading, the poll only waits.
        await(() -> {
            Device device = DeviceManager.getInstance().findDevice(Platform.DID);
            if (types.isNormal(device)) {
                return true;
            }
            if (!types.isLoading(device)) {
                main.get().findViewById(R.id.preview_layout).performClick();
                assertEquals(main.get().getString(R.string.tip_device_loading), ShadowToast.getTextOfLatestToast());
            }
            return false;
        });
    }
}
