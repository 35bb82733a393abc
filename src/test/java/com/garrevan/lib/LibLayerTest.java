package com.garrevan.lib;

import static com.garrevan.stubs.Platform.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.AppInitializer;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.stubs.Platform;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lib layer as the app calls it: the cloud client, RequestSender and the HTTP platform. */
@RunWith(RobolectricTestRunner.class)
public class LibLayerTest {

    /**
     * As a JUnit rule it wraps every test, including the signIn setup.
     */
    @Rule
    public Platform platform = new Platform();

    @Before
    public void signIn() throws Exception {
        platform.start();
        assertTrue(AppInitializer.initialize(AppConfig.APP_ID, Constant.CURRENT_CATALOG_ID));
        UserSession.loginUser.setLoginName(Platform.PHONE);
        // The session carries the 32-character MD5 of the password, never the plain text.
        UserSession.loginUser.setPassword(Util.md5(Platform.PASSWORD, 32));
        CloudWindowApp.cloudServiceClient.login(UserSession.loginUser, 10001);
        // Sign-in counts as complete only after both 1007 and 2003 have arrived; the device list
        // checks depend on it.
        await(() -> platform.message(1007));
        await(() -> platform.message(2003));
    }

    /** Sign-in through the client: the session is kept and the device list lands in DeviceManager and the DB. */
    @Test
    public void signedInClientGetsTheDeviceList() throws Exception {
        assertTrue(Global.isConnected);
        assertEquals(platform.account.uid, UserSession.loginUser.getUid());
        assertEquals("燃气热水器", DeviceManager.getInstance().findDevice(Platform.DID).getName());
        assertEquals("燃气热水器", DBUtil.instance().getUserDeviceByDid(Platform.DID, platform.account.uid).getName());
    }

    /** A request signed with a stale key fails with the platform's text from the downloaded error file. */
    @Test
    public void badKeyGetsThePlatformErrorText() throws Exception {
        // The error text comes from the platform's downloaded file; without this wait, the
        // expected text may not be loaded yet.
        await(() -> "登录已失效，请重新登录".equals(Errors.instance().getError(10003)));
        // Any request signed with this key is refused by the platform.
        Global.user.setAPIkey("stale");
        RequestSender.requestFeedback(AppConfig.APP_ID, "水温不稳定", "13900000000");
        // 1024 carries the outcome of the feedback request, here the platform's error text.
        assertEquals("登录已失效，请重新登录", await(() -> platform.message(1024)));
    }
}
