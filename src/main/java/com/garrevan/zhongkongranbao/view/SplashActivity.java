/*
 * Splash screen. It initialises the app and screen parameters. On the first run it opens the guide
 * instead and never returns here. Otherwise it opens MainActivity either when an auto-login result
 * message arrives or when a timeout expires, whichever comes first. A failed auto-login also sets
 * exitOnError for the main screen to read.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.AppInitializer;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.AppState;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.zhongkongranbao.R;

/**
 * 启动页: 初始化应用, 首次运行进入引导页, 否则等待自动登录结果后进入主界面
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    /** 自动登录失败, 主界面需打开登录页 */
    public static boolean exitOnError;

    /**
     * In milliseconds. With a saved login the wait is five times longer, so 10000 ms.
     */
    private static final long SPLASH_TIME = 2000L;

    /**
     * Kept as a single field so gotoMain can cancel exactly this posted task.
     */
    private final Runnable gotoMain = new Runnable() {
        @Override
        public void run() {
            gotoMain();
        }
    };

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void processLogic() throws Exception {
        AppState.forceUpdate = true;
        // A failed initialisation only shows a toast; startup continues.
        if (!AppInitializer.initialize(AppConfig.APP_ID, Constant.CURRENT_CATALOG_ID)) {
            Log.e(TAG, "应用程序初始化失败！");
            Util.showToast(R.string.tip_sdcard_not_exists);
        }
        DeviceViewManager.initScreenParams(this);

        SharedPreferences sp = getSharedPreferences("cloudwindow", MODE_PRIVATE);
        // The flag is written false before leaving, so the guide appears on the first launch only.
        if (sp.getBoolean("firstRun", true)) {
            sp.edit().putBoolean("firstRun", false).apply();
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return;
        }
        // A pending auto-login gets up to 10 s for a 1007 to 1010 message. Without one, the splash
        // shows for 2 s.
        if (UserSession.loginUser.canLogin()) {
            // 等待自动登录结果
            handler.postDelayed(gotoMain, SPLASH_TIME * 5);
        } else {
            handler.postDelayed(gotoMain, SPLASH_TIME);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1007:
            gotoMain();
            break;
        case 1008:
        case 1009:
        case 1010:
            exitOnError = true;
            gotoMain();
            break;
        default:
            break;
        }
    }

    private void gotoMain() {
        // Guards against a second start when both the message and the timeout arrive.
        if (isFinishing()) {
            return;
        }
        // Drops the pending timeout so it cannot fire after a message has already moved on.
        handler.removeCallbacks(gotoMain);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
