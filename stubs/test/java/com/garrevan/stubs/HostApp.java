package com.garrevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Environment;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.DeviceUser;
import com.garrevan.base.domain.User;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.base.util.Global;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.lib.util.AppState;
import com.garrevan.zhongkongranbao.helper.ServiceHelper;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.SplashActivity;
import com.garrevan.process.CloudService;
import com.garrevan.process.ConnectionManager;
import com.garrevan.process.LoginSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Stand-in for the phone around the app under Robolectric (the "host part"): before the app's own
 * Application starts it mounts external storage, grants the permissions a user grants, gives the
 * app a fresh state (the app's singletons live in static fields that Robolectric keeps from one
 * test to the next) and makes {@link CloudService} bindable, as Android would start it on the
 * first bind, lets the app's sounds play and lets frames (and so animations) pass only as the
 * test's clock advances. The service is created (and so connects) only when {@link Platform} starts it.
 */
public class HostApp extends CloudWindowApp {

    /** The app's CloudService, bound by the app but created by {@link Platform#start}. */
    public static ServiceController<CloudService> cloudService;

    @Override
    public void onCreate() {
        start(true);
    }

    /** The app's process ends and starts again; what the app saved stays. */
    public void restart() {
        start(false);
    }

    private void start(boolean newInstall) {
        if (newInstall) {
            // preferences outlive a test in Robolectric's cache: a new phone has none
            getSharedPreferences("cloudwindow", MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("curGroup", MODE_PRIVATE).edit().clear().commit();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        Constant.BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/garrevan";
        Constant.SOFT_PATH = Constant.BASE_PATH + "/cloudWindow";
        Constant.LOG_PATH = Constant.SOFT_PATH + "/log";
        new File(Constant.SOFT_PATH).mkdirs();
        freshState();
        ShadowChoreographer.setPaused(true);
        // Every media source reports a duration of 3600000 ms (one hour) and a preparation delay
        // of 0, so sounds prepare at once. A real MediaPlayer takes the duration from the media
        // itself.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        cloudService = Robolectric.buildService(CloudService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CloudService.class),
                cloudService.get().onBind(null));
        super.onCreate();
    }

    /** Clears what a previous test left in the app's statics, as a new process would start. */
    static void freshState() {
        try {
            ((List<?>) field(BaseHandler.class, "handlers").get(null)).clear();
            field(DBUtil.class, "instance").set(null, null);
            field(MessageDispatcher.class, "instance").set(null, null);
            field(Class.forName(DeviceManager.class.getName() + "$DeviceManagerHolder"), "instance").set(null, construct(DeviceManager.class));
            field(Class.forName(GroupManager.class.getName() + "$SingleGroupManager"), "manager").set(null, construct(GroupManager.class));
            field(ProductCatalog.class, "instance").set(null, construct(ProductCatalog.class));
            field(com.garrevan.view.container.ConfigLoader.class, "configs").set(null, null);
            ((java.util.Map<?, ?>) field(com.garrevan.view.container.DeviceResources.class, "propertiesCache").get(null)).clear();
            field(com.garrevan.base.manager.NetLogManager.class, "manager").set(null, null);
            // FileProvider keeps the storage roots it saw first; each test's phone has new ones
            ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LoginSession.currentUser = new User();
        LoginSession.tempUser = null;
        LoginSession.pairingMode = false;
        LoginSession.localDeviceId = null;
        LoginSession.connecting = false;
        ConnectionManager.loginType = 10000;
        SplashActivity.exitOnError = false;
        AppState.showTips = false;
        AppState.forceUpdate = false;
        AppState.pushEnabled = false;
        AppState.debugLog = false;
        AppState.serverUrl = null;
        AppState.getInstance().setClientType(null);
        Global.user = new User();
        Global.deviceUser = new DeviceUser();
        Global.isConnected = false;
        Global.appVersion = null;
        Global.latitude = null;
        Global.longitude = null;
        ServiceHelper.address = null;
        MainActivity.sceneList = null;
        DeviceTypeManager.getInstance().clear(); // panel packages: per test storage
        DeviceViewManager.clearAllViews();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object construct(Class<?> c) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }
}
