package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.stubs.Platform;
import com.garrevan.zhongkongranbao.view.GuideActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): runs the app under Robolectric against the platform and appliance
 * stand-ins, as a user would, printing each screen it reaches and what it shows, and writes the
 * main screen to target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Rule
    public Platform platform = new Platform();

    static void show(Activity a) {
        System.out.println("[app] screen: " + a.getClass().getSimpleName());
    }

    @Test
    public void run() throws Exception {
        platform.start();
        System.out.println("[app] platform on " + platform.http.url() + ", account " + Platform.PHONE + " / " + Platform.PASSWORD);
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        GuideActivity guide = AppStartTest.follow(GuideActivity.class);
        show(guide);
        guide.findViewById(R.id.btn_enter).performClick();
        ActivityController<MainActivity> main = AppStartTest.start(MainActivity.class);
        show(main.get());
        AppStartTest.signIn(main);
        System.out.println("[app] screen: LoginActivity (signed in as " + Platform.PHONE + "), back to MainActivity");
        await(() -> platform.message(2003));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Device d : DeviceManager.getInstance().getDevices()) {
            System.out.println("[app] device list: " + d.getName() + " (" + d.getId() + ") " + (d.isOnline() ? "online" : "offline"));
        }
        ViewGroup list = main.get().findViewById(R.id.list_layout);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_txt);
            System.out.println("[app] home tab shows: " + (title == null ? "?" : title.getText()));
        }
        View decor = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] main screen written to " + png.getAbsolutePath());
    }
}
