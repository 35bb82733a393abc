/*
 * Last step of password recovery: the phone number and token come from the intent, and the user
 * types the new password twice. Typed characters pass through Util.stringFilter, the update button
 * is enabled only while both fields hold text, and submitNewPassword validates the input before
 * sending the reset request. handleMessage closes the wait dialog when the result arrives: on
 * success it leaves the page, on failure it shows the server text.
 */
package com.garrevan.zhongkongranbao.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.zhongkongranbao.R;

public class FindPwdActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private String tag = FindPwdActivity.class.getSimpleName();
    private View backImg;
    private Button updateBtn; // 完成
    private EditText pwdInput; // 修改的密码
    private EditText pwdAgainInput; // 确认修改的密码

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_find_pwd);
    }

    @Override
    protected void findViewById() {
        updateBtn = (Button) findViewById(R.id.btn_forgot_update);
        backImg = findViewById(R.id.back_img);
        pwdInput = (EditText) findViewById(R.id.pwd_input);
        pwdAgainInput = (EditText) findViewById(R.id.pwd_again_input);
    }

    @Override
    protected void processLogic() throws Exception {
        // Both extras are used unchanged by submitNewPassword when it sends the reset request.
        mobilePhone = getIntent().getStringExtra("mobilePhone");
        valCodeToken = getIntent().getStringExtra("valCodeToken");
    }

    @Override
    protected void setListener() {
        updateBtn.setOnClickListener(this);
        backImg.setOnClickListener(this);
        pwdAgainInput.addTextChangedListener(this);
        pwdInput.addTextChangedListener(this);
    }

    private String mobilePhone = null;
    private String valCodeToken = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:// 返回
            finish();
            break;
        case R.id.btn_forgot_update:// 完成，更改密码
            hideKeyboard();
            submitNewPassword();
            break;
        default:
            break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 1015:// 密码修改完成
            closeDialog();
            Util.showToast(R.string.tip_password_edit_success);
            finish();
            break;
        // A failure closes the dialog but keeps the page open, so the user can edit and retry.
        case 1016:
            closeDialog();
            String msg_ = (String) msg.obj;
            if (msg_ != null) {
                Util.showToast(msg_);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves both fields, and focus decides which field's text is filtered.
        String pwd = Util.getText(pwdInput);
        String pwdAgain = Util.getText(pwdAgainInput);
        String text = null;
        if (pwdInput.hasFocus()) {
            if (!TextUtils.isEmpty(pwd)) {
                text = Util.stringFilter(pwd, 1);
                if (!pwd.equals(text)) {
                    // The filtered text is written back only when it differs, and the caret is
                    // moved to the end because setText does not keep its place.
                    pwdInput.setText(text);
                    pwdInput.setSelection(text.length());
                }
            }
        } else if (pwdAgainInput.hasFocus()) {
            if (!TextUtils.isEmpty(pwdAgain)) {
                text = Util.stringFilter(pwdAgain, 1);
                if (!pwdAgain.equals(text)) {
                    pwdAgainInput.setText(text);
                    pwdAgainInput.setSelection(text.length());
                }

            }
        }

        // The button state depends on both fields, whichever of them changed.
        if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(pwdAgain)) {
            updateBtn.setEnabled(true);
        } else {
            updateBtn.setEnabled(false);

        }
    }

    public void submitNewPassword() {
        boolean flag = false;
        if (!NetworkUtil.isNetworkAvailable(FindPwdActivity.this)) {
            Util.showToast(R.string.tip_network_unavailable);
            return;
        }

        String pwd = pwdInput.getText().toString();
        String pwdCheck = pwdAgainInput.getText().toString();

        // 密码是否为空
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwdCheck)) {
            flag = true;
            Util.showToast(R.string.pwd_not_space);
        } else if (pwd.length() < getResources().getInteger(R.integer.min_len_password)) {
            flag = true;
            Util.showToast(R.string.error_short_limited_password);
        } else if (!Util.checkPassWord(pwd)) {
            flag = true;
            Util.showToast(R.string.app_password_rule);
        } else if (!pwd.equals(pwdCheck)) {
            flag = true;
            Util.showToast(R.string.error_password_2_input);
        }

        // After any failed check, focus returns to the first field and no request is sent.
        if (flag) {
            pwdInput.requestFocus();
        } else {
            showDialog(getString(R.string.tip_handle_waiting), 50, false);
            Log.i(tag, "找回密码账号：" + mobilePhone);
            // The wait dialog opened above stays until handleMessage receives 1015 or 1016.
            RequestSender.requestPasswordReset(mobilePhone, valCodeToken, pwd, "317");

        }
    }
}
