package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.garrevan.stubs.Panels;
import com.garrevan.stubs.Platform;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ChartView;
import com.garrevan.zhongkongranbao.view.DeviceActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;

import java.lang.reflect.Field;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Device panels: charts, recipes and IR, whose data come from the platform or the appliance. */
@RunWith(RobolectricTestRunner.class)
public class DevicePanel2Test {

    @Rule
    public Platform platform = new Platform();

    @Before
    public void setUp() {
        platform.start();
    }

    /** Signs in with the appliance's package being the panel {@code name}, taps its preview and returns the panel. */
    private XmlContainer openPanel(String name) throws Exception {
        Panels.serve(platform.http, Platform.DID, name, "m100", "acme", "wh", "heater", "1");
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        await(() -> platform.message(2030));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> DeviceViewManager.getDeviceView(Platform.DID) != null && DeviceViewManager.getDeviceView(Platform.DID).hasPreview());
        main.get().findViewById(R.id.preview_layout).performClick();
        follow(DeviceActivity.class);
        return await(() -> DeviceViewManager.getDeviceView(Platform.DID).getMainContainer());
    }

    private static String text(XmlContainer panel, String name) {
        return ((TextView) panel.getView(name).getView()).getText().toString();
    }

    @Test
    public void chartDrawsTheHistoryThePlatformKeeps() throws Exception {
        for (int t : new int[] {50, 60, 70}) {
            platform.appliance.set("2", String.valueOf(t)); // changed on the appliance: posted, kept by the platform
        }
        XmlContainer panel = openPanel("chart");
        Field dataSet = ChartView.class.getDeclaredField("mDataSet");
        dataSet.setAccessible(true);
        XYSeries line = await(() -> {
            XYMultipleSeriesDataset d = (XYMultipleSeriesDataset) dataSet.get(panel.getView("history"));
            return d == null ? null : d.getSeriesAt(0);
        });
        assertEquals(3, line.getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, line.getX(i), 0);
            assertEquals(50 + 10 * i, line.getY(i), 0);
        }
        // the httpRequest action fetches the same history; its callback shows the peak
        panel.getView("peakBtn").getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "70℃".equals(text(panel, "peak")));
    }
}
