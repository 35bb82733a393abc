/*
 * Verification-code screen. It reads the phone number and oper_type from the intent: 1 registers
 * and shows the password field, 2 resets the password, 3 changes the phone. Type 3 sends the code
 * together with the phone update. The other types first verify the code, and message 1029 returns
 * a token. Type 2 then opens FindPwdActivity with the token, and type 1 uses it to send the
 * registration. The loading dialog stays open across those two steps and closes on 1019 or an
 * error code.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.request.tools.ValCodeSendRequest.ValCodeType;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;

/**
 * 填写短信验证码: 1 注册(设置密码), 2 找回密码, 3 更换手机号
 */
public class RegConfirmActivity extends BaseActivity implements View.OnClickListener {

    private EditText codeEdit;
    private EditText passwordEdit;
    private View confirmButton;
    private String mobilePhone;
    private int operType;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_reg_confirm);
    }

    @Override
    protected void findViewById() {
        codeEdit = (EditText) findViewById(R.id.reg_code);
        passwordEdit = (EditText) findViewById(R.id.reg_password);
        confirmButton = findViewById(R.id.reg_confirm_btn);
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        mobilePhone = getIntent().getStringExtra("mobilePhone");
        // Defaults to registration when the extra is missing.
        operType = getIntent().getIntExtra("oper_type", 1);
        passwordEdit.setVisibility(operType == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        String code = Util.getText(codeEdit);
        if (TextUtils.isEmpty(code)) {
            Util.showToast(R.string.tip_input_valcode);
        } else if (operType == 1 && TextUtils.isEmpty(Util.getText(passwordEdit))) {
            Util.showToast(R.string.tip_input_password);
        } else if (operType == 3) {
            showDialog(getString(R.string.loading));
            RequestSender.requestTelephoneUpdate(mobilePhone, code, AppConfig.APP_ID);
        } else {
            showDialog(getString(R.string.loading));
            RequestSender.verifyValidationCode(mobilePhone, code,
                    operType == 2 ? ValCodeType.VALCODE_RESET_PASSWORD : ValCodeType.VALCODE_REGIST, AppConfig.APP_ID);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1029:
            // The token proving the code was verified is needed by the follow-up request.
            String token = (String) msg.obj;
            if (operType == 2) {
                closeDialog();
                Intent intent = new Intent(this, FindPwdActivity.class);
                intent.putExtra("mobilePhone", mobilePhone);
                intent.putExtra("valCodeToken", token);
                startActivity(intent);
                finish();
            } else {
                User user = new User();
                user.setTelephone(mobilePhone);
                // A new account's nickname starts as its phone number.
                user.setNickname(mobilePhone);
                // The password is read from the field when the reply arrives, not when the button
                // was pressed.
                user.setPassword(Util.getText(passwordEdit));
                RequestSender.requestRegister(user, token, AppConfig.APP_ID);
            }
            break;
        case 9023:
            // A successful phone change is written into the session before the screen closes.
            UserSession.updateTelephone(mobilePhone);
            closeDialog();
            finish();
            break;
        case 1019:
            closeDialog();
            finish();
            break;
        case 1020:
        case 1030:
        case 9024:
            closeDialog();
            showErrorMsg(msg.obj);
            break;
        default:
            break;
        }
    }
}
