/*
 * Lets a signed-in user change their password by entering the old password, a new one and the new
 * one again. One TextWatcher shared by all three fields filters what is typed and enables the
 * finish button once every field has text. A click on finish checks the network, then runs
 * checkInputs, which fills the oldPwd and newPwd fields before RequestSender sends them.
 * handleMessage takes the reply: on success it logs the user out and opens the login screen, and
 * on failure it shows the error text.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.TextWatcherHelp;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.zhongkongranbao.R;

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener{
	private View backButton;
	private View finishButton;
	
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText reNewPwdEdit;
	
	private String oldPwd;
	private String newPwd;
	private String reNewPwd;
	
	/**
	 * Shared by all three fields, so it locates the field being edited by which one has focus, not
	 * by the CharSequence it receives.
	 */
	private TextWatcherHelp textWatcher = new TextWatcherHelp(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s.toString())){
				// When the filtered text differs from what was typed, it is written back and the
				// cursor is moved to the end, so a rejected character disappears as it is typed.
				String tmpStr = Util.stringFilter(s.toString(), 1);
				if(!s.toString().equals(tmpStr)){
					EditText edit = null;
					if (oldPwdEdit.hasFocus()) {
						edit = oldPwdEdit;
					}else if (newPwdEdit.hasFocus()) {
						edit = newPwdEdit;
					}else if (reNewPwdEdit.hasFocus()) {
						edit = reNewPwdEdit;
					}
					// If none of the three fields has focus, the text is left unfiltered.
					if (edit != null) {
						edit.setText(tmpStr);
						edit.setSelection(tmpStr.length());
					}
				}
			}
			// Runs on every change to any field. The button is enabled only while all three fields
			// are non-empty. Text made only of spaces still enables it, because checkInputs trims
			// the values later.
			if (TextUtils.isEmpty(Util.getText(oldPwdEdit))||TextUtils.isEmpty(Util.getText(newPwdEdit))
					||TextUtils.isEmpty(Util.getText(reNewPwdEdit))) {
				finishButton.setEnabled(false);
			}else{
				finishButton.setEnabled(true);
			}
		}
	};
	
	@Override
	protected void findViewById() {
		backButton = findViewById(R.id.back_img);
		finishButton = findViewById(R.id.pwd_finish_btn);
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd_edit);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd_edit);
		reNewPwdEdit = (EditText) findViewById(R.id.re_new_pwd_edit);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_modify_pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.pwd_finish_btn:
			hideKeyboard();
			// The network is checked before validation, so with no connection no field is
			// validated or cleared.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(context, R.string.tip_network_unavailable, 0);
				return;
			}
			// checkInputs must run before the request, because it is the only place that sets
			// oldPwd and newPwd from the fields.
			if (checkInputs()) {
				RequestSender.requestPasswordUpdate(oldPwd, newPwd);
			}
			break;
		}
	}

	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		oldPwdEdit.addTextChangedListener(textWatcher);
		newPwdEdit.addTextChangedListener(textWatcher);
		reNewPwdEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which focuses the field at fault
	 * and shows a toast. Example: old password correct, new password "abc" with a minimum length
	 * of 6 fails at the length check, before the confirmation is compared.
	 */
	protected Boolean checkInputs() {
		oldPwd = oldPwdEdit.getText().toString().trim();
		newPwd = newPwdEdit.getText().toString().trim();
		reNewPwd = reNewPwdEdit.getText().toString().trim();
		
		if("".equals(oldPwd)) {
			oldPwdEdit.requestFocus();
			Util.showToast(R.string.modify_pwd_original);
			return false;
		}
		
		// With no stored password for the session user, validation fails without any toast.
		String userPwd = UserSession.loginUser.getPassword();
		if(TextUtils.isEmpty(userPwd)){
			return false;
		}
		
		// The trimmed old password is hashed with Util.md5 at length 32 and compared with the
		// stored value. On a mismatch the old field is also cleared.
		String oldEncPwd = Util.md5(oldPwd, 32);
		if(!oldEncPwd.equals(userPwd)) {
			oldPwdEdit.requestFocus();
			Util.showToast(R.string.app_oldpwd_error);
			oldPwdEdit.setText("");
			return false;
		}
		
		if("".equals(newPwd)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_newpassword_notnull);
			return false;
		}
		
		// The minimum length comes from an integer resource rather than a constant in this class.
		if (newPwd.length() < getResources().getInteger(R.integer.min_len_password)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_length);
			return false;
		}
		
		if (!newPwd.equals(reNewPwd)) {
			reNewPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_notsame);
			return false;
		}
		
		if (!Util.checkPassWord(newPwd)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_rule);
			return false;
		}
		
		// This check runs last, so a new password equal to the old one has already passed the
		// length, confirmation and rule checks.
		if(newPwd.equals(oldPwd)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.new_password_same_with_old);
			return false;
		}
		return true;
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// After a success the current session is ended and the user must sign in again from
		// LoginActivity. This activity finishes, so back does not return to it.
		case 1017:
			Util.showToast(context, R.string.app_modify_success);
			LoginSessionUtil.logout(null);
			Intent intent = new Intent(ModifyPwdActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case 1018:
			// The failure reply carries its error text in msg.obj. No toast is shown when that
			// text is null.
			String errString = (String) msg.obj;
			if (errString != null) {
				Util.showToast(errString);
			}
			break;
		}
	}
}
