/*
 * Login screen. It pre-fills the last account from UserSession and validates the inputs. It writes
 * the account and hashed password into the shared UserSession.loginUser, then sends the login
 * through cloudServiceClient. The result arrives as a message: 1007 closes this screen, while 1008
 * to 1010 clear the stored password and show an error. The register and forgot-password links both
 * open RegisterActivity and are told apart by oper_type.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.zhongkongranbao.R;

/**
 * 登录: 账号和密码登录云平台, 可进入注册和找回密码
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText accountEdit;
    private EditText passwordEdit;
    private View loginButton;
    private View registerText;
    private View forgetText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void findViewById() {
        accountEdit = (EditText) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_btn);
        registerText = findViewById(R.id.login_register);
        forgetText = findViewById(R.id.login_forget);
    }

    @Override
    protected void setListener() {
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetText.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        if (UserSession.loginUser.getLoginName() != null) {
            accountEdit.setText(UserSession.loginUser.getLoginName());
        }
        // showTips is cleared before the dialog opens, so the kick-out dialog appears only once
        // per flag.
        if (AppState.showTips && AppState.getInstance().getClientType() != null) {
            AppState.showTips = false;
            LoginSessionUtil.showKickOutDialog(AppState.getInstance().getClientType(), this, AppState.serverUrl);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            login();
        } else if (v == registerText || v == forgetText) {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Uses the same oper_type codes as RegConfirmActivity: 1 for register, 2 for a
            // forgotten password.
            intent.putExtra("oper_type", v == registerText ? 1 : 2);
            startActivity(intent);
        }
    }

    private void login() {
        String account = Util.getText(accountEdit);
        String password = Util.getText(passwordEdit);
        // Checks run in order and stop at the first failure, so only one toast is shown.
        if (TextUtils.isEmpty(account)) {
            Util.showToast(R.string.tip_input_account);
        } else if (TextUtils.isEmpty(password)) {
            Util.showToast(R.string.tip_input_password);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            Util.showToast(R.string.tip_network_unavailable);
        } else {
            // The session user is changed before the request is sent. A failed login later blanks
            // the password again.
            UserSession.loginUser.setLoginName(account);
            // Only the hash from Util.md5 is stored and sent, never the typed text.
            UserSession.loginUser.setPassword(Util.md5(password, 32));
            showDialog(getString(R.string.tip_title_logining));
            CloudWindowApp.cloudServiceClient.login(UserSession.loginUser, 10001);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1007:
            closeDialog();
            finish();
            break;
        case 1008:
        case 1009:
        case 1010:
            closeDialog();
            // Failed credentials are not kept in the session, so stored credentials exclude the
            // rejected password.
            UserSession.loginUser.setPassword("");
            // The server's message is shown when it is a String. Otherwise a generic failure text
            // is shown.
            showErrorMsg(msg.obj instanceof String ? msg.obj : getString(R.string.tip_login_fail));
            break;
        default:
            break;
        }
    }
}
