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
import com.garrevan.stubs.Panels;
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

    /**
     * The rule's start() is still called first thing in run(); the platform's HTTP server and
     * account are used only after that.
     */
    @Rule
    public Platform platform = new Platform();

    static void show(Activity a) {
        System.out.println("[app] screen: " + a.getClass().getSimpleName());
    }

    /** The texts a view shows on screen, in order (a home card: its title, then its preview). */
    static String shown(View v) {
        // A hidden view adds nothing, nor do any of its children, so a card's parts that are not
        // on screen stay out of the printout.
        if (!v.isShown()) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither text nor a
        // group yields "" and is never cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = shown(((ViewGroup) v).getChildAt(i));
            // A space goes only between two non-empty texts: children "A", "", "B" give "A B", and
            // a leading empty child adds no space.
            texts.append(texts.length() == 0 || t.isEmpty() ? "" : " ").append(t);
        }
        return texts.toString();
    }

    @Test
    public void run() throws Exception {
        platform.start();
        // Served before signing in, so the heater's package can be downloaded as soon as the
        // device list arrives.
        Panels.serve(platform.http, Platform.DID, "heater", "m100", "acme", "wh", "heater", "1"); // the heater's panel package
        System.out.println("[app] platform on " + platform.http.url() + ", account " + Platform.PHONE + " / " + Platform.PASSWORD);
        // The splash is started directly, as the launcher would; on a first run it leads to the
        // guide, and the guide's enter button leads to the main screen.
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        GuideActivity guide = AppStartTest.follow(GuideActivity.class);
        show(guide);
        guide.findViewById(R.id.btn_enter).performClick();
        ActivityController<MainActivity> main = AppStartTest.start(MainActivity.class);
        show(main.get());
        AppStartTest.signIn(main);
        System.out.println("[app] screen: LoginActivity (signed in as " + Platform.PHONE + "), back to MainActivity");
        await(() -> platform.message(2003));
        // Lets the main thread run half a second of posted work so the device list is filled
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Device d : DeviceManager.getInstance().getDevices()) {
            System.out.println("[app] device list: " + d.getName() + " (" + d.getId() + ") " + (d.isOnline() ? "online" : "offline"));
        }
        ViewGroup list = main.get().findViewById(R.id.list_layout);
        // The card must show the appliance's value for status "2"; waiting for it keeps the raw
        // template out of the printout.
        String temp = platform.appliance.status("2") + "℃";
        await(() -> list.getChildCount() > 0 && shown(list.getChildAt(0)).contains(temp)); // the card has taken the heater's status
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("[app] home tab shows: " + shown(list.getChildAt(i)));
        }
        View decor = main.get().getWindow().getDecorView();
        // The bitmap takes the size of the laid-out window, and the class's NATIVE graphics mode
        // makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; FileOutputStream throws if the
        // target folder does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] main screen written to " + png.getAbsolutePath());
    }
}
