package com.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.PageView;
import com.garrevan.zhongkongranbao.R;

/**
 * Native graphics are needed so draw produces real pixels for the getPixel checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewEngineTest {

    private Activity activity;
    private Device device;
    private DeviceView deviceView;
    private XmlContainer panel;

    /** Opens the shipped virtual heater panel the way DeviceActivity does. */
    @Before
    public void openPanel() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Global.context = activity;
        // Dialogs and page starts from the panel go through currentPage.
        ViewGlobal.currentPage = activity;
        DeviceViewManager.initScreenParams(activity);
        device = new Device();
        device.setId("virtual_heater");
        device.setIsVirtual(true);
        device.setModelId("virtual_heater");
        device.setName("我的热水器");
        // Drops any cached views so every test loads the panel afresh.
        DeviceViewManager.removeDeviceViews(device);
        DeviceViewManager.loadPreviewView(device).showPreview(); // the home list's summary (config.xml)
        deviceView = DeviceViewManager.loadDesignView(device);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(deviceView.getMainView());
        deviceView.showMain();
        panel = deviceView.getMainContainer();
        panel.triggerEvent("init", null);
        try {
            DeviceViewManager.setDeviceValues(device, device.getStatus()); // the cached-status replay
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a few frames: layout
    }

    private String text(String name) {
        return ((android.widget.TextView) panel.getView(name).getView()).getText().toString();
    }

    private void click(String name) {
        panel.getView(name).getView().performClick();
        // Idles the main looper so work posted by the click runs before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void virtualPanelIsDrawnAndClicksRunTheListenerActions() throws Exception {
        assertEquals("我的热水器", text("title"));
        assertEquals("45℃", text("temp"));
        assertEquals(DeviceResources.getLocalizedText(device, "@off"), text("state"));
        assertEquals("45℃", ((android.widget.TextView) deviceView.getPreviewContainer().getView("pvTemp").getView())
                .getText().toString());

        View decor = activity.getWindow().getDecorView();
        // Measures at exactly the window size so the bitmap and the view locations line up.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int[] at = new int[2];
        View up = panel.getView("up").getView();
        up.getLocationInWindow(at);
        // Samples 2 px below the top edge at the horizontal centre of "up".
        assertEquals(Color.parseColor("#E03C3C"), bitmap.getPixel(at[0] + up.getWidth() / 2, at[1] + 2));
        View top = panel.getView("top").getView();
        top.getLocationInWindow(at);
        assertEquals(Color.parseColor("#2A2A2A"), bitmap.getPixel(at[0] + 1, at[1] + 1));

        // off: "+5" only shows a tip; power (else branch) sends 1 and the local echo runs the relation
        click("up");
        assertEquals("45℃", text("temp"));
        click("power");
        // For a virtual device the sent value lands directly in the cached status.
        assertEquals("1", device.getStatus().optJSONObject("as").optString("1"));
        assertEquals(DeviceResources.getLocalizedText(device, "@on"), text("state"));
        click("up");
        click("up");
        // 45 + 5 + 5 = 55, now that the heater is on.
        assertEquals("55℃", text("temp"));
        assertEquals("55", ViewGlobal.instance().getVar("lastTemp", "virtual_heater", true));
        click("power");
        assertEquals(DeviceResources.getLocalizedText(device, "@off"), text("state"));

        // device menu: a "define" item runs its listener, device items are refused for a virtual device
        click("menuBtn");
        android.widget.ListView menu = (android.widget.ListView) panel.getView("menu").getView();
        // Position 0 is the "define" reset item; position 2 is a device item.
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals(DeviceResources.getLocalizedText(device, "@reset"),
                ((android.widget.TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
        menu.performItemClick(null, 0, 0);
        // Reset brings the temperature back to 45℃.
        assertEquals("45℃", text("temp"));
        menu.performItemClick(null, 2, 2);
        assertEquals(activity.getString(R.string.virtual_device_no_opera), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        click("modeBtn");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click("m1");
        // Choosing m1 sends 3=1 and closes the dialog.
        assertEquals("1", device.getStatus().optJSONObject("as").optString("3"));
        assertFalse(dialog.isShowing());

        click("pageBtn");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageView.class.getName(), page.getComponent().getClassName());
        assertEquals("morePage", page.getStringExtra("pageName"));
        PageView pageView = Robolectric.buildActivity(PageView.class, page).setup().get();
        ViewGroup frame = (ViewGroup) pageView.findViewById(ResourceIds.IdRes.page_frame_layout);
        assertTrue(frame.getChildCount() > 0);
        assertTrue(panel.getView("mpBack").getView().isShown());

        // var then timer: {lastTemp}/15 minutes counted down each second into "left"
        click("timerBtn");
        // The timer runs on real time; polls up to 100 × 20 ms, about 2 s, for the first tick.
        for (int i = 0; i < 100 && text("left").isEmpty(); i++) {
            android.os.SystemClock.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // 179 is one second into 180 s: 45 / 15 = 3 minutes, so lastTemp holds 45 here after the
        // reset.
        assertEquals("179", text("left"));

        deviceView.setMainContainer(null);
    }

    /** Variables: dvid, device name, var, view text, data field; unresolved names stay as written. */
    @Test
    public void explainVariableSubstitutesKnownNamesOnly() throws Exception {
        assertEquals("45℃", ParserUtil.explainVariable(panel, "{2}℃"));
        assertEquals("我的热水器:45", ParserUtil.explainVariable(panel, "{_DNAME_}:{lastTemp}"));
        assertEquals("45℃", ParserUtil.explainVariable(panel, "$$temp$$.text"));
        // Unknown names and unset status keys stay as written.
        assertEquals("{nosuch} {9}", ParserUtil.explainVariable(panel, "{nosuch} {9}"));
        assertNull(ParserUtil.explainVariable(panel, null));
        // Without a container, nothing is substituted.
        assertEquals("{2}", ParserUtil.explainVariable2(null, "{2}"));
        // [t] reads field t of the given JSON.
        assertEquals("30℃", ParserUtil.replaceJsonField(new JSONObject("{\"t\":30}"), "[t]℃"));
    }

    /** Arithmetic with decimals and rounding (down, up, round; none for display); text passes through; failure is null. */
    @Test
    public void calcExpressEvaluatesAndRounds() {
        // 45 / 4 = 11.25: down gives 11.2, round gives 11.3.
        assertEquals("11.2", ParserUtil.calcExpress(panel, "{2}/4", 1, "down"));
        assertEquals("11.3", ParserUtil.calcExpress(panel, "{2}/4", 1, "round"));
        // 10 / 3 = 3.33, rounded up to 4.
        assertEquals("4", ParserUtil.calcExpress(panel, "10/3", 0, "up"));
        // With no rounding mode, 4.5 is kept despite 0 decimals.
        assertEquals("4.5", ParserUtil.calcExpress(panel, "{2}/10", 0, null));
        // The result is padded with zeros to the requested number of decimals.
        assertEquals("-10.00", ParserUtil.calcExpress(panel, "-(2+3)*2", 2, "down"));
        // Text that is not arithmetic passes through after substitution.
        assertEquals("45℃", ParserUtil.calcExpress(panel, "{2}℃", 0, "down"));
        assertEquals("{nosuch}+1", ParserUtil.calcExpress(panel, "{nosuch}+1", 0, "down"));
        // Division by zero and broken syntax both give null.
        assertNull(ParserUtil.calcExpress(panel, "1/0", 0, "down"));
        assertNull(ParserUtil.calcExpress(panel, "2+", 0, "down"));
    }

    /** Conditions: comparisons, && || !, strings; no condition is true, errors and unresolved names are false. */
    @Test
    public void meetConditionEvaluatesComparisonsAndLogic() {
        assertTrue(ParserUtil.meetCondition(panel, null));
        assertTrue(ParserUtil.meetCondition(panel, condition(null)));
        // Status 2 is 45 and status 1 is 0 at this point.
        assertTrue(ParserUtil.meetCondition(panel, condition("{2}>40 && {1}==0")));
        assertFalse(ParserUtil.meetCondition(panel, condition("{2}>=46 || {1}!=0")));
        // (45 + 5) * 2 = 100.
        assertTrue(ParserUtil.meetCondition(panel, condition("!({2}<40) && ({2}+5)*2==100")));
        assertTrue(ParserUtil.meetCondition(panel, condition("{_DNAME_}=='我的热水器'")));
        // Numbers compare by value, so 45.0 equals 45.
        assertTrue(ParserUtil.meetCondition(panel, condition("45.0==45")));
        assertFalse(ParserUtil.meetCondition(panel, condition("{nosuch}==1")));
        assertFalse(ParserUtil.meetCondition(panel, condition("{2}>")));
        // An unbalanced parenthesis makes the condition false.
        assertFalse(ParserUtil.meetCondition(panel, condition("(1==1")));
    }

    private static Condition condition(String expr) {
        Condition c = new Condition();
        c.setCondition(expr);
        return c;
    }
}
