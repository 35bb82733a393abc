package com.garrevan.zhongkongranbao;

import static com.garrevan.stubs.Platform.await;
import static com.garrevan.zhongkongranbao.AppStartTest.follow;
import static com.garrevan.zhongkongranbao.AppStartTest.signIn;
import static com.garrevan.zhongkongranbao.AppStartTest.startFirstTime;
import static com.garrevan.zhongkongranbao.AppStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.UserSession;
import com.garrevan.stubs.Platform;
import com.garrevan.zhongkongranbao.view.FindPwdActivity;
import com.garrevan.zhongkongranbao.view.LoginActivity;
import com.garrevan.zhongkongranbao.view.MainActivity;
import com.garrevan.zhongkongranbao.view.ModifyPwdActivity;
import com.garrevan.zhongkongranbao.view.MyAccountActivity;
import com.garrevan.zhongkongranbao.view.RegConfirmActivity;
import com.garrevan.zhongkongranbao.view.RegisterActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The account jobs: register, forgotten password, change password, my account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A number the store has no account for; registration and the phone change both need one that
     * is still free.
     */
    private static final String NEW_PHONE = "13912345678";

    @Rule
    public Platform platform = new Platform();

    private LoginActivity login;

    @Before
    public void setUp() {
        platform.start();
    }

    /**
     * Clicks, then runs the main looper for 50 ms so that work the click posts, such as showing a
     * dialog or starting a screen, has happened before the next step.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Taps the confirm button of the most recently shown dialog; a dialog must already be open, or
     * this fails on null.
     */
    static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** Login screen → register or forgot-password screen → phone number → code sent → code screen. */
    RegConfirmActivity askCode(boolean register, String phone) throws Exception {
        MainActivity main = startFirstTime().get();
        click(main, R.id.nologin_txt);
        login = follow(LoginActivity.class);
        // The same phone screen serves both flows; only the login button chosen differs.
        click(login, register ? R.id.login_register : R.id.login_forget);
        RegisterActivity reg = follow(RegisterActivity.class);
        // Registering first tries the number that already has an account and expects the refusal
        // toast. The agreement box is ticked only once and stays ticked for the second try.
        if (register) {
            type(reg, R.id.reg_phone_edit, Platform.PHONE);
            click(reg, R.id.img_protocol_sel);
            click(reg, R.id.done_btn);
            confirmLatestDialog();
            await(() -> platform.message(1014));
            assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        }
        type(reg, R.id.reg_phone_edit, phone);
        click(reg, R.id.done_btn);
        confirmLatestDialog();
        await(() -> platform.message(1028));
        return follow(RegConfirmActivity.class);
    }

    @Test
    public void registerCheckedNumberWithCodeCreatesTheAccountAndSignsIn() throws Exception {
        // A wrong code is sent first, so the test sees one refusal before the real code from the
        // stub is accepted.
        RegConfirmActivity confirm = askCode(true, NEW_PHONE);
        type(confirm, R.id.reg_code, "000000");
        type(confirm, R.id.reg_password, "abc12345");
        click(confirm, R.id.reg_confirm_btn);
        await(() -> platform.message(1030));
        type(confirm, R.id.reg_code, platform.http.lastCode(NEW_PHONE, 1));
        click(confirm, R.id.reg_confirm_btn);
        await(() -> platform.message(1007));
        assertTrue(confirm.isFinishing());
        assertEquals(platform.store.findAccount(NEW_PHONE).uid, UserSession.loginUser.getUid());
    }

    @Test
    public void forgottenPasswordIsResetAndOnlyTheNewOneSignsIn() throws Exception {
        RegConfirmActivity confirm = askCode(false, Platform.PHONE);
        type(confirm, R.id.reg_code, platform.http.lastCode(Platform.PHONE, 2));
        click(confirm, R.id.reg_confirm_btn);
        await(() -> platform.message(1029));
        FindPwdActivity find = follow(FindPwdActivity.class);
        type(find, R.id.pwd_input, "newpass99");
        type(find, R.id.pwd_again_input, "newpass99");
        click(find, R.id.btn_forgot_update);
        await(() -> platform.message(1015));
        await(() -> find.isFinishing());

        // The login screen opened by askCode is still there after the reset. The old password must
        // now be refused, and only the new one may sign in.
        type(login, R.id.login_account, Platform.PHONE);
        type(login, R.id.login_password, Platform.PASSWORD);
        click(login, R.id.login_btn);
        await(() -> platform.message(1009));
        type(login, R.id.login_password, "newpass99");
        click(login, R.id.login_btn);
        await(() -> login.isFinishing() && Global.isConnected);
    }

    /** Signed in, the account screen from the me tab. */
    MyAccountActivity openAccount() throws Exception {
        ActivityController<MainActivity> main = startFirstTime();
        signIn(main);
        click(main.get(), R.id.indicator_me);
        click(main.get(), R.id.me_login_img);
        return follow(MyAccountActivity.class);
    }

    @Test
    public void changePasswordChecksTheOldOneThenSignsOut() throws Exception {
        MyAccountActivity account = openAccount();
        click(account, R.id.account_change_pwd);
        ModifyPwdActivity modify = follow(ModifyPwdActivity.class);
        type(modify, R.id.old_pwd_edit, "wrong999");
        type(modify, R.id.new_pwd_edit, "newpass99");
        type(modify, R.id.re_new_pwd_edit, "newpass99");
        // A wrong old password is caught on the phone: the toast is checked at once, and no 1017
        // answer may have arrived.
        click(modify, R.id.pwd_finish_btn);
        assertEquals(modify.getString(R.string.app_oldpwd_error), ShadowToast.getTextOfLatestToast());
        assertNull(platform.message(1017));
        type(modify, R.id.old_pwd_edit, Platform.PASSWORD);
        click(modify, R.id.pwd_finish_btn);
        await(() -> platform.message(1017));
        follow(LoginActivity.class);
        // The store keeps the 32-character MD5 of the password, so the new one is compared in that
        // form.
        assertEquals(Util.md5("newpass99", 32), platform.store.findAccount(Platform.PHONE).key);
        await(() -> !UserSession.isLoggedIn());
    }

    @Test
    public void myAccountShowsAndEditsTheProfileAvatarAndPhone() throws Exception {
        // The nickname is put on the server before the screen opens, so the first thing shown must
        // come from the server.
        platform.http.profile(platform.account.uid).put("nickname", "小王");
        MyAccountActivity account = openAccount();
        await(() -> "小王".equals(((TextView) account.findViewById(R.id.account_nickname)).getText().toString()));

        click(account, R.id.account_nickname);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("老王");
        edit.findViewById(R.id.confirm).performClick();
        await(() -> "老王".equals(platform.http.profile(platform.account.uid).optString("nickname")));
        await(() -> "老王".equals(((TextView) account.findViewById(R.id.account_nickname)).getText().toString()));

        // A 4×4 PNG is registered on the content resolver under the URI the gallery pick returns,
        // so the screen can read real image bytes.
        Bitmap avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/avatar.png");
        shadowOf(account.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        click(account, R.id.account_avatar);
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> platform.message(1031));
        assertTrue(UserSession.loginUser.getAvatar().endsWith("avatar.png"));

        click(account, R.id.account_phone);
        RegisterActivity reg = follow(RegisterActivity.class);
        type(reg, R.id.reg_phone_edit, NEW_PHONE);
        click(reg, R.id.done_btn);
        confirmLatestDialog();
        await(() -> platform.message(1028));
        RegConfirmActivity confirm = follow(RegConfirmActivity.class);
        // As with registration, a wrong code is tried first and must be refused before the real
        // code is typed.
        type(confirm, R.id.reg_code, "000000");
        click(confirm, R.id.reg_confirm_btn);
        await(() -> platform.message(9024));
        type(confirm, R.id.reg_code, platform.http.lastCode(NEW_PHONE, 4));
        click(confirm, R.id.reg_confirm_btn);
        // the change is taken (9023): the code screen closes and the account screen shows the new number
        await(() -> confirm.isFinishing() && NEW_PHONE.equals(((TextView) account.findViewById(R.id.account_phone)).getText().toString()));
        assertEquals(NEW_PHONE, platform.http.profile(platform.account.uid).optString("telephone"));
        assertEquals(NEW_PHONE, UserSession.loginUser.getTelephone());

        click(account, R.id.account_logout);
        login = follow(LoginActivity.class);
        // After the number change, the old number must no longer sign in and the new one must
        // reach the same uid.
        await(() -> !CloudWindowApp.cloudServiceClient.isServerLoggedIn()); // the sign-out has closed the session
        type(login, R.id.login_account, Platform.PHONE);
        type(login, R.id.login_password, Platform.PASSWORD);
        click(login, R.id.login_btn);
        await(() -> platform.message(1009) != null && !login.getDialog().isShowing()); // refused, and the screen has taken it
        type(login, R.id.login_account, NEW_PHONE);
        type(login, R.id.login_password, Platform.PASSWORD);
        click(login, R.id.login_btn);
        await(() -> login.isFinishing() && Global.isConnected);
        assertEquals(platform.account.uid, UserSession.loginUser.getUid());
    }

    @Test
    public void deletingTheAccountSignsOutAndRemovesIt() throws Exception {
        // Deleting goes through a confirm dialog; afterwards the account is gone from the store
        // and the connection is closed.
        MyAccountActivity account = openAccount();
        click(account, R.id.account_logoff);
        confirmLatestDialog();
        await(() -> platform.message(1039));
        follow(LoginActivity.class);
        assertNull(platform.store.findAccount(Platform.PHONE));
        await(() -> !Global.isConnected);
    }
}
