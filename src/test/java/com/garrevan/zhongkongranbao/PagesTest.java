/*
 * Drives the app's secondary screens end to end under Robolectric, against the in-process Platform
 * rule that plays the cloud, HTTP and store side. Each test starts the main screen with the shared
 * helpers, clicks through views or calls JavaScript bridge methods by reflection, then asserts on
 * the activities, services, toasts, dialogs, notifications and requests that follow. The private
 * helpers read the shadow application's queues of started activities and services, so the order of
 * clicks and assertions within a test matters. Static state such as BLEService.leaveMillis and
 * Global is shared across tests, so a test that changes it restores or resets it.
 */
package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static com.garrevan.zhongkongranbao.AppStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.util.Global;
import com.garrevan.lib.ble.service.BLEService;
import com.garrevan.lib.ble.view.AlarmDialog;
import com.garrevan.lib.core.WebViewActivity;
import com.garrevan.lib.service.JobHandleService;
import com.garrevan.lib.service.LocationSvc;
import com.garrevan.lib.service.UpdateService;
import com.garrevan.process.CloudService;
import com.garrevan.stubs.Appliance;
import com.garrevan.stubs.Platform;
import com.garrevan.stubs.PlatformStore;
import com.garrevan.zhongkongranbao.config.UrlConfig;
import com.garrevan.zhongkongranbao.view.AboutActivity;
import com.garrevan.zhongkongranbao.view.Feedback;
import com.garrevan.zhongkongranbao.view.LoginActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.QcloudVideoListActivity;
import com.garrevan.zhongkongranbao.view.SailedServiceActivity;
import com.garrevan.zhongkongranbao.view.ScanCodeActivity;
import com.garrevan.zhongkongranbao.view.ShowManualActivity;
import com.garrevan.zhongkongranbao.view.SmartSceneListActivity;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mall and find tabs, web pages, feedback, about and updates, the BLE seat beacon, location. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Started in setUp before every test; the tests read its account, http and store fakes.
     */
    @Rule
    public Platform platform = new Platform();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        platform.start();
    }

    /**
     * Takes the next activity from the shadow's queue, so each call consumes one start and the
     * calls must follow the order of the clicks; a click that started nothing leaves null and
     * fails on getComponent.
     */
    private Intent nextActivity(Class<?> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Unlike nextActivity this scans without consuming, returning the first recorded start of that
     * class; implicit intents with no component are skipped.
     */
    private Intent nextService(Class<?> expected) {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) {
                return i;
            }
        }
        throw new AssertionError(expected.getName() + " not started");
    }

    /**
     * Advances the main looper clock by 100 ms and runs what is due, so posted work and short
     * delays finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The idle lets the tab switch and any posted work settle before the caller looks up views on
     * the new tab.
     */
    private static void tab(ActivityController<MainActivity> main, int indicator) {
        main.get().findViewById(indicator).performClick();
        idle();
    }

    /**
     * Finds the first public method with that name, inherited ones included, and invokes it with
     * args as given, so overloads are not told apart and the count of args must match that first
     * method.
     */
    private static Object call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Public methods of a class that is not itself public can only be invoked
                // reflectively after this.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void mallPageSendsToLoginAndSignInReloadsItWithTheMallSession() throws Exception {
        MainActivity main = startFirstTime().get();
        WebView web = main.findViewById(R.id.mall_web);
        String home = main.getString(R.string.url_mall);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        call(shadowOf(web).getJavascriptInterface("myInterfaceName"), "toAppLogin");
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.login_account, Platform.PHONE);
        type(login, R.id.login_password, Platform.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // Sign-in completes off the click, so the session and the reload are waited for rather
        // than asserted at once.
        await(() -> platform.message(9022));
        assertEquals(32, Global.galanzSession.length());
        // The reload keeps the mall home and adds the session as a query, for example home plus
        // "?sess_id=" plus the 32 characters.
        await(() -> (home + "?sess_id=" + Global.galanzSession).equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void findTabEntriesOpenTheirScreensAndTheManualDownloadsAndOpens() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        tab(main, R.id.indicator_find);
        main.get().findViewById(R.id.smart_mode_txt).performClick();
        // Each nextActivity pops the start made by the click just before it, so reordering these
        // pairs breaks the test.
        nextActivity(SmartSceneListActivity.class);
        main.get().findViewById(R.id.scan_txt).performClick();
        assertEquals(1, nextActivity(ScanCodeActivity.class).getIntExtra("from_service", 0));
        main.get().findViewById(R.id.help_txt).performClick();
        assertEquals("0", nextActivity(ShowManualActivity.class).getStringExtra("manual_type"));
        main.get().findViewById(R.id.video_txt).performClick();
        ListView videos = follow(QcloudVideoListActivity.class).findViewById(R.id.video_list);
        assertTrue(videos.getAdapter().getCount() > 0);

        main.get().findViewById(R.id.manual_txt).performClick();
        ShowManualActivity manual = follow(ShowManualActivity.class);
        assertEquals(manual.getString(R.string.manual), ((TextView) manual.findViewById(R.id.title)).getText().toString());
        // The file is served by the fake HTTP side and its returned URL is handed to the page's
        // download listener as if the page had linked to it.
        String pdf = platform.http.putFile("/manual/Heater-Manual.PDF", "m.pdf", "%PDF-1.4 manual".getBytes());
        shadowOf((WebView) manual.findViewById(R.id.progressWebView)).getDownloadListener()
                .onDownloadStart(pdf, "", "", "application/pdf", 15);
        // The download finishes asynchronously before the viewer is started, hence the wait.
        Intent view = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The saved name is the URL's last segment in lower case: "Heater-Manual.PDF" becomes
        // "heater-manual.pdf" under the manual folder.
        assertEquals("content://com.garrevan.zhongkongranbao.fileProvider/external/garrevan/cloudWindow/manual/heater-manual.pdf",
                view.getData().toString());
    }

    @Test
    public void afterSalesPageBridgeSignsForThePageAndOpensFeedbackAndLogin() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        tab(main, R.id.indicator_find);
        main.get().findViewById(R.id.sailed_service_txt).performClick();
        SailedServiceActivity page = follow(SailedServiceActivity.class);
        WebView web = page.findViewById(R.id.progressWebView);
        assertEquals(UrlConfig.defaultUrl + platform.account.uid, shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("nativeJs");
        JSONObject json = new JSONObject((String) call(bridge, "getJson"));
        assertEquals(platform.account.uid, json.getString("uid"));
        // The key signs the timestamp the bridge chose: the MD5 of the account's apiKey followed
        // by that same ts string from the JSON.
        assertEquals(PlatformStore.md5(platform.account.apiKey + json.getString("ts")), json.getString("key"));
        // a link off the service site goes to the browser, not into the page that holds the bridge
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/offer.html"));
        assertEquals("http://other.example/offer.html", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(UrlConfig.defaultUrl + platform.account.uid, shadowOf(web).getLastLoadedUrl());
        call(bridge, "startLoginActivity", "feedback");
        nextActivity(LoginActivity.class);
        // The id posted here is what the back key hands back to the page's script.
        call(bridge, "postDivId", "repair");
        // the phone hands the back key to the WebView's key listener (Robolectric's WebView skips it)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:mobileBack('repair')", shadowOf(web).getLastLoadedUrl());
        call(bridge, "closeSailServiceWeb");
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackRefusesAnEmptyTextThenSendsForTheAppOrOneDevice() throws Exception {
        // Set before the app starts so the device's model is known when feedback is later sent for
        // that device.
        platform.http.deviceInfo(Platform.DID).put("modelId", "RSQ001");
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        tab(main, R.id.indicator_find);
        main.get().findViewById(R.id.sailed_service_txt).performClick();
        SailedServiceActivity page = follow(SailedServiceActivity.class);
        call(shadowOf((WebView) page.findViewById(R.id.progressWebView)).getJavascriptInterface("nativeJs"), "startFeedbackActivity");
        Feedback feedback = follow(Feedback.class);
        // With the text empty the click only shows the toast; nothing is sent, so the first
        // request counted below is the second click's.
        feedback.findViewById(R.id.feedback_finish_btn).performClick();
        assertEquals(feedback.getString(R.string.toast_feedback_null), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_edit, "热水器声音大");
        type(feedback, R.id.contact_edit, "13900000000");
        feedback.findViewById(R.id.feedback_finish_btn).performClick();
        await(() -> feedback.isFinishing());
        assertEquals(1, platform.http.feedback.size());
        JSONObject sent = platform.http.feedback.get(0);
        assertEquals("热水器声音大", sent.getString("content"));
        assertEquals("13900000000", sent.getString("contact"));
        // Feedback opened from the app, without a device, targets "317", while the device case
        // further on targets the model id.
        assertEquals("317", sent.getString("target"));

        // from a device's about screen: the device's name and id, sent for its model
        Feedback device = Robolectric.buildActivity(Feedback.class, new Intent(app, Feedback.class)
                .putExtra("deviceModel", "燃气热水器").putExtra("deviceId", Platform.DID)).setup().get();
        type(device, R.id.feedback_edit, "不出热水");
        device.findViewById(R.id.feedback_finish_btn).performClick();
        await(() -> device.isFinishing());
        assertEquals("RSQ001", platform.http.feedback.get(1).getString("target"));
    }

    @Test
    public void protocolRowOpensItsPageWithTitleInTheWebView() {
        ActivityController<MainActivity> main = startFirstTime();
        tab(main, R.id.indicator_me);
        main.get().findViewById(R.id.data_private_protocol_layout).performClick();
        WebViewActivity page = follow(WebViewActivity.class);
        // The page builds its layout with the title text as the first child and the WebView as the
        // second under the content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getString(R.string.data_private_protocol), ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("http://static.platform.example/protocol/317/privacy/user-privacy.html",
                shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndTheQrOfTheDownloadPage() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        tab(main, R.id.indicator_me);
        main.get().findViewById(R.id.me_about_layout).performClick();
        AboutActivity about = follow(AboutActivity.class);
        assertEquals(about.getString(R.string.me_version) + "1.0", ((TextView) about.findViewById(R.id.about_version_txt)).getText().toString());
        // Index 1 of the compound drawables is the top one, which holds the QR image that the
        // shared helper decodes.
        String text = HomeDevicesTest.decodeQr(((TextView) about.findViewById(R.id.about_code_img)).getCompoundDrawables()[1]);
        // The QR address carries a query after the download page, while the shared text below is
        // the bare page address.
        assertTrue(text, text.startsWith("https://download.example/v1/downloadApp/page/317?"));
        // share: the system chooser with the download address
        about.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://download.example/v1/downloadApp/page/317", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A System.exit of the app ends the test's process: here it only throws. */
    static class Exited extends SecurityException {
    }

    @Test
    public void versionCheckOffersOnlyANewerVersionAndAForcedUpdateDownloadsAndInstalls() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        tab(main, R.id.indicator_me);
        main.get().findViewById(R.id.me_version_layout).performClick();
        // The first check runs against the fake's default version, which is not newer, so only the
        // toast appears.
        await(() -> platform.message(9000));
        await(() -> main.get().getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast()));

        byte[] apk = new byte[50000];
        String url = platform.http.putFile("/app/zkrb-2.0.apk", "zkrb-2.0.apk", apk);
        // versionCode 2 is above the installed build, so the dialog is offered; force 1 makes it
        // an update the user cannot decline.
        platform.http.appVersion = new JSONObject().put("version", "2.0").put("versionCode", 2).put("note", "新功能")
                .put("url", url).put("versionMd5", "").put("force", 1);
        main.get().findViewById(R.id.me_version_layout).performClick();
        String title = main.get().getString(R.string.app_upgrade_dialog_title);
        // Waits for the latest dialog that is showing with the upgrade title, ignoring other
        // dialogs that may be open.
        Dialog upgrade = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && title.equals(((TextView) d.findViewById(R.id.title)).getText().toString()) ? d : null;
        });
        // A forced update can be neither dismissed nor cancelled.
        assertFalse(shadowOf(upgrade).isCancelable());
        assertEquals(View.GONE, upgrade.findViewById(R.id.cancle).getVisibility());
        upgrade.findViewById(R.id.confirm).performClick();

        Intent update = nextService(UpdateService.class);
        assertEquals(url, update.getStringExtra("update_url"));
        SecurityManager before = System.getSecurityManager();
        boolean exited = false;
        // Turns System.exit into an Exited throw so the update's exit ends only this block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exited();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
            // The update service creates its notification channel, "101", as it starts.
            assertNotNull(nm.getNotificationChannel("101"));
            // Keeps waiting until the download ends in the app's exit, which leaves through the
            // catch.
            await(() -> null);
        } catch (Exited e) {
            exited = true;
        } finally {
            // Restored in finally so a failure here does not leave exits blocked for later tests.
            System.setSecurityManager(before);
        }
        assertTrue(exited);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://com.garrevan.zhongkongranbao.fileProvider/external/"));
        // The install URI must resolve through the content resolver to the whole 50000 bytes
        // served.
        assertEquals(apk.length, app.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
    }
    /** An iBeacon advert (62 bytes) whose proximity UUID is uuid (32 hex digits). */
    private static byte[] advert(String uuid) {
        // The record is zero-filled to 62 bytes; only the fixed 9-byte head, the 16 UUID bytes and
        // byte 29 are set.
        byte[] rec = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte at offsets 9 to 24; for example "fd" parses
            // to 253 and is stored as -3.
            rec[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        rec[29] = (byte) -59;
        return rec;
    }

    @Test
    public void seatBeaconSeenThenGoneSoundsTheAlarmUntilCancelledAndTextsTheContactWhenUnhandled() throws Exception {
        String seat = "fda50693a4e24fb1afcfc6eb07647825";
        // The seat is registered as the account's device and given a contact phone, which is where
        // the unhandled alarm is texted.
        platform.store.addDevice(new Appliance(seat, "seat", "0123456789abcdef"), platform.account.uid);
        platform.http.putDeviceData(seat, 1, new JSONObject().put("contact_info", new JSONObject().put("tel", "13911112222")));
        // BLE support and an enabled adapter are set before the app starts, so it starts the BLE
        // service.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        await(() -> com.garrevan.lib.service.DeviceManager.getInstance().findDevice(seat));
        org.robolectric.android.controller.ServiceController<BLEService> ble =
                Robolectric.buildService(BLEService.class, nextService(BLEService.class)).create().startCommand(0, 1);
        // Thread-safe so the receiver can append while the waits read it.
        java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter("beacon_find");
        filter.addAction("beacon_disappear");
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                heard.add(i.getAction());
            }
        }, filter);
        try {
            // The service registers its LE scan callback after starting, so the first registered
            // callback is waited for.
            android.bluetooth.BluetoothAdapter.LeScanCallback scan = await(() ->
                    shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getLeScanCallbacks().iterator().next());
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, advert(seat));
            await(() -> heard.contains("beacon_find"));
            // Lowered only after the find, so the beacon is not lost before it was reported; the
            // finally block restores it for other tests.
            BLEService.leaveMillis = 1000; // the seat is left when the beacon is not seen for this long
            Intent alarm = await(() -> shadowOf(app).getNextStartedActivity());
            assertEquals(AlarmDialog.class.getName(), alarm.getComponent().getClassName());
            android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            assertTrue(shadowOf(vibrator).isVibrating());
            // Five minutes with the alarm still sounding leave it unhandled, which sends the SMS
            // to the seat's contact.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            await(() -> !platform.http.sms.isEmpty());
            assertEquals("13911112222", platform.http.sms.get(0).getString("telephone"));

            ViewGroup box = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(AlarmDialog.class, alarm).setup().get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            // The second child of the alarm's layout is the control that cancels the alarm,
            // stopping it and the vibration.
            box.getChildAt(1).performClick();
            idle();
            assertFalse(BLEService.alarming);
            assertFalse(shadowOf(vibrator).isVibrating());

            // the app behind: a notification instead, whose tap cancels the alarm and reopens the app
            android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                    app.getPackageName(), android.os.Process.myPid(), null);
            // A cached importance makes the app look as if it is in the background, so the alarm
            // is posted as a notification rather than opening the dialog.
            process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                    .setProcesses(java.util.Collections.singletonList(process)); // the user pressed HOME
            main.pause().stop();
            heard.clear();
            // Long again while the beacon is rediscovered, so it does not count as gone before
            // beacon_find; then shortened to make it leave.
            BLEService.leaveMillis = 30 * 1000;
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, advert(seat));
            await(() -> heard.contains("beacon_find"));
            BLEService.leaveMillis = 1000;
            await(() -> heard.contains("beacon_disappear"));
            idle();
            NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
            android.app.Notification note = shadowOf(nm).getNotification(1);
            assertEquals(app.getString(R.string.child_leave_title), shadowOf(note).getContentTitle().toString());
            note.contentIntent.send();
            idle();
            assertFalse(BLEService.alarming);
            // Tapping the notification both clears the alarm flag and relaunches the app with the
            // restart action.
            assertEquals("com.garrevan.zhongkongranbao.action.RESTART", shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            // Static state shared with other tests, so it is reset and the service destroyed even
            // when an assertion fails.
            BLEService.leaveMillis = 30 * 1000;
            ble.destroy();
        }
    }

    @Test
    public void locationFillsTheBindPositionAndTheJobServiceRestartsTheCloudService() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(113.9);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        startFirstTime();
        // Coordinates are kept as strings, so 22.5 reads back as "22.5".
        assertEquals("22.5", Global.latitude);
        assertEquals("113.9", Global.longitude);

        // Cleared so the value checked next can only come from the location service reacting to
        // the new fix.
        Global.latitude = null;
        Robolectric.buildService(LocationSvc.class, nextService(LocationSvc.class)).create().startCommand(0, 1);
        here.setLatitude(23.1);
        shadowOf(lm).simulateLocation(here);
        idle();
        assertEquals("23.1", Global.latitude);

        Robolectric.buildService(JobHandleService.class, nextService(JobHandleService.class)).create().startCommand(0, 1);
        JobScheduler jobs = (JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // Starting the job service schedules exactly one pending job.
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Cleared so that nextService below only finds a start made by this job run.
        shadowOf(app).clearStartedServices();
        JobHandleService job = Robolectric.buildService(JobHandleService.class).create().get();
        // With no CloudService among the running services, the job starts it.
        job.onStartJob(null);
        nextService(CloudService.class);
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, CloudService.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        shadowOf(app).clearStartedServices();
        job.onStartJob(null);
        // Once the activity manager lists CloudService as running, the job starts nothing.
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }
}
