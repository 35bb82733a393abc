package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.lib.message.channel.UpdateMessage;
import com.garrevan.stubs.Platform;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.MessageSettingActivity;
import com.garrevan.zhongkongranbao.view.ModuleUpdateActivity;
import com.garrevan.zhongkongranbao.view.MsgDetailActivity;
import com.garrevan.zhongkongranbao.view.MsgListActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages from the platform, offline messages, the message list, detail and settings. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Rule
    public Platform platform = new Platform();

    @Before
    public void setUp() {
        platform.start();
    }

    /** The message notifications shown (not the cloud service's own). */
    private static List<Notification> notifications() {
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!"cloud_service".equals(n.getChannelId())) {
                list.add(n);
            }
        }
        return list;
    }

    private void push(String json) throws Exception {
        platform.longServer.push(platform.account.uid, new JSONObject(json));
    }

    private static void write(String folder, String name, String text) throws Exception {
        File dir = new File(Constant.SOFT_PATH, folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String alarm(String text) {
        return "{\"cmd\":\"alarm\",\"from\":\"" + Platform.DID + "\",\"aid\":[1,2,6],\"msg\":\"" + text + "\",\"ts\":\"1700000000000\"}";
    }

    /** Signed in, with the device list synced (messages name their device from it). */
    private ActivityController<MainActivity> signedIn() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        await(() -> DataUtil.getUserDeviceByDid(Platform.DID, platform.account.uid) != null);
        return main;
    }

    /** The user leaves the app (home key): its process is no longer in the foreground when Main stops. */
    private static void leave(ActivityController<MainActivity> main) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        main.pause().stop();
    }

    /** The official-message list opened from the home tab's icon. */
    private static MsgListActivity officialList(MainActivity main) {
        main.findViewById(R.id.official_msg_img).performClick();
        return follow(MsgListActivity.class);
    }

    @Test
    public void alarmInTheBackgroundShowsANotificationThatOpensTheMessage() throws Exception {
        leave(signedIn());
        push(alarm("燃气泄漏"));
        Notification n = await(() -> notifications().size() == 1 ? notifications().get(0) : null);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        RuntimeEnvironment.getApplication().startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MsgDetailActivity detail = follow(MsgDetailActivity.class);
        assertEquals("燃气泄漏", ((TextView) detail.findViewById(R.id.content_txt)).getText().toString());
        assertEquals("燃气热水器", ((TextView) detail.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(0, notifications().size());
    }

    @Test
    public void notifyInTheForegroundShowsADialogNotANotification() throws Exception {
        MainActivity main = signedIn().get();
        push("{\"cmd\":\"notify\",\"type\":\"bind\",\"did\":\"" + Platform.DID + "\",\"nick\":\"Tom\",\"ts\":\"1700000000000\"}");
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertEquals(main.getString(R.string.notify_client_bind, "Tom", "燃气热水器"),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertTrue(notifications().isEmpty());
        dialog.findViewById(R.id.confirm).performClick();
        String id = (String) await(() -> platform.message(9018));
        assertEquals("1", DataUtil.getMsgWithId(id).getIsRead());
    }

    @Test
    public void unbindInTheBackgroundIsNotifiedAndClearsTheDevicesMessages() throws Exception {
        leave(signedIn());
        push(alarm("燃气泄漏"));
        await(() -> DataUtil.getMsgList("typeDevice", 0, 20, Platform.DID).size() == 1);
        push("{\"cmd\":\"notify\",\"type\":\"unbind\",\"did\":\"" + Platform.DID + "\",\"nick\":\"Tom\",\"ts\":\"1700000000001\"}");
        String id = (String) await(() -> platform.message(9017));
        Msg notice = DataUtil.getMsgWithId(id);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notify_host_unbind_client, "Tom", "燃气热水器"), notice.getContent());
        assertEquals(2, notifications().size());
        assertTrue(DataUtil.getMsgList("typeDevice", 0, 20, Platform.DID).isEmpty());
    }

    @Test
    public void messageSettingsChooseSoundVibrateAndWhichDevicesNotify() throws Exception {
        MainActivity main = signedIn().get();
        main.findViewById(R.id.indicator_me).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        main.findViewById(R.id.me_message_set_layout).performClick();
        MessageSettingActivity settings = follow(MessageSettingActivity.class);
        settings.findViewById(R.id.sound_img).performClick();
        settings.findViewById(R.id.vibrate_img).performClick();
        push(alarm("燃气泄漏"));
        Notification n = await(() -> notifications().size() == 1 ? notifications().get(0) : null);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

        ListView devices = settings.findViewById(R.id.category_list);
        shadowOf(devices).populateItems();
        devices.getChildAt(0).findViewById(R.id.switch_img).performClick();
        push(alarm("燃气再次泄漏"));
        await(() -> DataUtil.getMsgList("typeDevice", 0, 20, Platform.DID).size() == 2);
        assertEquals(1, notifications().size());
    }

    @Test
    public void faultIdsAreExplainedByTheDevicesFaultFile() throws Exception {
        // the device's model in the product catalog names its resource folder, which holds faults.json
        platform.http.deviceInfo(Platform.DID).put("modelId", "m01");
        write("products", Constant.CURRENT_CATALOG_ID + ".json", "{\"data\":[{\"children\":[{\"modelId\":\"m01\",\"firm\":\"garrevan\",\"product\":\"heater\",\"model\":\"rb01\"}]}]}");
        write("garrevan_heater_rb01", "faults.json", "[{\"id\":\"3\",\"push\":1,\"title\":\"E3 熄火\",\"info\":\"请检查燃气阀门\"},"
                + "{\"id\":\"4\",\"push\":0,\"title\":\"E4 温度传感器\",\"info\":\"请联系售后\"}]");
        signedIn();
        push("{\"cmd\":\"fault\",\"from\":\"" + Platform.DID + "\",\"fids\":[3,4],\"ts\":\"1700000000000\"}");
        List<?> faults = (List<?>) await(() -> platform.message(9035));
        assertEquals(2, faults.size());
        Notification n = await(() -> notifications().size() == 1 ? notifications().get(0) : null);
        assertEquals("E3 熄火", n.extras.getString(Notification.EXTRA_TEXT));
        List<Msg> stored = DataUtil.getMsgList("typeDevice", 0, 20, Platform.DID);
        assertEquals(1, stored.size());
        assertEquals("请检查燃气阀门", stored.get(0).getContent());
    }

    @Test
    public void offlineMessagesAreFetchedPageByPageAndListedTwentyAtATimeThenSelectedAndDeleted() throws Exception {
        for (int i = 0; i < 55; i++) {
            platform.http.addOfflineMessage(platform.account.uid, new JSONObject()
                    .put("cmd", "message").put("type", 3).put("title", "回复" + i).put("param", "内容" + i).put("ts", String.valueOf(1700000000000L + i)));
        }
        MainActivity main = signedIn().get();
        await(() -> DataUtil.getMsgList("typeOfficial", 2, 20, null).size() == 15);
        assertTrue(notifications().isEmpty());

        MsgListActivity list = officialList(main);
        ListView view = list.findViewById(R.id.msg_list);
        assertEquals(20, view.getAdapter().getCount());
        for (int page = 2; page <= 3; page++) {
            view.setSelection(view.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (page == 2) { // the loading row under 40 messages is no message: a long press on it selects nothing
                assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(40, null, view), 40, 40));
                assertEquals(View.GONE, list.findViewById(R.id.top_menu_container).getVisibility());
            }
        }
        assertEquals(55, view.getAdapter().getCount());

        view.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Msg first = (Msg) view.getAdapter().getItem(0);
        Msg second = (Msg) view.getAdapter().getItem(1);
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
        shadowOf(view).performItemClick(1);
        list.findViewById(R.id.btn_msg_delete).performClick();
        assertEquals(53, view.getAdapter().getCount());
        assertNull(DataUtil.getMsgWithId(first.getId()));
        assertNull(DataUtil.getMsgWithId(second.getId()));
    }

    @Test
    public void officialMessageDetailIsFetchedOrOpensItsPage() throws Exception {
        platform.http.addMessage("m1", new JSONObject().put("title", "新品上市").put("content", "&amp;lt;b&amp;gt;热水器八折&amp;lt;/b&amp;gt;").put("time", "2026-12-01"));
        MainActivity main = signedIn().get();
        push("{\"cmd\":\"message\",\"type\":1,\"param\":\"m1\",\"intro\":\"新品简介\",\"title\":\"公告\",\"ts\":\"1700000000000\"}");
        await(() -> platform.message(9017));
        assertEquals(R.drawable.official_msg_unread,
                shadowOf(((ImageView) main.findViewById(R.id.official_msg_img)).getDrawable()).getCreatedFromResId());
        MsgListActivity list = officialList(main);
        ListView view = list.findViewById(R.id.msg_list);
        shadowOf(view).performItemClick(0);
        MsgDetailActivity detail = follow(MsgDetailActivity.class);
        TextView title = detail.findViewById(R.id.title_txt);
        await(() -> "新品上市".equals(title.getText().toString()));
        assertEquals("热水器八折", ((TextView) detail.findViewById(R.id.content_txt)).getText().toString());
        Msg read = (Msg) view.getAdapter().getItem(0);
        assertEquals("1", DataUtil.getMsgWithId(read.getId()).getIsRead());

        String url = platform.http.url() + "/activity.html";
        push("{\"cmd\":\"message\",\"type\":2,\"param\":\"" + url + "\",\"intro\":\"活动\",\"title\":\"活动\",\"ts\":\"1700000000001\"}");
        await(() -> view.getAdapter().getCount() == 2);
        shadowOf(view).performItemClick(0);
        MsgDetailActivity page = follow(MsgDetailActivity.class);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.content_web)).getLastLoadedUrl());
    }

    @Test
    public void moduleUpgradeNoticesEachOpenTheirOwnUpdateScreen() throws Exception {
        leave(signedIn());
        for (String ver : new String[] {"1.1", "1.2"}) {
            push("{\"cmd\":\"notify\",\"type\":\"upgrade\",\"from\":\"" + Platform.DID + "\",\"otaType\":0,\"ver\":\"1.0\",\"newVer\":\"" + ver
                    + "\",\"cancel\":1,\"info\":\"修复\",\"ts\":\"1700000000000\"}");
        }
        await(() -> notifications().size() == 2);
        for (Notification n : notifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            String text = n.extras.getString(Notification.EXTRA_TEXT);
            assertTrue(text, text.contains(((UpdateMessage) open.getSerializableExtra("moduleInfo")).getNewVersion()));
            RuntimeEnvironment.getApplication().startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            follow(ModuleUpdateActivity.class);
        }
    }
}
