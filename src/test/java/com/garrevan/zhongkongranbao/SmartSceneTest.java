package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.stubs.Appliance;
import com.garrevan.stubs.Platform;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.SmartConSettingActivity;
import com.garrevan.zhongkongranbao.view.SmartSceneAddActivity;
import com.garrevan.zhongkongranbao.view.SmartSceneListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scenes (rules): the list and the right drawer, adding one, editing, switching and deleting. */
@RunWith(RobolectricTestRunner.class)
public class SmartSceneTest {
    /**
     * Bound in setUp next to the platform's own device, so the scene screens see two appliances.
     */
    static final String DID2 = "dev0000000000002";

    @Rule
    public Platform platform = new Platform();
    private ActivityController<MainActivity> main;

    /** A second bound appliance; both have their resource folder with condition.json on storage. */
    @Before
    public void setUp() throws Exception {
        // Attribute "1" starts at "0" on the boiler.
        platform.store.addDevice(new Appliance(DID2, "boiler", "fedcba9876543210").with("1", "0"), platform.account.uid);
        platform.http.describeDevice(DID2, "壁挂炉", "boiler", platform.account.uid);
        // Heater: a range attribute (dvtype 1 with min/max) and a plain one; the add test expects
        // only one row in the heater's condition list.
        resources(Platform.DID, "m-heater", "heater", "[{\"cond\":1,\"dvid\":2,\"dvtype\":1,\"dvname\":\"水温\",\"min\":30,\"max\":75,\"symbol\":\"℃\"},"
                + "{\"cond\":2,\"dvid\":1,\"dvtype\":2,\"dvname\":\"电源\"}]");
        // Boiler: mode is a value list, so picking it opens a list dialog; index 1 is the value
        // "1" the add test stores.
        resources(DID2, "m-boiler", "boiler", "[{\"cond\":2,\"dvid\":1,\"dvtype\":2,\"dvname\":\"电源\"},"
                + "{\"cond\":2,\"dvid\":3,\"dvtype\":5,\"dvname\":\"模式\",\"valuelist\":[{\"0\":\"冬季\"},{\"1\":\"夏季\"}]}]");
        platform.start();
    }

    /**
     * The folder is named firm_product_model and the zip adds _resVer, both from the deviceInfo
     * fields put just above; change them together.
     */
    private void resources(String did, String modelId, String model, String condition) throws Exception {
        platform.http.deviceInfo(did).put("modelId", modelId).put("firm", "acme").put("product", "gas").put("resVer", "1");
        File folder = new File(Constant.SOFT_PATH, "acme_gas_" + model);
        folder.mkdirs();
        byte[] bytes = condition.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "condition.json").toPath(), bytes);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Constant.SOFT_PATH, folder.getName() + "_1.zip")))) {
            zip.putNextEntry(new ZipEntry("condition.json"));
            zip.write(bytes);
        }
    }

    /**
     * Condition on the heater (dvid 2, opt 1, value 50) and action on the boiler (dvid 1, value
     * 1). Returns the id the platform gave the rule.
     */
    private int rule(String name, int enable) throws Exception {
        return platform.http.putRule(platform.account.uid, new JSONObject().put("name", name).put("enable", enable)
                .put("fromData", new JSONArray("[{\"did\":\"" + Platform.DID + "\",\"dvid\":\"2\",\"opt\":1,\"value\":\"50\",\"info\":\"水温大于50\"}]"))
                .put("toData", new JSONArray("[{\"did\":\"" + DID2 + "\",\"dvid\":\"1\",\"value\":\"1\",\"info\":\"电源等于开\"}]")));
    }

    /**
     * Advances the main looper by 100 ms of fake time, running whatever is posted within it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Signs in, waits for both devices and the scene list, opens the right drawer, then the find tab's smart mode. */
    private SmartSceneListActivity openList() throws Exception {
        main = startFirstTime();
        signIn(main);
        // Rows and drawer entries name their devices, so both devices and the scene list must be
        // loaded first.
        await(() -> MainActivity.sceneList != null && com.garrevan.lib.service.DeviceManager.getInstance().getDevices().size() == 2);
        main.get().findViewById(R.id.scene_button).performClick();
        androidx.drawerlayout.widget.DrawerLayout dl = (androidx.drawerlayout.widget.DrawerLayout) main.get().findViewById(R.id.drawer_layout);
        // no frame is drawn here: run the drawer's settling step as each drawn frame would
        await(() -> { dl.computeScroll(); return dl.isDrawerOpen(main.get().findViewById(R.id.right_menu)); });
        main.get().findViewById(R.id.indicator_find).performClick();
        idle();
        main.get().findViewById(R.id.smart_mode_txt).performClick();
        return follow(SmartSceneListActivity.class);
    }

    private ListView drawer() {
        return (ListView) main.get().findViewById(R.id.scene_list);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.smart_scene_list);
    }

    /**
     * Builds a fresh row view from the adapter, so it shows the adapter's current data.
     */
    private static String name(ListView lv, int pos) {
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.scene_name)).getText().toString();
    }

    /**
     * Clicks row index of the latest dialog's list; position and id are both index.
     */
    private static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = (ListView) d.findViewById(R.id.dialog_listview);
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
    }

    /** Confirms the latest dialog, after typing text into its edit field if given. */
    private static void confirm(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) d.findViewById(R.id.edit)).setText(text);
        }
        d.findViewById(R.id.confirm).performClick();
    }

    /** Finishes the condition/action screen the add screen started and hands its result back. */
    private static void finish(SmartSceneAddActivity add, SmartConSettingActivity s) {
        s.findViewById(R.id.finish_txt).performClick();
        assertTrue(s.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself. Passing the
        // intent add started s with lets it match the request.
        shadowOf(add).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    @Test
    public void listAndDrawerShowTheRulesAndPullRefreshes() throws Exception {
        rule("回家", 1);
        SmartSceneListActivity list = openList();
        // The drawer and the list show the same rules.
        assertEquals(1, drawer().getAdapter().getCount());
        assertEquals("回家", name(drawer(), 0));
        assertEquals(1, list(list).getAdapter().getCount());
        View row = list(list).getAdapter().getView(0, null, list(list));
        assertEquals("壁挂炉", ((TextView) row.findViewById(R.id.txt_action_dev)).getText().toString());
        assertEquals("水温大于50", ((TextView) row.findViewById(R.id.txt_condition)).getText().toString());

        // A disabled rule is still listed; the pull refresh fetches it again from the platform.
        rule("离家", 0);
        list.onRefresh();
        await(() -> list(list).getAdapter().getCount() == 2);
        assertEquals("离家", name(list(list), 1));
        assertEquals(2, drawer().getAdapter().getCount());
    }

    @Test
    public void addASceneWithAConditionOnOneApplianceAndAnActionOnAnother() throws Exception {
        SmartSceneListActivity list = openList();
        // With no rules the empty placeholder shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_smart_scene).getVisibility());
        list.findViewById(R.id.btn_smart_add).performClick();
        SmartSceneAddActivity add = follow(SmartSceneAddActivity.class);

        // condition: the heater's water temperature (a range) above 50
        add.findViewById(R.id.conditon_btn).performClick();
        SmartConSettingActivity con = follow(SmartConSettingActivity.class);
        assertEquals("燃气热水器", ((TextView) con.findViewById(R.id.cur_device)).getText().toString());
        ListView dvids = (ListView) con.findViewById(R.id.dvid_list);
        assertEquals(1, dvids.getAdapter().getCount());
        dvids.performItemClick(null, 0, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.relation_picker)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.value_picker)).setValue(50);
        picker.findViewById(R.id.confirm).performClick();
        finish(add, con);
        assertEquals("水温大于50", ((TextView) add.findViewById(R.id.con_dev_desc)).getText().toString());

        // action: switch to the boiler, mode (a value list) summer
        add.findViewById(R.id.action_btn).performClick();
        SmartConSettingActivity act = follow(SmartConSettingActivity.class);
        act.findViewById(R.id.cur_device).performClick();
        // Index 1 in the device dialog is the boiler.
        pick(1);
        assertEquals("壁挂炉", ((TextView) act.findViewById(R.id.cur_device)).getText().toString());
        dvids = (ListView) act.findViewById(R.id.dvid_list);
        dvids.performItemClick(null, 0, 0); // 电源 off again: only the mode stays
        // Mode row; pick(1) selects value "1".
        dvids.performItemClick(null, 1, 1);
        pick(1);
        finish(add, act);
        assertEquals("模式等于夏季", ((TextView) add.findViewById(R.id.action_dev_desc)).getText().toString());

        add.findViewById(R.id.finish_txt).performClick();
        // Finishing asks for a name before the rule is saved.
        confirm("早起");
        await(() -> add.isFinishing());
        await(() -> list(list).getAdapter() != null && list(list).getAdapter().getCount() == 1);
        assertEquals("早起", name(list(list), 0));
        List<JSONObject> rules = platform.http.rulesOf(platform.account.uid);
        JSONObject from = rules.get(0).getJSONArray("fromData").getJSONObject(0);
        // Expected "<DID>/2/1/50": heater, water temperature, opt 1, above 50.
        assertEquals(Platform.DID + "/2/1/50", from.getString("did") + "/" + from.get("dvid") + "/" + from.get("opt") + "/" + from.get("value"));
        JSONArray to = rules.get(0).getJSONArray("toData");
        assertEquals(1, to.length());
        // Only the mode action was left on, so one action: boiler, dvid 3, value 1.
        assertEquals(DID2 + "/3/1", to.getJSONObject(0).getString("did") + "/" + to.getJSONObject(0).get("dvid") + "/" + to.getJSONObject(0).get("value"));
    }

    @Test
    public void editASceneRenamesItInTheListAndTheDrawer() throws Exception {
        int id = rule("回家", 1);
        SmartSceneListActivity list = openList();
        list(list).performItemClick(null, 0, 0);
        SmartSceneAddActivity add = follow(SmartSceneAddActivity.class);
        // The edit screen opens filled from the stored rule.
        assertEquals("水温大于50", ((TextView) add.findViewById(R.id.con_dev_desc)).getText().toString());
        add.findViewById(R.id.finish_txt).performClick();
        confirm("到家");
        await(() -> add.isFinishing());
        await(() -> "到家".equals(name(list(list), 0)));
        assertEquals("到家", name(drawer(), 0));
        JSONObject stored = platform.http.rulesOf(platform.account.uid).get(0);
        // An edit updates the rule in place: same id, enable kept, only the name changes.
        assertEquals(id + "/到家/1", stored.get("id") + "/" + stored.get("name") + "/" + stored.get("enable"));
    }

    @Test
    public void switchASceneOffThenDeleteIt() throws Exception {
        rule("回家", 1);
        SmartSceneListActivity list = openList();
        // Clicks the switch on a fresh row view.
        list(list).getAdapter().getView(0, null, list(list)).findViewById(R.id.scene_switch).performClick();
        // The shared scene list follows the switch too.
        await(() -> MainActivity.sceneList.getJSONObject(0).getInt("enable") == 0);
        assertEquals(0, platform.http.rulesOf(platform.account.uid).get(0).getInt("enable"));

        // Long press, the menu's second entry, then its confirmation deletes the rule.
        list(list).getOnItemLongClickListener().onItemLongClick(list(list), null, 0, 0);
        pick(1);
        confirm(null);
        await(() -> list(list).getAdapter().getCount() == 0);
        assertTrue(platform.http.rulesOf(platform.account.uid).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_smart_scene).getVisibility());
        // The drawer's placeholder shows as well once the last rule is gone.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.no_scene_layout).getVisibility());
        assertEquals(0, drawer().getAdapter().getCount());
    }

    @Test
    public void aSceneWithAnUnknownApplianceCanBeNeitherEditedNorSwitchedAndASceneNeedsItsConditionAndAction() throws Exception {
        // The condition's device is bound to no account, so the app knows it only as unknown.
        platform.http.putRule(platform.account.uid, new JSONObject().put("name", "旧场景").put("enable", 1)
                .put("fromData", new JSONArray("[{\"did\":\"dev0000000000999\",\"dvid\":\"1\",\"opt\":3,\"value\":\"1\",\"info\":\"电源等于开\"}]"))
                .put("toData", new JSONArray("[{\"did\":\"" + DID2 + "\",\"dvid\":\"1\",\"value\":\"1\",\"info\":\"电源等于开\"}]")));
        SmartSceneListActivity list = openList();
        View row = list(list).getAdapter().getView(0, null, list(list));
        assertEquals(list.getString(R.string.label_unknown_device), ((TextView) row.findViewById(R.id.txt_condition_dev)).getText().toString());
        list(list).performItemClick(null, 0, 0);
        assertEquals(list.getString(R.string.tip_smart_scene_cannot_edit), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.scene_switch).performClick();
        assertEquals(list.getString(R.string.tip_smart_scene_cannot_open), ShadowToast.getTextOfLatestToast());
        // The refused switch leaves the stored rule enabled.
        assertEquals(1, platform.http.rulesOf(platform.account.uid).get(0).getInt("enable"));

        // With rules listed, smart_add opens the add screen (the empty-list test uses
        // btn_smart_add).
        list.findViewById(R.id.smart_add).performClick();
        SmartSceneAddActivity add = follow(SmartSceneAddActivity.class);
        add.findViewById(R.id.finish_txt).performClick();
        // Finishing with nothing set only shows a toast; the screen stays open.
        assertEquals(list.getString(R.string.tip_not_set_condition), ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
    }
}
