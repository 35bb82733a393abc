/*
 * Robolectric tests of the home tab against the Platform rule, starting from first launch and
 * sign-in. setUp zips the app's bundled virtual_heater assets into a resource package for the
 * appliance's model and serves it; its design's panel menu also lists users and about links.
 * signedIn waits until that package is loaded and the first tile shows live status. The helpers
 * find tiles, previews and titles by position, pick rows of the dialog or popup on top, and
 * advance the main looper after each action. Each result is checked both on screen and in the
 * platform's store.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.stubs.Platform;
import com.garrevan.stubs.PlatformStore;
import com.garrevan.zhongkongranbao.view.EditGroupNameActivity;
import com.garrevan.zhongkongranbao.view.HomeFragment;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.SelectDeviceActivity;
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

    /**
     * The platform; setUp describes the model and serves its package before starting it.
     */
    @Rule
    public Platform platform = new Platform();

    /**
     * The MainActivity of the current run; signedIn sets it, and the restart test replaces it.
     */
    private MainActivity main;

    /** The appliance's model has a resource package on the platform (the heater panel the app ships). */
    @Before
    public void setUp() throws Exception {
        // The modelId, firm, product and resVer given here match the path and file name of the
        // package served below.
        platform.http.deviceInfo(Platform.DID).put("modelId", "heater01").put("firm", "gr").put("product", "wh")
                .put("resVer", "1").put("mac", "AC:CF:23:00:00:01");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The assets are read from the project's source tree, so the tests need the project
            // directory as their working directory.
            Path root = Paths.get("src/main/assets/virtual_heater");
            // The cast turns the stream's iterator method into an Iterable, so a for-each loop can
            // walk it.
            for (Path f : (Iterable<Path>) Files.walk(root).filter(Files::isRegularFile)::iterator) {
                // Entries are named relative to the folder with '/' separators, as zip entries
                // use, whatever the host's separator is.
                out.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                byte[] bytes = Files.readAllBytes(f);
                if (f.endsWith("design.xml")) { // this model's menu also lists the users and the about links
                    // The about item is replaced by a deviceUsers item plus an about item whose
                    // help and question links point at the platform's server. That order makes the
                    // panel menu's users row 2 and its about row 3, as panelMenu uses them.
                    bytes = new String(bytes, "UTF-8").replace("<item type=\"about\" text=\"@about\"/>",
                            "<item type=\"deviceUsers\" text=\"用户\"/><item type=\"about\" text=\"@about\" helpUrl=\""
                            + platform.http.url() + "/help/heater.html\" questionUrl=\"" + platform.http.url() + "/faq/heater.html\"/>").getBytes("UTF-8");
                }
                out.write(bytes);
            }
        }
        platform.http.putFile("/v2.0/app/resource/heater01/1", "gr_wh_heater_1.zip", zip.toByteArray());
        // The platform is started last, after its responses are in place.
        platform.start();
    }

    private ActivityController<MainActivity> signedIn() throws Exception {
        ActivityController<MainActivity> c = startFirstTime();
        signIn(c);
        main = c.get();
        // the model's resources are in (2030) and its preview is drawn
        await(() -> platform.message(2030) != null && tile(0) != null && preview(0).getChildCount() > 0 && platform.listsTakenIn());
        await(() -> byText(preview(0), "45℃") != null); // with the appliance's status, not the raw template
        // A last looper pass lets tasks posted by that loading run before the test acts.
        idle();
        return c;
    }

    private ViewGroup tile(int i) {
        ViewGroup list = main.findViewById(R.id.list_layout);
        // Returns null past the end, which the tests use to assert that a tile has gone.
        return i < list.getChildCount() ? (ViewGroup) list.getChildAt(i) : null;
    }

    private ViewGroup preview(int i) {
        return tile(i).findViewById(R.id.preview_layout);
    }

    private String title(int i) {
        return ((TextView) tile(i).findViewById(R.id.title_txt)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, so delayed posts due within that time run
        // too, not just the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Chooses an item of the list dialog on top. */
    static void pick(int item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // The item's view from the adapter is passed as the clicked view, as a real tap would give
        // it to the listener.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /** Confirms the dialog on top (typing text first into its field when given). */
    static void confirm(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A null text confirms without typing, for dialogs that only ask yes or no.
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
        // The offline marker starts hidden while the appliance is online.
        assertEquals(View.GONE, offline.getVisibility());

        platform.appliance.setCloudOnline(false);
        await(() -> offline.getVisibility() == View.VISIBLE);
        platform.appliance.setCloudOnline(true);
        await(() -> offline.getVisibility() == View.GONE);

        // The name is changed only on the platform, so the title follows only once the fragment's
        // refresh below fetches the list again.
        platform.http.deviceInfo(Platform.DID).put("name", "厨房热水器");
        ((HomeFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        await(() -> title(0).equals("厨房热水器"));
    }

    private void secondDevice() throws Exception {
        // Adds a second appliance owned by the signed-in account and described on the platform, so
        // the list gets a second tile.
        platform.store.addDevice(new com.garrevan.stubs.Appliance("dev0000000000002", "heater", "0123456789abcdef"), platform.account.uid);
        platform.http.describeDevice("dev0000000000002", "卫生间热水器", "heater", platform.account.uid);
    }

    /** The view under root showing this text. */
    static View byText(View root, String text) {
        // Searches depth-first in pre-order and returns the first matching view, a parent before
        // its children and earlier children before later ones; it returns null if none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = byText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private String homeTitle() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    /** Taps (or long-presses) a row of the group drawer. */
    private void group(int row, boolean longPress) {
        ListView groups = main.findViewById(R.id.group_list);
        View v = groups.getAdapter().getView(row, null, groups);
        if (longPress) {
            // The long-press listener is called directly with the adapter's view, since that view
            // is not attached to the list.
            groups.getOnItemLongClickListener().onItemLongClick(groups, v, row, row);
        } else {
            groups.performItemClick(v, row, row);
        }
        idle();
    }

    /** Checks the given rows of the device chooser and taps 完成. */
    private static void choose(SelectDeviceActivity select, int... rows) {
        ListView list = select.findViewById(R.id.device_list);
        for (int r : rows) {
            list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
        }
        // 完成 is found by its text in the chooser's window and tapped once all rows are checked.
        byText(select.getWindow().getDecorView(), "完成").performClick();
    }

    @Test
    public void groupsAreCreatedRenamedEditedChosenAndDeletedAndTheChoiceSurvivesARestart() throws Exception {
        secondDevice();
        signedIn();
        await(() -> tile(1) != null);
        // The tap on smart_scene_img comes before 添加分组 is looked up inside left_menu.
        main.findViewById(R.id.smart_scene_img).performClick();
        byText(main.findViewById(R.id.left_menu), "添加分组").performClick();
        EditGroupNameActivity edit = follow(EditGroupNameActivity.class);
        AppStartTest.type(edit, R.id.group_name, "卧室");
        edit.findViewById(R.id.add_group_btn).performClick();
        await(() -> edit.isFinishing());
        SelectDeviceActivity select = follow(SelectDeviceActivity.class);
        // Row 1 is the second appliance, so the new group holds only that appliance and the home
        // list shrinks to one tile.
        choose(select, 1);
        await(() -> select.isFinishing());
        await(() -> "卧室".equals(homeTitle()) && tile(1) == null);
        assertEquals("卫生间热水器", title(0));
        // The platform's id for the new group is taken as 1 or 2, whichever exists.
        int id = platform.http.group(1) != null ? 1 : 2;
        assertEquals("[\"dev0000000000002\"]", platform.http.group(id).getJSONArray("dids").toString());

        // A long-press on group row 1 gives the group menu, whose item 0 renames, item 1 edits
        // members and item 2 deletes, as used below.
        group(1, true);
        pick(0);
        confirm("主卧");
        await(() -> "主卧".equals(homeTitle()));
        assertEquals("主卧", platform.http.group(id).getString("name"));

        // After a restart through the splash screen, the home tab still shows the chosen group,
        // 主卧, with its single tile.
        platform.restartApp();
        android.app.Activity splash = org.robolectric.Robolectric.buildActivity(com.garrevan.zhongkongranbao.view.SplashActivity.class).setup().get();
        await(() -> splash.isFinishing());
        main = follow(MainActivity.class);
        await(() -> tile(0) != null && "主卧".equals(homeTitle()));
        assertEquals("卫生间热水器", title(0));
        assertEquals(null, tile(1));

        group(1, true);
        pick(1);
        SelectDeviceActivity members = follow(SelectDeviceActivity.class);
        // Checking row 0 adds the first appliance, so the platform's group then lists both ids.
        choose(members, 0);
        await(() -> members.isFinishing() && tile(1) != null);
        assertEquals(2, platform.http.group(id).getJSONArray("dids").length());

        group(1, true);
        pick(2);
        confirm(null);
        // With its group deleted, the home title returns to R.string.title_wjl and the empty-group
        // layout shows.
        await(() -> platform.http.group(id) == null && main.getString(R.string.title_wjl).equals(homeTitle()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_group_layout).getVisibility());
    }

    @Test
    public void deviceMenuRenamesPinsSharesAndDeletes() throws Exception {
        secondDevice();
        signedIn();
        await(() -> tile(1) != null);
        assertEquals("卫生间热水器", title(1));

        // The long-press menu items as used here are 0 share, 1 pin, 2 rename, 3 delete and 4
        // rebind.
        preview(0).performLongClick();
        pick(2);
        confirm("客厅热水器");
        await(() -> title(0).equals("客厅热水器"));
        assertEquals("客厅热水器", platform.http.deviceInfo(Platform.DID).getString("name"));

        preview(1).performLongClick();
        // Pinning the second tile moves it to the top.
        pick(1);
        await(() -> title(0).equals("卫生间热水器"));

        preview(0).performLongClick();
        pick(0);
        ShareDeviceActivity share = follow(ShareDeviceActivity.class);
        await(() -> share.findViewById(R.id.code).getVisibility() == View.VISIBLE);
        // The share screen's QR code holds the token that another account binds with below.
        String token = decodeQr(((android.widget.ImageView) share.findViewById(R.id.code)).getDrawable());
        share.finish();

        preview(1).performLongClick();
        pick(4);
        android.content.Intent rebind = shadowOf(main).getNextStartedActivity();
        assertEquals(com.garrevan.zhongkongranbao.view.AddGuideActivity.class.getName(), rebind.getComponent().getClassName());
        assertEquals("rebind", rebind.getStringExtra("bindDevice"));
        assertEquals(3, rebind.getIntExtra("oper_type", 0));
        assertEquals(Platform.DID, rebind.getStringExtra("deviceId"));

        PlatformStore.Account friend = platform.store.addAccount("13800000001", "pass5678");
        // A code of 0 from the signed bind request, together with the friend appearing in the
        // owners, shows the share token was accepted.
        assertEquals(0, new org.json.JSONObject(get(platform, friend, "/v2.0/app/bind/" + token)).getInt("code"));
        assertTrue(platform.store.device("dev0000000000002").owners.contains(friend.uid));

        // delete: the host of a shared appliance is asked to transfer it first
        preview(0).performLongClick();
        pick(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && main.getString(R.string.host_delete_warn).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString()));
        // Accepting the warning brings up a list of owners to transfer to; row 0 is the friend,
        // and the transfer is then confirmed.
        confirm(null);
        pick(0);
        confirm(null);
        await(() -> tile(1) == null && ShadowToast.getTextOfLatestToast() != null);
        // The test reads the first entry of owners as the host, so the friend now leads and the
        // signed-in account is gone.
        assertEquals(friend.uid, platform.store.device("dev0000000000002").owners.iterator().next());
        assertFalse(platform.store.device("dev0000000000002").owners.contains(platform.account.uid));

        // delete: a lone owner only confirms
        preview(0).performLongClick();
        pick(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString().contains("客厅热水器"));
        confirm(null);
        // The lone-owner delete empties both the list and the account's device set.
        await(() -> tile(0) == null);
        assertTrue(platform.store.devicesOf(platform.account.uid).isEmpty());
    }

    /** Opens the appliance's panel from its tile and chooses an item of the panel's menu (2 users, 3 about). */
    private void panelMenu(int item) {
        // Opens the panel from the first tile; the panel is read from DeviceActivity's private
        // deviceView field.
        preview(0).performClick();
        com.garrevan.view.domain.DeviceView shown = org.robolectric.util.ReflectionHelpers.getField(
                follow(com.garrevan.zhongkongranbao.view.DeviceActivity.class), "deviceView");
        com.garrevan.view.container.XmlContainer panel = shown.getMainContainer();
        panel.getView("menuBtn").getView().performClick();
        idle();
        ((ListView) panel.getView("menu").getView()).performItemClick(null, item, item);
        idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Chooses an item of the popup menu on top. */
    private static void popup(int itemId) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called with the item found by id, standing in for a tap on
        // that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void deviceUsersAreListedUnboundAndTheHostIsTransferred() throws Exception {
        PlatformStore.Account wang = platform.store.addAccount("13800000001", "pass5678");
        PlatformStore.Account li = platform.store.addAccount("13800000002", "pass5678");
        platform.http.profile(wang.uid).put("nickname", "小王");
        platform.http.profile(li.uid).put("nickname", "小李");
        // With the signed-in account first and then 小王 and 小李, the list shows the two other users
        // and the host row shows Platform.PHONE.
        platform.store.addDevice(platform.appliance, wang.uid);
        platform.store.addDevice(platform.appliance, li.uid);
        signedIn();
        panelMenu(2);
        com.garrevan.zhongkongranbao.view.DeviceUsersActivity users = follow(com.garrevan.zhongkongranbao.view.DeviceUsersActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(Platform.PHONE, text(users, R.id.host_name));
        assertEquals("小王", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_name)).getText().toString());

        // Each row's oper_flag opens the popup holding the unbind and transfer commands.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oper_flag).performClick();
        popup(R.id.cmd_unbind_user);
        confirm(null);
        await(() -> list.getAdapter().getCount() == 1);
        assertFalse(platform.store.device(Platform.DID).owners.contains(wang.uid));

        list.getAdapter().getView(0, null, list).findViewById(R.id.oper_flag).performClick();
        popup(R.id.cmd_transfer_host);
        confirm(null);
        // After the transfer, 小李 is host and leads the device's owners.
        await(() -> "小李".equals(text(users, R.id.host_name)));
        assertEquals(li.uid, platform.store.device(Platform.DID).owners.iterator().next());
    }

    @Test
    public void aSharedUserSeesOnlyTheHostAndDeletesWithoutTransfer() throws Exception {
        PlatformStore.Account wang = platform.store.addAccount("13800000001", "pass5678");
        platform.http.profile(wang.uid).put("nickname", "小王");
        // owners is the store's live set: clearing it and adding 小王 first makes him host and the
        // signed-in account a shared user.
        java.util.Set<String> owners = platform.store.device(Platform.DID).owners;
        owners.clear();
        owners.add(wang.uid);
        owners.add(platform.account.uid);
        signedIn();
        panelMenu(2);
        com.garrevan.zhongkongranbao.view.DeviceUsersActivity users = follow(com.garrevan.zhongkongranbao.view.DeviceUsersActivity.class);
        await(() -> "小王".equals(text(users, R.id.host_name)));
        assertEquals(View.VISIBLE, users.findViewById(R.id.txt_cannot_visit_others).getVisibility());
        assertEquals(View.GONE, users.findViewById(R.id.user_list).getVisibility());

        preview(0).performLongClick();
        pick(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString().contains("燃气热水器"));
        // A shared user's delete needs only this confirmation, and it leaves 小王 as the sole owner.
        confirm(null);
        await(() -> tile(0) == null);
        assertEquals(java.util.Collections.singleton(wang.uid), owners);
    }

    @Test
    public void deviceAboutShowsIdMacVersionLinksAndTheResetGuide() throws Exception {
        platform.http.deviceInfo(Platform.DID).put("ver", "2.1");
        signedIn();
        panelMenu(3);
        com.garrevan.zhongkongranbao.view.DeviceAboutActivity about = follow(com.garrevan.zhongkongranbao.view.DeviceAboutActivity.class);
        assertTrue(text(about, R.id.tv_device_id).contains(Platform.DID));
        assertTrue(text(about, R.id.tv_mac_address).contains("AC:CF:23:00:00:01"));
        await(() -> text(about, R.id.version_txt).startsWith("2.1"));
        // No newVer is set here, so the upgrade marker stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.version_img).getVisibility());

        android.content.Intent next;
        about.findViewById(R.id.help_layout).performClick();
        next = shadowOf(about).getNextStartedActivity();
        // The help link written into the design in setUp reaches the web screen as its url extra.
        assertEquals(platform.http.url() + "/help/heater.html", next.getStringExtra("url"));
        // the help page holds the device bridge: links on its own site stay, others go to the browser
        ViewGroup help = org.robolectric.Robolectric.buildActivity(com.garrevan.lib.core.WebViewActivity.class, next).setup().get()
                .findViewById(android.R.id.content);
        // The help intent is replayed into WebViewActivity: child 0 of the content view is its
        // vertical layout, and child 1 of that layout is the WebView below the title.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) help.getChildAt(0)).getChildAt(1);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A page on the help link's own server stays in the WebView, while an outside link goes to
        // a started activity that carries it as data.
        assertFalse(client.shouldOverrideUrlLoading(web, platform.http.url() + "/help/heater-2.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/"));
        assertEquals("http://other.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.problem_layout).performClick();
        assertEquals(platform.http.url() + "/faq/heater.html", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
        about.findViewById(R.id.feedback_layout).performClick();
        assertEquals(com.garrevan.zhongkongranbao.view.Feedback.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // an official notice (9017 carries its message id) leaves the screen as it is
        platform.longServer.push(platform.account.uid, new org.json.JSONObject()
                .put("cmd", "message").put("type", 1).put("param", "unbind").put("title", "设备已解绑").put("intro", "热水器"));
        // The about screen must still be open after this notice has been handled.
        await(() -> platform.message(9017));
        assertFalse(about.isFinishing());

        about.findViewById(R.id.reset_layout).performClick();
        com.garrevan.zhongkongranbao.view.ResetGuide reset = follow(com.garrevan.zhongkongranbao.view.ResetGuide.class);
        reset.findViewById(R.id.next_btn).performClick();
        next = shadowOf(reset).getNextStartedActivity();
        assertEquals(com.garrevan.zhongkongranbao.view.AddGuideActivity.class.getName(), next.getComponent().getClassName());
        // The reset guide's next step starts AddGuideActivity with oper_type 4 for this device,
        // where the tile menu's rebind used 3.
        assertEquals(4, next.getIntExtra("oper_type", 0));
        assertEquals(Platform.DID, next.getStringExtra("deviceId"));
    }

    @Test
    public void moduleUpdateSendsTheUpgradeAndTheHomeTileShowsItsProgress() throws Exception {
        // With ver 1.0 and newVer 1.2, the about screen shows its upgrade marker, and
        // ModuleUpdateActivity shows the new version and its notes.
        platform.http.deviceInfo(Platform.DID).put("ver", "1.0").put("newVer", "1.2").put("verInfo", "加热更快");
        signedIn();
        panelMenu(3);
        com.garrevan.zhongkongranbao.view.DeviceAboutActivity about = follow(com.garrevan.zhongkongranbao.view.DeviceAboutActivity.class);
        await(() -> about.findViewById(R.id.version_img).getVisibility() == View.VISIBLE);
        about.findViewById(R.id.version_layout).performClick();
        com.garrevan.zhongkongranbao.view.ModuleUpdateActivity update = follow(com.garrevan.zhongkongranbao.view.ModuleUpdateActivity.class);
        assertEquals("1.2", text(update, R.id.version_txt));
        assertEquals("加热更快", text(update, R.id.content_txt));
        update.findViewById(R.id.update_btn).performClick();
        idle();
        // The update button's confirmation dialog has to be accepted before the appliance receives
        // the upgrade.
        confirm(null);
        await(() -> platform.appliance.lastUpgrade() != null);
        assertEquals("1.2", platform.appliance.lastUpgrade().getString("ver"));
        assertEquals(1, platform.appliance.lastUpgrade().getInt("type"));

        // otaPost(2, 60) is expected to close both screens and put 30 in the tile's ring progress.
        platform.appliance.otaPost(2, 60);
        await(() -> update.isFinishing() && about.isFinishing());
        com.garrevan.view.custom.RoundProgressBar bar = tile(0).findViewById(R.id.device_upgrade_percent);
        await(() -> (int) org.robolectric.util.ReflectionHelpers.getField(bar, "progress") == 30);
        assertEquals(View.VISIBLE, tile(0).findViewById(R.id.device_upgrade_layout).getVisibility());
        // otaPost(7, 100) ends the upgrade: the progress layout hides and the success toast names
        // the device.
        platform.appliance.otaPost(7, 100);
        await(() -> tile(0).findViewById(R.id.device_upgrade_layout).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.module_upgrade_success, "燃气热水器"), ShadowToast.getTextOfLatestToast());
    }

    static String decodeQr(android.graphics.drawable.Drawable d) throws Exception {
        // Assumes the ImageView holds a BitmapDrawable, whose ARGB pixels feed an
        // RGBLuminanceSource.
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        com.google.zxing.LuminanceSource src = new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        // a drawn code, not a photo: read as such (the finder search alone misses about one code in a hundred)
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(src)),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** A signed GET to the platform as another account's app would send it. */
    static String get(Platform p, PlatformStore.Account a, String path) throws Exception {
        // The timestamp is in whole seconds, and key is the MD5 of the account's apiKey followed
        // by that timestamp.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(p.http.url() + path).openConnection();
        c.setRequestProperty("uid", a.uid);
        c.setRequestProperty("ts", ts);
        c.setRequestProperty("key", PlatformStore.md5(a.apiKey + ts));
        // Reads the whole body as UTF-8; an error status makes getInputStream throw instead of
        // returning text.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
