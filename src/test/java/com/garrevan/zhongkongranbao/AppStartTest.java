package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.data.DBConst;
import com.garrevan.base.util.Global;
import com.garrevan.lib.service.UserSession;
import com.garrevan.stubs.Platform;
import com.garrevan.zhongkongranbao.view.GuideActivity;
import com.garrevan.zhongkongranbao.view.LoginActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.MyAccountActivity;
import com.garrevan.zhongkongranbao.view.SplashActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start from the launcher, signing in and out, and being signed out by the platform. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public Platform platform = new Platform();

    @Before
    public void setUp() {
        platform.start();
    }

    /** The screen the app started last, set up as Android would. */
    public static <T extends Activity> T follow(Class<T> expected) {
        return start(expected).get();
    }

    /**
     * Fails if the app started no activity (next is null) or started a different one. The activity
     * is built from the very intent the app sent, so its extras reach it.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> expected) {
        // Taking the intent removes it from the queue, so each started screen can be followed only
        // once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        // Runs 100 ms of posted main-thread work so the new screen has finished setting up before
        // it is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** First run: splash, guide, then the main screen. */
    public static ActivityController<MainActivity> startFirstTime() {
        // As the launcher would; on a first run the splash starts the guide.
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(GuideActivity.class).findViewById(R.id.btn_enter).performClick();
        return start(MainActivity.class);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** From the home tab's "not signed in" tip to a signed-in app. */
    public static void signIn(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.nologin_txt).performClick();
        // The main screen goes to the background as it would under the login screen; restart() at
        // the end brings it back so it picks up the new session.
        main.pause().stop();
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.login_account, Platform.PHONE);
        type(login, R.id.login_password, Platform.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishes only after a successful sign-in, so this waits for the
        // platform's answer.
        await(() -> login.isFinishing());
        main.restart().start().resume();
    }

    @Test
    public void firstRunShowsTheGuideThenTheMainScreenWithFourTabs() {
        MainActivity main = startFirstTime().get();
        // Four pages in the view pager, and nothing else was opened on top.
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.id_viewpager)).getAdapter().getCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedSessionSignsInAgainAndOpensTheMainScreen() throws Exception {
        signIn(startFirstTime());
        // The saved session must survive a restart of the app; canLogin() checks that before the
        // splash is started.
        platform.restartApp();
        assertTrue(UserSession.loginUser.canLogin());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> splash.isFinishing());
        follow(MainActivity.class);
        assertTrue(Global.isConnected);
    }

    /** A phone that kept the database of an old version of the app (3: messages, devices, common data) upgrades it. */
    @Test
    public void anOldAppsDatabaseIsUpgradedAndTheAppSignsIn() throws Exception {
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(DBConst.DB_NAME);
        // Deleted first so the file holds exactly the old schema and nothing left by another test.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table MSG(ID integer primary key autoincrement, TITLE, DESCRIPTION, CONTENT, RECV_TIME, DEVICE, TYPE, LEVEL, OFFICIALID, ISREAD, DUSER)");
        old.execSQL("create table DEVICE(ID integer primary key autoincrement, DID, PID, DUSER, MODEL, NAME, VERSION, ISDEFAULT, NEW)");
        old.execSQL("create table COMMON_DATA(ID integer primary key autoincrement, DATA_TYPE, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10, DATA11, DATA12, DATA13, DATA14, DATA15)");
        // With version 3 on the file, the app's open has to upgrade it from 3 to DB_VERSION;
        // restartApp() makes the app open the file afresh.
        old.setVersion(3);
        old.close();
        platform.restartApp();
        signIn(startFirstTime());
        // The version is read from the file itself, after the app has upgraded it.
        assertEquals(DBConst.DB_VERSION, SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenSucceeds() throws Exception {
        MainActivity main = startFirstTime().get();
        main.findViewById(R.id.nologin_txt).performClick();
        LoginActivity login = follow(LoginActivity.class);
        login.findViewById(R.id.login_btn).performClick();
        // With both fields empty, the account is checked first.
        assertEquals(login.getString(R.string.tip_input_account), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_account, Platform.PHONE);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.tip_input_password), ShadowToast.getTextOfLatestToast());
        // While a field was empty, nothing reached the platform as message 1009.
        assertNull(platform.message(1009));

        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        await(() -> platform.message(1009));
        // Waits for a toast other than the password tip, the refusal; its exact text is not
        // checked.
        await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(login.getString(R.string.tip_input_password)));
        // A wrong password keeps the login screen open and leaves the app unconnected.
        assertFalse(login.isFinishing());
        assertFalse(Global.isConnected);

        type(login, R.id.login_password, Platform.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        await(() -> login.isFinishing());
        assertEquals(platform.account.uid, UserSession.loginUser.getUid());
    }

    @Test
    public void signOutFromTheAccountScreen() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        main.get().findViewById(R.id.indicator_me).performClick();
        // Lets the switch to the "me" tab run before its sign-in image is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        main.get().findViewById(R.id.me_login_img).performClick();
        MyAccountActivity account = follow(MyAccountActivity.class);
        account.findViewById(R.id.account_logout).performClick();
        LoginActivity login = follow(LoginActivity.class);
        // Signing out is checked both in the app (no session) and on the platform (message 10002).
        await(() -> !UserSession.isLoggedIn() && platform.message(10002) != null);
        assertTrue(account.isFinishing());

        // Backing out of the login returns to the main screen, which must now show the signed-out
        // label.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(main.get().getString(R.string.me_login), ((TextView) main.get().findViewById(R.id.me_login_txt)).getText().toString());
        main.get().findViewById(R.id.indicator_home).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(main.get().findViewById(R.id.nologin_txt).isShown());
        // The home tab shows the "not signed in" tip, not the network error.
        assertFalse(main.get().findViewById(R.id.net_error_txt).isShown());
    }

    @Test
    public void kickOutReturnsToTheLoginScreenWithTheKickOutDialog() throws Exception {
        signIn(startFirstTime());
        // Client type 2 from the kick is expected in the dialog's text as client_types[1], the
        // array's second entry.
        platform.longServer.kick(platform.account.uid, 2);
        await(() -> platform.message(1009));
        LoginActivity login = follow(LoginActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.kick_out_tip, login.getResources().getStringArray(R.array.client_types)[1]),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        await(() -> !UserSession.isLoggedIn());
    }
}
